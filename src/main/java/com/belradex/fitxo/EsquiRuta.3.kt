package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * Contenido de la pantalla de ruta sobre el fondo de nieve: la cabecera, la
 * elección del origen y del nivel, y la ruta, el aviso o la espera que toque.
 */
@Composable
private fun BoxScope.EsquiRutaContenido(
    navegador: Navegador,
    destino: EsquiRutaLogica.Destino?,
    formal: Boolean,
    precisa: Boolean,
    nombreDestino: String,
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<*, *>,
    desdeIndice: MutableState<Int>,
    errorTexto: MutableState<String?>,
    rutaInicio: MutableState<EsquiRutaLogica.Ruta?>,
    buscando: MutableState<Boolean>,
    nivel: MutableState<EsquiRutaLogica.Nivel>,
    fichaEstado: MutableState<EsquiRutaFicha?>,
    resultadoEstado: MutableState<EsquiRutaLogica.Resultado>,
    sinFicha: MutableState<Boolean>,
    mapa: MutableState<Any?>,
    pasos: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        EsquiGrabacionCabecera(textoPara(formal, "Cómo llegar"), navegador.atras)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(colorHex("#1E7FD8")),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Flag,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
            Column(Modifier.weight(1f)) {
                // Long destination names wrap to two lines and then end in an ellipsis, so the
                // header height stays bounded.
                Text(
                    text = String.format(Locale.ROOT, textoPara(formal, "A %s"), nombreDestino),
                    color = Tinta.negro,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = textoPara(formal, "Por las pistas y los remontes"),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().sobreTarjetaNieve(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = textoPara(formal, "Desde"),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Indices are fixed: 0 Borreguiles, 1 Mi posición, 2 Pradollano. The descriptions
            // below and the error check depend on this order. Only the middle label goes through
            // textoPara; the other two are place names.
            BarraSeleccion(
                listOf("Borreguiles", textoPara(formal, "Mi posición"), "Pradollano"),
                indiceDesde(desdeIndice)
            ) { i ->
                cambiarDesde(context, launcher, desdeIndice, errorTexto, rutaInicio, scope, buscando, formal, i)
            }
            Text(
                text = when (indiceDesde(desdeIndice)) {
                    // These fixed origins need no location lookup. Only index 1 reflects the
                    // search state.
                    0 -> textoPara(formal, "La llegada de los telecabinas a Borreguiles.")
                    2 -> textoPara(formal, "La salida del telecabina Al-Ándalus, en Pradollano.")
                    else -> textoPara(
                        formal,
                        if (estaBuscando(buscando)) "Buscando dónde estás…"
                        else "Donde estás ahora, en la pista o el remonte más cercano."
                    )
                },
                color = Tinta.grisTexto,
                fontSize = 13.sp
            )
            Spacer(Modifier.size(4.dp))
            Text(
                text = textoPara(formal, "Nivel"),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Labels follow Nivel.entries, so a level's ordinal is its position in the bar and a
            // tap maps back through entries[i]. Reordering the enum keeps both sides consistent.
            BarraSeleccion(
                EsquiRutaLogica.Nivel.entries.map { textoPara(formal, it.corto) },
                nivelElegido(nivel).ordinal
            ) { i ->
                cambiarNivel(nivel, EsquiRutaLogica.Nivel.entries[i])
            }
        }
        val ficha = fichaActual(fichaEstado)
        val resultado = resultadoActual(resultadoEstado)
        // Branch order sets priority. A missing destination hides everything else. A position
        // error comes next, then the missing station data, then the result. The spinner shows only
        // when none of these apply.
        when {
            destino == null -> EsquiRutaAviso(
                textoPara(formal, "No sé adónde quieres ir."),
                Icons.Filled.Warning
            )
            // A location error shows only while the origin is "Mi posición" (index 1). An error
            // left in state from an earlier search stays hidden when another origin is picked.
            indiceDesde(desdeIndice) == 1 && errorMensaje(errorTexto) != null -> EsquiRutaAviso(
                errorMensaje(errorTexto)!!,
                Icons.Filled.LocationOff
            )
            // This shows only while the station data is flagged missing and still null. Once the
            // data arrives, the screen moves on to the result or the spinner.
            sinFichaPendiente(sinFicha) && ficha == null -> EsquiRutaAviso(
                textoPara(formal, "No tengo la ficha de la estación en el móvil. Ábrela una vez con cobertura."),
                Icons.Filled.Map
            )
            // Ficha y mapa listos, y si se sale desde la posición, ya encontrada
            ficha != null && mapaCargado(mapa) != null &&
                (indiceDesde(desdeIndice) != 1 || !estaBuscando(buscando) && rutaInicioActual(rutaInicio) != null) ->
                when (resultado) {
                    is EsquiRutaLogica.Resultado.Hay -> EsquiRutaPasos(resultado.ruta, ficha, formal, precisa) {
                        // Tapping the steps sets pasos to true. It is never cleared here.
                        marcarPasos(pasos, true)
                    }
                    is EsquiRutaLogica.Resultado.SinRuta -> Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A null con means no level gives a route from here. Otherwise con is a
                        // level that does, and the button below offers it.
                        val con = resultado.con
                        EsquiRutaAviso(
                            if (con == null) {
                                textoPara(formal, "No encuentro cómo llegar por las pistas desde aquí.")
                            } else {
                                // The template goes through textoPara before formatting, so every
                                // variant must keep exactly one %s. Locale.ROOT keeps formatting
                                // independent of the device language.
                                String.format(
                                    Locale.ROOT,
                                    textoPara(formal, "Con «%s» no hay forma de llegar."),
                                    textoPara(formal, nivelElegido(nivel).largo)
                                )
                            },
                            Icons.Filled.Warning
                        )
                        if (con != null) {
                            EsquiGrabacionBotonCristal(
                                String.format(
                                    Locale.ROOT,
                                    textoPara(formal, "Ver la ruta con «%s»"),
                                    textoPara(formal, con.largo)
                                ),
                                Icons.Filled.NorthEast,
                                Color(0xFFFF9500),
                                Modifier.fillMaxWidth()
                            ) {
                                // This switches the chosen level to con, so the next result should
                                // be a route at that level.
                                seleccionarNivelRuta(con, nivel)
                            }
                        }
                    }
                    is EsquiRutaLogica.Resultado.Lejos -> EsquiRutaAviso(
                        String.format(
                            Locale.ROOT,
                            textoPara(
                                formal,
                                "Estás a %s de la pista o el remonte más cercano: lejos de las pistas. Elige Borreguiles o Pradollano."
                            ),
                            EsquiPlano3DFichaLogica.distancia(resultado.metros, precisa, formal)
                        ),
                        Icons.Filled.LocationOff
                    )
                    is EsquiRutaLogica.Resultado.YaEstas -> EsquiRutaAviso(resultado.texto, Icons.Filled.CheckCircle)
                    is EsquiRutaLogica.Resultado.SinDatos -> EsquiRutaAviso(resultado.texto, Icons.Filled.Map)
                    else -> {}
                }
            else -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Tinta.turquesa,
                    strokeWidth = 2.dp
                )
                // A missing map takes precedence in the message. Any other wait in this branch,
                // such as the station data not loaded yet, shows the position-search text.
                Text(
                    text = textoPara(
                        formal,
                        if (mapaCargado(mapa) == null) "Cargando el mapa de las pistas…"
                        else "Buscando dónde estás…"
                    ),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
            }
        }
        // The attribution falls back to the OpenStreetMap credit when there is no station data or
        // it carries no attribution, so the footer always credits the map source.
        Text(
            text = String.format(
                Locale.ROOT,
                textoPara(
                    formal,
                    "Calculado en el móvil con el mapa de la estación (%s): funciona sin cobertura. Los tiempos son aproximados y no saben qué pistas o remontes están cerrados hoy."
                ),
                ficha?.atribucion ?: textoPara(formal, "© colaboradores de OpenStreetMap")
            ),
            color = Tinta.grisTexto,
            fontSize = 11.sp
        )
    }
}
