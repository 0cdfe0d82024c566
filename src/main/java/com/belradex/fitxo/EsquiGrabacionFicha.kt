/*
 * Renders the card for one recorded ski day. It shows a route map drawn over the resort's piste
 * and lift lines, an optional replay button, the descents with difficulty dots, the lifts with how
 * often each was used, and an attribution footer. The JSON is parsed once into a day value, and
 * nothing is drawn if parsing yields null. The map starts from whatever resort data is already in
 * memory and, when requested, is replaced by a full load, which recomposes the map box. The only
 * way out of the card is the abrir callback.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tram
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * El cuerpo de un **día de esquí** concreto: el mapa con el recorrido, la repetición, y las
 * pistas y remontes que se han pisado.
 */
@Composable
fun EsquiGrabacionFichaDia(
    esqui: JsonObject,
    sesionId: String,
    abrir: (String) -> Unit,
    cargarEstacion: Boolean = true,
) {
    // Parsing is keyed on the esqui object, so it reruns only when a different JsonObject arrives.
    // The elvis return makes the whole composable emit nothing when dia yields null.
    val dia = remember(esqui) { EsquiGrabacionLogica.dia(esqui) } ?: return

    val context = LocalContext.current
    // Language and the miles preference are read on every composition and passed to every
    // formatter below, so distances and labels always follow the current settings.
    val idioma = Idioma.en(context)
    val millas = GpsGrabadora.millas(context)

    // Local helper that translates a Spanish source string into the current language. Literal
    // labels and difficulty names all go through it.
    fun t(s: String) = EsquiGrabacionTextos.t(idioma, s)

    // Se empieza con el mapa de la estación que haya en memoria y, si se pide, se carga el completo.
    val mapaEstacion = remember(dia.estacionId) {
        // The state is recreated only when the resort id changes, seeded from the in-memory copy,
        // which may be null.
        mutableStateOf(EsquiPistasHoyMapa.deMemoria(dia.estacionId))
    }
    if (cargarEstacion) {
        // Keyed on the resort id, so the load runs once per resort rather than on every
        // recomposition. Writing the result into mapaEstacion redraws the map. With cargarEstacion
        // false the in-memory copy, possibly null, is all the map ever gets.
        LaunchedEffect(dia.estacionId) {
            mapaEstacion.value = EsquiPistasHoyMapa.estacion(context, dia.estacionId, dia.mapa)
        }
    }

    Tarjeta(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.DownhillSkiing, contentDescription = null, modifier = Modifier.size(20.dp), tint = Tinta.turquesa)
                Text(dia.estacion, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The distance label appears only for a positive kmPistas. Null or 0 hides it.
                dia.kmPistas?.takeIf { it > 0 }?.let {
                    Text(EsquiGrabacionLogica.kmEnPistas(it, millas, idioma), fontSize = 15.sp,
                        color = Tinta.grisTexto, fontWeight = FontWeight.SemiBold)
                }
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .clip(RoundedCornerShape(16.dp)),
            ) {
                val mapa = mapaEstacion.value
                // With no resort map yet, an Estacion built from the day's id and name with empty
                // lists is passed, so lineas always receives a station. The result is cached until
                // either the map or the day changes.
                val lineas = remember(mapa, dia) {
                    EsquiGrabacionMapa.lineas(
                        mapa ?: EsquiPistasHoyLogica.Estacion(dia.estacionId, dia.estacion, "", emptyList(), emptyList()),
                        dia.ruta,
                    )
                }
                // The start marker (green) is placed on the first route point. The end marker
                // (red) is placed on the last point only when there are at least two points, so a
                // one-point route shows just the start and an empty route shows no markers.
                val extras = listOfNotNull(
                    dia.ruta.firstOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), Color(0xFF34C759), 6f) },
                    if (dia.ruta.size > 1) {
                        dia.ruta.lastOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), Color(0xFFFF3B30), 6f) }
                    } else null,
                )
                // The map is non-interactive with zero margin. maxPuntos receives the route's
                // point count paired with whether a resort map is present.
                MapaGps(
                    Modifier.fillMaxSize(),
                    lineas = lineas,
                    marcas = extras,
                    // Sin recorrido, se encuadra la caja de la estación.
                    encuadre = dia.ruta.ifEmpty {
                        // The bbox is used only when it holds exactly four numbers, paired as
                        // (0,1) and (2,3). Any other size gives an empty list.
                        mapa?.bbox?.takeIf { it.size == 4 }?.let { listOf(it[0] to it[1], it[2] to it[3]) } ?: emptyList()
                    },
                    clave = dia.ruta.size to (mapa != null),
                    margenInferior = 0,
                )
                // The overlay uses the loaded map's own attribution untranslated, and falls back
                // to the translated OpenStreetMap credit when there is no map. The first padding
                // offsets the pill from the corner; the second pads the text inside the white
                // background.
                Text(
                    mapa?.atribucion ?: t("© colaboradores de OpenStreetMap"),
                    fontSize = 10.sp, color = Tinta.grisTexto, maxLines = 2,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.8f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }

            // --- Repetición ------------------------------------------------------
            val conRepeticion = EsquiGrabacionLogica.conRepeticion(dia)

            // The button appears only when conRepeticion allows it. Tapping builds the replay
            // route from sesionId and hands it to abrir.
            if (conRepeticion) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Brush.linearGradient(listOf(Color(0xFF0E7C74), Color(0xFF1FAF9C), Color(0xFF4CC9B4))))
                        .clickable { abrir(EsquiRepeticionLogica.ruta(sesionId)) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
                    Text(t("Ver la repetición"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                }
            }

            // --- Pistas ----------------------------------------------------------
            if (dia.bajadas.isNotEmpty()) {
                // This header and the rows follow only when there is at least one descent.
                // Otherwise the day's own texto is shown, or a translated "no piste recognised"
                // message when texto is null.
                Text(t("Pistas"), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = Tinta.negro, modifier = Modifier.padding(top = 4.dp))
                // Rows follow the order of dia.bajadas, and a piste descended twice appears twice
                // if the list holds it twice.
                for (bajada in dia.bajadas) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // El punto de color de la dificultad.
                        Box(
                            Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(EsquiPistasHoyLogica.hex(bajada.color).colorHex())
                                // Solo la negra lleva borde.
                                .border(
                                    width = if (bajada.color == "negra") 1.dp else 0.dp,
                                    color = if (bajada.color == "negra") Color(0xFF999999) else Color.Transparent,
                                    shape = CircleShape,
                                ),
                        )
                        // The name is semibold, followed by the translated difficulty in grey
                        // parentheses only when a color is present. For example, "negra" is
                        // appended as " (" + t("negra") + ")".
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(color = Tinta.negro, fontWeight = FontWeight.SemiBold)) { append(bajada.nombre) }
                                bajada.color?.let {
                                    withStyle(SpanStyle(color = Tinta.grisTexto)) { append(" (${t(it)})") }
                                }
                            },
                            fontSize = 15.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The per-descent figure comes from lineaBajada, using the same miles flag
                        // and language as the header distance.
                        Text(
                            EsquiGrabacionLogica.lineaBajada(bajada, millas, idioma),
                            fontSize = 15.sp, color = Tinta.grisTexto,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            } else Text(
                dia.texto ?: t("No se ha reconocido ninguna pista."),
                fontSize = 15.sp, color = Tinta.negro, fontWeight = FontWeight.SemiBold,
            )

            // --- Remontes ---------------------------------------------------------
            if (dia.remontes.isNotEmpty()) {
                // The Lifts section is omitted entirely when no lift was recorded.
                Text(t("Remontes"), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = Tinta.negro, modifier = Modifier.padding(top = 4.dp))
                for (remonte in dia.remontes) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon depends only on the lift's class string (see iconoRemonteDia).
                        Icon(iconoRemonteDia(remonte.clase), contentDescription = null,
                            modifier = Modifier.size(18.dp), tint = "#4B5563".colorHex())
                        Text(remonte.nombre, fontSize = 15.sp, color = Tinta.negro, modifier = Modifier.weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The use count is shown as a multiplication sign followed by veces, e.g.
                        // 3 becomes "×3".
                        Text("×${remonte.veces}", fontSize = 15.sp, color = Tinta.grisTexto)
                    }
                }
            }

            // Locale.ROOT keeps the %s substitution independent of device locale. The attribution
            // here is passed through t, unlike the map overlay, and defaults to the OpenStreetMap
            // credit when dia.atribucion is null.
            Text(String.format(Locale.ROOT, t("Pistas y remontes: %s"),
                t(dia.atribucion ?: "© colaboradores de OpenStreetMap")),
                fontSize = 11.sp, color = Tinta.grisTexto)
        }
    }
}

/**
 * Enclosed cabins (cable_car, gondola, mixed_lift) share the Tram icon and chair_lift gets Chair.
 * Any other class, including null, falls to ArrowOutward.
 */
private fun iconoRemonteDia(clase: String?): ImageVector = when (clase) {
    "cable_car", "gondola", "mixed_lift" -> Icons.Filled.Tram
    "chair_lift" -> Icons.Filled.Chair
    else -> Icons.Filled.ArrowOutward
}
