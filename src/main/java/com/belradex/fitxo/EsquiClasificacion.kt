/*
 * Jetpack Compose screen for a ski leaderboard. EsquiClasificacionPantalla holds the screen state:
 * loaded data, error text, chosen filters, a loading flag and a retry counter. When no data is
 * passed in, it fetches the board with Red.get and parses it with EsquiClasificacionLogica. It
 * hands everything to the stateless EsquiClasificacionContenido, which shows one of four states:
 * the board, a notice, an error with retry, or a spinner. A choice in a filter dropdown goes up
 * through EsquiClasificacionFiltros to the elegir callback, which rewrites filtrosElegidos,
 * changes ruta and so restarts the load.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/** Pantalla de clasificación de esquí: filtros, fila propia, líderes y estado vacío. */

/** Carga la clasificación según los filtros elegidos cuando no llegan `datos` ya cargados. */
@Composable
fun EsquiClasificacionPantalla(
    nav: Navegador,
    datos: EsquiClasificacionLogica.Datos? = null,
) {
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    // Starts from the passed datos; when datos is non-null the effect below is never composed, so
    // this keeps that value.
    var datosState by remember { mutableStateOf(datos) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Starts empty, so the first ruta is built with no selections; each choice replaces the whole
    // map with the result of EsquiClasificacionLogica.elegir.
    var filtrosElegidos by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var cargando by remember { mutableStateOf(false) }
    // Only used as an effect key: incrementing it restarts the load even when ruta has not
    // changed.
    var reintentos by remember { mutableStateOf(0) }

    // Recomputed on every recomposition; because it is an effect key, a different value cancels
    // the running load and starts a new one.
    val ruta = EsquiClasificacionLogica.ruta(filtrosElegidos)

    // carga al entrar, al elegir filtro o al reintentar; si ya hay datos, un fallo no los sustituye
    if (datos == null) {
        // Compose cancels the previous coroutine whenever ruta or reintentos changes, so only the
        // latest request can write its result.
        LaunchedEffect(ruta, reintentos) {
            cargando = true
            try {
                val cuerpo = Red.get(ruta)
                datosState = EsquiClasificacionLogica.leer(cuerpo)
                fallo = null
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load, from a key change or from leaving the screen,
                // is not swallowed by the generic catch below; in that case cargando is not reset
                // here, but the replacing effect sets it to true straight away.
                throw e
            } catch (_: Exception) {
                // The error is only recorded while nothing has loaded yet; after one success a
                // failed reload keeps the old board on screen with no message.
                if (datosState == null) fallo = EsquiGrabacionTextos.t(en, "No se ha podido cargar la clasificación.")
            }
            // Reached after success or after a handled failure, which turns off the dimming of the
            // filters.
            cargando = false
        }
    }

    // Passing cargando as atenuado dims the filter tiles during a reload without hiding the
    // current board.
    EsquiClasificacionContenido(
        datos = datosState,
        fallo = fallo,
        atenuado = cargando,
        volver = nav.atras,
        elegir = { id, op ->
            filtrosElegidos =
                EsquiClasificacionLogica.elegir(datosState?.filtros.orEmpty(), id, op)
        },
        reintentar = { fallo = null; reintentos += 1 },
    )
}

@Composable
fun EsquiClasificacionContenido(
    datos: EsquiClasificacionLogica.Datos?,
    fallo: String?,
    atenuado: Boolean,
    volver: () -> Unit,
    elegir: (String, String) -> Unit,
    reintentar: () -> Unit,
) {
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    // Shorthand that translates a Spanish source text according to the language flag en.
    val loc = { texto: String -> EsquiGrabacionTextos.t(en, texto) }
    FondoNieve {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            EsquiGrabacionCabecera(loc("Clasificación"), volver)

            val d = datos
            // Branch order matters: any loaded datos wins over fallo. For example, datos with
            // disponible false and texto null shows the default notice with no retry button, even
            // if fallo is set.
            when {
                d != null && d.disponible -> {
                    if (d.filtros.isNotEmpty()) EsquiClasificacionFiltros(d.filtros, atenuado, elegir)
                    // The title is drawn only when it is present and non-empty.
                    d.titulo?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, modifier = Modifier.padding(top = 4.dp),
                            color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    d.tu?.let { tu ->
                        EsquiClasificacionSeccion(loc("Tu clasificación")) {
                            // The user's own row is drawn with destacado false, so it gets no
                            // highlight background here; the highlight applies only inside the
                            // leaders list.
                            EsquiClasificacionFila(tu, false)
                        }
                    }
                    if (d.lideres.isNotEmpty()) {
                        EsquiClasificacionSeccion(loc("Líderes")) {
                            d.lideres.forEachIndexed { indice, fila ->
                                if (indice > 0) {
                                    // Drawn only before rows after the first, so n leaders get n−1
                                    // dividers, inset from the start.
                                    HorizontalDivider(modifier = Modifier.padding(start = 104.dp),
                                        color = Color(0x14000000))
                                }
                                EsquiClasificacionFila(fila, true)
                            }
                        }
                    }
                    // The empty state needs both a vacio block and conVacio(d) to be true; the
                    // invite button gets a callback only when d.invitar exists.
                    d.vacio?.takeIf { EsquiClasificacionLogica.conVacio(d) }?.let { vacio ->
                        EsquiClasificacionVacio(vacio, d.invitar?.let { { compartir(contexto, it.texto) } })
                    }
                }
                d != null -> EsquiClasificacionMensaje(
                    d.texto ?: loc("Esquí llegará pronto."), null, en,
                )
                // Only this branch offers retry, because only a failed first load leaves fallo set
                // with no datos.
                fallo != null -> EsquiClasificacionMensaje(fallo, reintentar, en)
                else -> Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Tinta.turquesa)
                }
            }
        }
    }
}

/**
 * Sends plain text through the system share chooser; any exception from startActivity is dropped,
 * so a failed share shows nothing.
 */
private fun compartir(c: Context, texto: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the Context is not an Activity.
    runCatching { c.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun EsquiClasificacionFiltros(
    fs: List<EsquiClasificacionLogica.Filtro>,
    atenuado: Boolean,
    elegir: (String, String) -> Unit,
) {
    val vibra = LocalHapticFeedback.current
    // Dimmed to 0.7 while loading, but the tiles stay clickable.
    Column(
        Modifier.alpha(if (atenuado) 0.7f else 1f),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Filters are laid out two per row. For example, 5 filters give rows of 2, 2 and 1.
        fs.chunked(2).forEach { dos ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                dos.forEach { f ->
                    EsquiClasificacionDesplegable(f, Modifier.weight(1f)) { op ->
                        if (f.elegido != op) {
                            vibra.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            elegir(f.id, op)
                        }
                    }
                }
                // número impar de filtros: el hueco mantiene el ancho de columna
                if (dos.size < 2) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Desplegable de un filtro con sus opciones. */
@Composable
fun EsquiClasificacionDesplegable(
    f: EsquiClasificacionLogica.Filtro,
    modifier: Modifier = Modifier,
    elegir: (String) -> Unit,
) {
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    // Each dropdown keeps its own open flag, so only the tapped tile's menu opens.
    var abierto by remember { mutableStateOf(false) }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // An inactive filter is drawn at half opacity and its click is disabled, so its menu
        // cannot be opened.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).alpha(if (f.activo) 1f else 0.5f)
                .esquiGrabacionCristal()
                .clickable(enabled = f.activo) { abierto = true }
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .clearAndSetSemantics {
                    contentDescription = EsquiClasificacionLogica.etiquetaFiltro(f, en)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(f.titulo, color = Tinta.grisTexto, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    EsquiClasificacionLogica.textoElegido(f),
                    color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                Icons.Filled.KeyboardArrowDown, contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (f.activo) Tinta.negro.copy(alpha = 0.7f) else Tinta.gris.copy(alpha = 0.4f),
            )
        }
        // Placed in the same Box as the tile, so the menu is anchored to that tile.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            f.opciones.forEach { opcion ->
                DropdownMenuItem(
                    text = { Text(opcion.titulo) },
                    onClick = { abierto = false; elegir(opcion.id) },
                    leadingIcon = if (opcion.id == f.elegido) {
                        { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp)) }
                    } else null,
                )
            }
        }
    }
}

/** Sección con título y tarjeta redondeada para su contenido. */
@Composable
fun EsquiClasificacionSeccion(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(titulo, color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp))
        // Clipping the card also rounds the corners of child backgrounds, such as a highlighted
        // first or last row.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(Tinta.tarjeta),
            content = contenido,
        )
    }
}

/** Fila de la clasificación: puesto o trofeo, avatar, nombre con barra de progreso y valor con su
 *  unidad. La fila propia se resalta cuando `destacado`. */
@Composable
fun EsquiClasificacionFila(f: EsquiClasificacionLogica.Fila, destacado: Boolean) {
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                if (destacado && f.yo) Color(0xFF118F83).copy(alpha = 0.12f) else Color.Transparent,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = EsquiClasificacionLogica.etiqueta(f, en) },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            // EsquiClasificacionLogica.trofeo decides whether the row shows a trophy icon or the
            // puesto text.
            if (EsquiClasificacionLogica.trofeo(f)) {
                Icon(Icons.Filled.EmojiEvents, contentDescription = null,
                    modifier = Modifier.size(24.dp), tint = Color(0xFFED9E14))
            } else {
                Text(EsquiClasificacionLogica.puesto(f), color = Tinta.grisTexto,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        EsquiClasificacionAvatar(f.nombre, f.foto)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(f.nombre, color = Tinta.negro, fontSize = 17.sp,
                fontWeight = if (f.yo) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            EsquiClasificacionBarra(f.progreso)
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(f.valor, color = Tinta.negro, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The unit label is left out when it is empty, so the value stands alone.
            if (f.unidad.isNotEmpty()) {
                Text(f.unidad, color = Tinta.grisTexto, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}

@Composable
fun EsquiClasificacionBarra(progreso: Double) {
    // The colour of both the track and the fill comes from the "azul" entry of
    // EsquiPistasHoyLogica.
    val color = colorHex(EsquiPistasHoyLogica.hex("azul"))
    Box(
        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A value of zero or less draws only the faint track; values above 1 are clamped to full
        // width. For example, 0.35 fills 35% of the width.
        if (progreso > 0) {
            Box(
                Modifier.fillMaxWidth(progreso.toFloat().coerceIn(0f, 1f)).fillMaxHeight()
                    .clip(RoundedCornerShape(50)).background(color),
            )
        }
    }
}

@Composable
fun EsquiClasificacionAvatar(nombre: String, foto: String?, tamano: Int = 40) {
    Box(
        Modifier.size(tamano.dp).clip(CircleShape).background(Tinta.turquesaClaro),
        contentAlignment = Alignment.Center,
    ) {
        // la inicial queda de base; la foto, si la hay, se pinta encima
        Text(
            EsquiClasificacionLogica.inicial(nombre), color = Color.White,
            fontSize = (tamano * 0.42).sp, fontWeight = FontWeight.SemiBold,
        )
        // A blank foto string counts as no photo, so only the initial is shown.
        if (!foto.isNullOrBlank()) FotoEntrenar(foto, Modifier.size(tamano.dp), ContentScale.Crop)
    }
}

/** Estado vacío de la clasificación, con botón para invitar cuando hay texto que compartir. */
@Composable
fun EsquiClasificacionVacio(v: EsquiClasificacionLogica.Vacio, invitar: (() -> Unit)?) {
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp)
            .esquiGrabacionCristal()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("⛷️", fontSize = 44.sp)
        Text(v.titulo, color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        Text(v.texto, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
        // The invite button appears only when a callback is given, that is, when the data carries
        // something to share.
        if (invitar != null) {
            EsquiGrabacionBotonCristal(
                EsquiGrabacionTextos.t(en, "Invita a tus amigos"),
                Icons.Filled.Share,
                Tinta.turquesa,
            ) { invitar() }
        }
    }
}

/** Mensaje de error o de aviso, con botón de reintento opcional. */
@Composable
fun EsquiClasificacionMensaje(texto: String, reintentar: (() -> Unit)?, en: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, top = 60.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(texto, color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        // The retry button appears only when a callback is passed; the unavailable-data branch
        // passes null, so that notice has no button.
        if (reintentar != null) {
            TextButton(onClick = reintentar) {
                Text(EsquiGrabacionTextos.t(en, "Reintentar"), color = Tinta.turquesa,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
