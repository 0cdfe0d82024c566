/*
 * Shows ski season statistics: the screen keeps the loaded data, failure text, chosen filters, a
 * loading flag and a reload counter, and fetches JSON from a route built from the chosen filters.
 * The result goes to a stateless content composable that shows one of four states: available data,
 * a server message, an error with retry, or a spinner. Picking a filter or retrying changes the
 * selection or the counter, and either change restarts the load. Each card merges its children
 * into one accessibility label built by EsquiEstadisticasLogica.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/** Tab "Estadísticas" del Esquí: las estadísticas se piden al servidor según
 *  el filtro elegido y se pintan en bloques (título, pistas, cifras y top de
 *  pistas) tal como llegan.
 */
@Composable
fun EsquiEstadisticasPantalla(nav: Navegador, datos: EsquiEstadisticasLogica.Datos? = null) {
    // Language flag passed to every translation and accessibility label below.
    val en = Idioma.en(LocalContext.current)
    // remember without keys keeps the first value, so a later different datos argument does not
    // replace d; only a network load writes it.
    var d by remember { mutableStateOf(datos) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Maps filter id to chosen option; it starts empty, so the first request uses
    // ruta(emptyMap()).
    var seleccion by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var cargando by remember { mutableStateOf(false) }
    // Its only job is to be an effect key: bumping it reruns the load with the same route.
    var recarga by remember { mutableStateOf(0) }

    // Cada cambio de filtro o reintento vuelve a cargar; si ya había datos,
    // un fallo los deja a la vista. Solo se carga si no se pasan datos.
    val ruta = EsquiEstadisticasLogica.ruta(seleccion)
    // With injected data no request is ever made, so filters and retry only change state that
    // nothing reads.
    if (datos == null) {
        // Keyed on route and counter: a new filter cancels a request still in flight and starts a
        // new one, so only the latest selection can write d.
        LaunchedEffect(ruta, recarga) {
            cargando = true
            try {
                val json = Red.get(ruta)
                // A parse error from leer is caught below like a network error.
                d = EsquiEstadisticasLogica.leer(json)
                // Clears an earlier error once a load succeeds.
                fallo = null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling an old request is not reported as a failure. The new
                // request has already set cargando, so skipping the reset below is harmless.
                throw e
            } catch (e: Exception) {
                // Only set when nothing has loaded yet; with older data, a failed reload leaves
                // the old numbers shown and fallo unchanged.
                if (d == null) fallo = EsquiGrabacionTextos.t(en, "No se han podido cargar tus estadísticas.")
            }
            // Reached after success or an ordinary failure, but not after cancellation.
            cargando = false
        }
    }

    // elegir builds the new selection from the current filters (an empty list before any data)
    // plus the tapped id and option. reintentar clears the error and bumps the counter, so with d
    // still null the spinner shows while it reloads.
    EsquiEstadisticasContenido(
        datos = d,
        fallo = fallo,
        cargando = cargando,
        volver = nav.atras,
        elegir = { id, op -> seleccion = EsquiEstadisticasLogica.elegir(d?.filtros.orEmpty(), id, op) },
        reintentar = { fallo = null; recarga += 1 },
    )
}

/**
 * Holds no state: everything arrives as parameters, so it can be previewed or tested with fixed
 * data.
 */
@Composable
fun EsquiEstadisticasContenido(
    datos: EsquiEstadisticasLogica.Datos?,
    fallo: String?,
    cargando: Boolean,
    volver: () -> Unit,
    elegir: (String, String) -> Unit,
    reintentar: () -> Unit,
) {
    val en = Idioma.en(LocalContext.current)
    fun t(s: String) = EsquiGrabacionTextos.t(en, s)
    FondoNieve {
        // Scrolls the whole page; the 120 dp bottom padding keeps the last rows clear of whatever
        // overlays the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            EsquiGrabacionCabecera(t("Estadísticas"), volver)

            val d = datos
            // Order matters: any data, even unavailable, wins over an error, and the spinner shows
            // only while both d and fallo are null, as on the first load or after a retry.
            when {
                d != null && d.disponible -> {
                    // Selector de filtros; se le indica si está cargando.
                    if (d.filtros.isNotEmpty()) {
                        // Gets the loading flag so the selector can reflect an ongoing reload
                        // while the old figures stay visible.
                        EsquiClasificacionFiltros(d.filtros, cargando, elegir)
                    }
                    // A null or empty title leaves no gap in the column.
                    d.titulo?.takeIf { it.isNotEmpty() }?.let {
                        Text(
                            it,
                            color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    val vacio = d.vacio
                    // The empty block shows only when the logic says so and a text exists; if
                    // conVacio is true but vacio is null, the normal cards are drawn instead.
                    if (EsquiEstadisticasLogica.conVacio(d) && vacio != null) {
                        EsquiClasificacionVacio(vacio, null)
                    } else {
                        // Pistas completadas + cifras en rejilla de dos columnas;
                        // los textos los trae el servidor.
                        EsquiEstadisticasPistas(d, en)

                        // Two cards per row, for example 5 figures give rows of 2, 2 and 1.
                        d.cifras.chunked(2).forEach { fila ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                for (c in fila) EsquiEstadisticasCifra(c, Modifier.weight(1f))
                                // Fills the missing column of an odd last row so its single card
                                // keeps half width instead of stretching.
                                if (fila.size < 2) Spacer(Modifier.weight(1f))
                            }
                        }

                        // Top de pistas, numeradas desde 1.
                        if (d.top.isNotEmpty()) {
                            EsquiClasificacionSeccion(t("Pistas más esquiadas")) {
                                d.top.forEachIndexed { i, p ->
                                    if (i > 0) {
                                        // Drawn before every row but the first, so dividers sit
                                        // only between entries, indented past the rank and badge.
                                        HorizontalDivider(
                                            modifier = Modifier.padding(start = 104.dp),
                                            color = Color(0x14000000)
                                        )
                                    }
                                    // The row gets a position starting at 1, used both on screen
                                    // and in its spoken label.
                                    EsquiEstadisticasFilaPista(p, i + 1, en)
                                }
                            }
                        }
                    }
                }
                // Data that is not available shows the server text, or a default "coming soon"
                // message; no retry is offered.
                d != null -> EsquiClasificacionMensaje(
                    d.texto ?: t("Esquí llegará pronto."), null, en
                )
                // Only reached with no data at all; the message carries the retry action.
                fallo != null -> EsquiClasificacionMensaje(fallo, reintentar, en)
                else -> Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Tinta.turquesa) }
            }
        }
    }
}

// -- Pistas completadas -------------------------------------------------------

/** Tarjeta de pistas completadas: valor, unidad, texto, barra de progreso y
 *  una nota opcional; sin pistas muestra un guion y un aviso. */
@Composable
private fun EsquiEstadisticasPistas(d: EsquiEstadisticasLogica.Datos, en: Boolean) {
    fun t(s: String) = EsquiGrabacionTextos.t(en, s)
    val pistas = d.pistas
    // The card's children are hidden from accessibility and replaced by one description; without
    // pistas it says there is no data.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Tinta.tarjeta)
            .padding(16.dp)
            .clearAndSetSemantics {
                contentDescription = pistas?.let { EsquiEstadisticasLogica.etiqueta(it, en) }
                    ?: t("Pistas completadas: sin datos")
            },
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            t("Pistas completadas"),
            color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
        // With pistas: the big value and unit, the text pushed to the right, then the progress bar
        // and an optional note.
        if (pistas != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                Text(
                    pistas.valor,
                    color = Tinta.negro, fontSize = 44.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    pistas.unidad,
                    color = Tinta.grisTexto, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 7.dp)
                )
                // Takes the free width so the text sits at the right edge and is the part that
                // gets cut with an ellipsis.
                Spacer(Modifier.weight(1f))
                Text(
                    pistas.texto,
                    color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 9.dp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            EsquiClasificacionBarra(pistas.progreso)
            // The note is skipped when null or empty.
            d.textoPistas?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 13.sp)
            }
        } else {
            // Without pistas: a dash in place of the value, plus the server note or a default
            // notice.
            Text(
                "–",
                color = Tinta.negro, fontSize = 44.sp, fontWeight = FontWeight.Bold
            )
            Text(
                d.textoPistas ?: t("Aún no hay pistas calculadas."),
                color = Tinta.grisTexto, fontSize = 13.sp
            )
        }
    }
}

// -- Cifras de la temporada ---------------------------------------------------

/** Una cifra de la rejilla: valor, unidad y texto. Para accesibilidad se lee
 *  como una sola etiqueta. */
@Composable
private fun EsquiEstadisticasCifra(c: EsquiEstadisticasLogica.Cifra, modifier: Modifier) {
    // The caller's modifier comes first so the row weight sets the width before the minimum height
    // and card styling.
    Column(
        modifier = modifier
            .heightIn(min = 86.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Tinta.tarjeta)
            .padding(14.dp)
            .clearAndSetSemantics { contentDescription = EsquiEstadisticasLogica.etiqueta(c) },
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                c.valor,
                color = Tinta.negro, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // An empty unit adds no extra text or spacing.
            if (c.unidad.isNotEmpty()) Text(
                c.unidad,
                color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 3.dp)
            )
        }
        // Descriptions may wrap to two lines, then get an ellipsis.
        Text(
            c.texto,
            color = Tinta.grisTexto, fontSize = 13.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

// -- Fila del top de pistas ---------------------------------------------------

/** Una pista del top: posición, placa de color, nombre, subtítulo opcional y
 *  número de veces. */
@Composable
private fun EsquiEstadisticasFilaPista(p: EsquiEstadisticasLogica.Pista, i: Int, en: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .clearAndSetSemantics {
                // Built from the pista and its position, so the spoken label includes the rank.
                contentDescription = EsquiEstadisticasLogica.etiqueta(p, i, en)
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed width keeps the names lined up whether the rank has one or two digits.
        Text(
            i.toString(), color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.width(36.dp)
        )
        Box(Modifier.width(46.dp), contentAlignment = Alignment.Center) {
            // The colour comes from EsquiEstadisticasLogica.hex. The second argument is true only
            // when the pista's colour is exactly "negra", and the third is always true.
            EsquiPlano3DPlacaPista(
                EsquiEstadisticasLogica.hex(p),
                p.color == "negra", true
            )
        }
        // Takes the remaining width, so long names get an ellipsis instead of pushing the count
        // off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                p.nombre,
                color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The line is left out when the logic returns null.
            EsquiEstadisticasLogica.subtitulo(p)?.let {
                Text(
                    it,
                    color = Tinta.grisTexto, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The count text is formatted by the logic object, not in the UI.
        Text(
            EsquiEstadisticasLogica.veces(p),
            color = Tinta.negro, fontSize = 20.sp, fontWeight = FontWeight.Bold
        )
    }
}
