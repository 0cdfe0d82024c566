package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EsquiPortadaContenido(
    scrollState: ScrollState,
    avisoVisto: MutableState<Boolean>,
    etiquetaEstaciones: String,
    onDetallesEstacion: (EsquiPortadaDatos.EstacionLista) -> Unit,
    onFavorita: (EsquiPortadaDatos.EstacionLista, Boolean) -> Unit,
    onComparte: (EsquiPortadaDatos.EstacionLista) -> Unit,
    navegador: Navegador,
    idEstacion: String?,
    feedbackActivo: Boolean,
    visitaTs: Long?,
    contexto: Context,
    favoritaElegida: EsquiPortadaDatos.EstacionLista?,
    haptic: HapticFeedback,
    onMostrarTodas: () -> Unit,
    onVolver: () -> Unit,
    datosState: MutableState<EsquiPortadaDatos?>,
    mostrarEstacionesState: MutableState<Boolean?>,
    estacionElegidaState: MutableState<String?>,
    favoritada: SnapshotStateMap<String, Boolean>,
    enviandoSolicitudState: MutableState<Boolean>,
    extrasEstacionState: MutableState<EsquiEstacionExtras>,
    sugerenciaVistaState: MutableState<Boolean>,
    sugMostrarState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    fondoNieve: BoxScope,
) {
    // statusBarsPadding sits before verticalScroll, so the inset stays fixed; the paddings after
    // it scroll with the content, leaving 120dp of empty space after the last item.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cabecera: título "Esquí" centrado; volver a la izquierda y la marca a la derecha.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Título al centro de la pantalla; la fila de botones va encima y no lo desplaza.
            Text(
                tEst("Esquí"), fontSize = 30.sp, fontWeight = FontWeight.Bold,
                color = Tinta.negro,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 64.dp),
            )
            // The title's 64dp side padding exceeds the 44dp back button, so an ellipsized title
            // never runs under it.
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .cristal(CircleShape)
                        .clickable(onClick = onVolver),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.ChevronLeft, tEst("Volver"), modifier = Modifier.size(26.dp),
                        tint = Tinta.negro,
                    )
                }
                // Takes all leftover width, pushing the logo to the right edge.
                Spacer(Modifier.weight(1f))
                // Marca FitXO a la derecha.
                LogoFitXO(size = 34)
            }
        }

        // Esquí aún no disponible: texto centrado.
        val datos = datosState.value
        // Branch order matters: unavailable data beats everything, then the list view, then the
        // single-station view. The error text only shows while no data has loaded, and loading
        // shows when there is neither data nor error.
        if (datos != null && !datos.disponible) {
            // A null texto from the data falls back to the default message.
            val aviso = datos.texto ?: tEst("Esquí llegará pronto.")
            Text(
                aviso, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Tinta.grisTexto,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            )
        } else if (datos != null && mostrarEstacionesState.value == true) {
            // Lista de estaciones con estrella para marcar la favorita.
            val estaciones = datos.estaciones

            // A local entry in favoritada overrides the station's own votada flag, so a star
            // toggled in this session shows at once; stations not toggled yet fall back to votada.
            EsquiPortadaEstaciones(
                estaciones = estaciones,
                etiqueta = etiquetaEstaciones,
                activaId = estacionElegidaState.value,
                esFavorita = { e -> (favoritada[e.id] ?: e.votada) },
                onTocar = onDetallesEstacion,
                onFavorita = { e -> onFavorita(e, true) },
                onComparte = onComparte,
            )

            // Pie para solicitar una estación o ir a los avisos de estaciones.
            if (datos.solicitar) {
                // Shown only when the data sets solicitar; tapping request only raises
                // enviandoSolicitudState.
                EsquiPortadaPieEstaciones(
                    onSolicitar = { enviandoSolicitudState.value = true },
                    onInvitar = { navegador.abrir("/avisos?tipo=estacion_esqui&desde=esqui") },
                )
            }
        } else if (datos != null) {
            // Una estación: banda, tarjeta, botones y enlaces.
            if (idEstacion != null) {
            EsquiPortadaBanda(idEstacion, navegador, feedbackActivo)
            // Tarjeta de la estación, agrupada por su id.
            val enlacesFront = extrasEstacionState.value.enlaces.firstOrNull { it.id == "meteo" }
            // Keying on idEstacion discards the card's remembered state when the station changes,
            // so nothing from the previous station carries over.
            key(idEstacion) {
                EsquiEstacionTarjeta(
                    idEstacion = idEstacion,
                    navegador = navegador,
                    onMeteo = enlacesFront?.let { meteo -> { EsquiPortadaAbrirEnlace(contexto, navegador, meteo, idEstacion) } },
                    visitaTs = visitaTs,
                    onExtras = { e -> extrasEstacionState.value = e },
                )
            }
            }
            else {
                // Sin estación elegida: mapa de la portada, si lo hay.
                datos.estacion?.let {
                    EsquiEstacionMapaPortada(it)
                }
            }
            // Shown both with and without a chosen station.
            EsquiPortadaBotones(navegador)
            // Enlaces de la estación.
            if (idEstacion != null && extrasEstacionState.value.enlaces.isNotEmpty()) {
                val enlacesEstacion = extrasEstacionState.value.enlaces
                EsquiPortadaEnlaces(
                    enlaces = enlacesEstacion,
                    alAbrir = { enlace -> EsquiPortadaEnlaceSeleccionado(contexto, navegador, idEstacion, enlace) },
                )
            }
            // Botón para hacer de esta estación la mía.
            if (favoritaElegida != null) {
                // The star fills only when the chosen station id equals favoritaElegida's id.
                val esLaMia = estacionElegidaState.value == favoritaElegida.id
                val r = if (esLaMia) {
                    "Es mi estación"
                } else {
                    "Hacer mi estación"
                }
                val icono = if (esLaMia) {
                    Icons.Filled.Star
                } else {
                    Icons.Filled.StarBorder
                }
                // This button passes false to onFavorita; the list star and the suggestion's "Sí"
                // pass true.
                BotonCristal(tEst(r), icono, onClick = { onFavorita(favoritaElegida, false) })
            }
            // Sugerencia de estación: solo sin estación elegida, sin descartar y, si toca, no callada.
            val sugerencia = datos.sugerencia
            // All four must hold. When feedbackActivo is false, callada is not consulted and the
            // suggestion is not silenced per station.
            if (estacionElegidaState.value == null &&
                !sugerenciaVistaState.value &&
                sugerencia != null &&
                (!feedbackActivo || !EsquiEstacionDatos.callada(contexto, sugerencia.id))
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.StarBorder, null, Modifier.size(18.dp), tint = EsquiEstacionColor.dorado)
                    Text(
                        EsquiPortadaLogica.textoSugerencia(sugerencia.nombre),
                        fontSize = 15.sp, color = Tinta.negro, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // Disabled while sugMostrarState is true, so the choice cannot be sent again
                    // while that state is set.
                    EsquiEstacionCompacto(
                        texto = tEst("Sí"), icono = Icons.Filled.Star, tint = EsquiEstacionColor.dorado,
                        pildora = true, enabled = !sugMostrarState.value,
                        onClick = {
                            // Elige la estación sugerida si está en la lista y no es de las que llegan pronto.
                            datos.estaciones.firstOrNull { it.id == sugerencia.id && !it.pronto }
                                ?.let { onFavorita(it, true) }
                        },
                    )
                    Icon(
                        Icons.Filled.Close, tEst("No, gracias"),
                        Modifier.size(32.dp)
                            .clickable { EsquiPortadaDescartarSugerencia(contexto, sugerencia, sugerenciaVistaState) }
                            .padding(8.dp),
                        tint = Tinta.grisTexto,
                    )
                }
            }
            // Ir a todas las estaciones: texto tenue con iconos y respuesta háptica al tocar.
            if (datos.estaciones.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onMostrarTodas()
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Landscape, null, Modifier.size(16.dp),
                        tint = Tinta.grisTexto,
                    )
                    Text(
                        tEst("Ir a todas las estaciones"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = Tinta.grisTexto,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                    Icon(
                        Icons.Filled.ChevronRight, null, Modifier.size(16.dp),
                        tint = Tinta.grisTexto,
                    )
                }
            }
            // Enganche sin conexión, solo si hay ficha de la estación.
            if (idEstacion != null && EsquiEstacionDatos.fichas[idEstacion] != null) {
                // The hook is optional and runs only if set; the plan URL may be null even when
                // the ficha exists.
                EsquiEstacionEnganches.sinConexion?.invoke(idEstacion, EsquiEstacionLogica.rutaFicha(idEstacion), EsquiEstacionDatos.fichas[idEstacion]?.plano?.url)
            }
            // Atribución de los datos de la estación, al pie.
            if (idEstacion != null) {
                // Nothing is drawn when the extras carry no attribution.
                extrasEstacionState.value.atribucion?.let { at ->
                    EsquiEstacionPie(fuente = at)
                }
            }
        } else if (errorState.value != null) {
            // The branch already checked for non-null; the fallback only satisfies the type, since
            // a state value cannot be smart-cast.
            val errorMostrado = errorState.value ?: ""
            Text(
                errorMostrado, fontSize = 15.sp, color = Tinta.grisTexto,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            )
        } else {
            // Cargando.
            EsquiEstacionCargando()
        }
    }

    // Aviso sobre el fondo de nieve.
    EsquiEstacionAviso(fondoNieve, avisoVisto)
}
