package com.belradex.fitxo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

// MARK: - Registro de caras
// Al registrar solo se ofrecen "Regular · Normal · Bien"; CARAS_TODAS conserva los cinco niveles (1…5).

private val CARAS: List<Pair<Int, String>> = listOf(2 to "Regular", 3 to "Normal", 4 to "Bien")
private val CARAS_TODAS: Map<Int, String> = mapOf(1 to "Fatal", 2 to "Regular", 3 to "Normal", 4 to "Bien", 5 to "Genial")

private val MOTIVOS: List<Motivo> = listOf(
    Motivo("enfermo",   "Enfermo",   "enfermo",   "thermometer.medium", Color(0xFFFF765E)),
    Motivo("cansado",   "Cansado",   "cansado",   "battery.25",         Color(0xFFFFAA33)),
    Motivo("lesionado", "Lesionado", "lesionado", "bandage.fill",       Color(0xFFFF6B8A)),
)

// MARK: - Batería
// Batería vertical que se llena hasta el porcentaje; con «desdeCero» arranca vacía y se anima hasta
// su nivel. Debajo va la etiqueta traducida.

@Composable
fun SaludBateria(porcentaje: Int?, etiqueta: String, desdeCero: Boolean = true) {
    // Keyed on porcentaje so the tones are rebuilt only when the value changes.
    val bat = remember(porcentaje) { TonosBateria(porcentaje) }
    // Null counts as empty and values are clamped: 150 gives 1.0, 42 gives 0.42, −5 gives 0.
    val meta = (porcentaje?.coerceIn(0, 100) ?: 0) / 100f

    // Con «desdeCero» arranca vacía y el efecto la lleva a su nivel.
    var lleno by remember(porcentaje) { mutableStateOf(if (desdeCero) 0f else meta) }
    // The effect runs after the first composition. With desdeCero the state starts at 0 and only
    // then gets the target, which gives the 1300 ms fill. Without it the state already equals meta
    // and there is nothing to animate.
    LaunchedEffect(porcentaje) { lleno = meta }

    val llenado by animateFloatAsState(
        targetValue = lleno,
        animationSpec = tween(durationMillis = 1300),
        label = "bateria",
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Altura reservada para la batería y su halo.
        Box(
            modifier = Modifier.fillMaxWidth().height(268.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Halo radial de fondo.
            Box(
                Modifier
                    .requiredSize(401.dp, 306.dp)
                    .offset(y = 6.dp)
                    .background(
                        Brush.radialGradient(
                            colorStops = arrayOf(
                                0f to bat.halo.copy(alpha = bat.fuerzaHalo),
                                0.45f to bat.halo.copy(alpha = bat.fuerzaHalo * 0.55f),
                                1f to bat.halo.copy(alpha = 0f),
                            ),
                        ),
                    ),
            )
            Column(
                modifier = Modifier.padding(top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Terminal (capuchón): 48×18, esquinas 6.5, degradado vertical hasta el blanco, sin sombra.
                val formaCapuchon = RoundedCornerShape(6.5.dp)
                Box(
                    modifier = Modifier
                        .size(width = 48.dp, height = 18.dp)
                        .clip(formaCapuchon)
                        .background(
                            Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to bat.taponHondo.copy(alpha = 0.90f),
                                    0.42f to bat.bordeClaro.copy(alpha = 0.95f),
                                    1f to Color.White.copy(alpha = 0.90f),
                                ),
                            ),
                        )
                        .border(1.6.dp, bat.borde, formaCapuchon),
                    contentAlignment = Alignment.Center,
                ) {
                    // The highlight is lifted 3 dp above the centre of the 18 dp cap.
                    Box(
                        Modifier
                            .offset(y = (-3).dp)
                            .size(26.dp, 2.2.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.8f)),
                    )
                }
                // Cuerpo con sombra suave: vidrio, líquido con onda, reflejos, contorno y marco blanco.
                val formaCuerpo = RoundedCornerShape(26.dp)
                // The shadow is not clipped, so it spreads past the 141×225 box. The canvas and
                // the number row are stacked inside this box from the top.
                Box(
                    modifier = Modifier
                        .offset(y = (-2).dp)
                        .size(width = 141.dp, height = 225.dp)
                        .shadow(10.dp, formaCuerpo, clip = false,
                            ambientColor = bat.borde.copy(alpha = 0.30f),
                            spotColor = bat.borde.copy(alpha = 0.30f)),
                    contentAlignment = Alignment.TopCenter,
                ) {
                Canvas(modifier = Modifier.size(width = 141.dp, height = 225.dp)) {
                    // m is both the glass inset and the corner reduction. The glass radius of 26 −
                    // 6.5 = 19.5 dp keeps its curve concentric with the outer one.
                    val m = 6.5.dp.toPx()
                    val aire = 9.dp.toPx()          // margen inferior libre bajo el líquido
                    val rCuerpo = 26.dp.toPx()
                    // 1 · Base exterior bajo todo el cuerpo.
                    drawRoundRect(
                        color = bat.bordeClaro.copy(alpha = 0.75f),
                        topLeft = Offset(0f, 0f),
                        size = size,
                        cornerRadius = CornerRadius(rCuerpo, rCuerpo),
                    )
                    // 2 · El vidrio, con inset m respecto a la base.
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xEBF0F9F6), Color(0xEBE2F1EC)),
                        ),
                        topLeft = Offset(m, m),
                        size = Size(size.width - 2 * m, size.height - 2 * m),
                        cornerRadius = CornerRadius(rCuerpo - m, rCuerpo - m),
                    )
                    // 3 · Líquido recortado al vidrio, con una onda en la superficie.
                    val vidrio = Path().apply {
                        // The clip stops at height − aire (216 dp), not at height − m, so the
                        // liquid always ends 2.5 dp above the bottom of the glass.
                        addRoundRect(
                            RoundRect(
                                m, m, size.width - m, size.height - aire,
                                CornerRadius(rCuerpo - m, rCuerpo - m),
                            ),
                        )
                    }
                    clipPath(vidrio) {
                        // This is the bottom of the liquid, matching the bottom of the clip.
                        val fondo = size.height - aire
                        val alto = fondo - m
                        val nivel = llenado.coerceIn(0f, 1f)
                        // Below 0.001 nothing is drawn, so an empty or null battery shows no
                        // surface line.
                        if (nivel > 0.001f) {
                            // La onda se aplana al acercarse a vacío o a lleno.
                            val amplitud = min((exp(-3.181818f) * 3.4f + 0.8f).dp.toPx(), min(nivel, 1 - nivel) * alto)
                            // Level 0.4 puts the surface at 216 − 0.4 × 209.5 ≈ 132.2 dp from the
                            // top of the canvas.
                            val ola = fondo - alto * nivel
                            val linea = Path()
                            val relleno = Path()
                            for (i in 0..28) {
                                val t = i / 28f
                                val x = (size.width - 2 * m) * t + m
                                // The 29 points span t from 0 to 1, one full sine period, so both
                                // ends sit at the same height whatever the phase.
                                val y = sin(t * 2 * PI + 16.8).toFloat() * amplitud + ola
                                if (i == 0) {
                                    linea.moveTo(x, y)
                                    relleno.moveTo(x, y)
                                } else {
                                    linea.lineTo(x, y)
                                    relleno.lineTo(x, y)
                                }
                            }
                            // The fill closes down to the bottom and back to the left edge. The
                            // clip then rounds its lower corners.
                            relleno.lineTo(size.width - m, fondo)
                            relleno.lineTo(m, fondo)
                            relleno.close()
                            // The gradient runs from the surface to the bottom, so the whole
                            // colour range shows at any level.
                            drawPath(relleno, Brush.verticalGradient(bat.liquido, startY = ola, endY = fondo))
                            // This is a second pass over the same shape: white sheen on the outer
                            // 20% of each side and clear in the middle.
                            drawPath(
                                relleno,
                                Brush.horizontalGradient(
                                    colorStops = arrayOf(
                                        0f to Color.White.copy(alpha = 0.42f),
                                        0.20f to Color.Transparent,
                                        0.80f to Color.Transparent,
                                        1f to Color.White.copy(alpha = 0.32f),
                                    ),
                                ),
                            )
                            // The stroke follows only the open surface line, not the closed fill,
                            // and it is drawn on top of both fills.
                            drawPath(
                                path = linea,
                                color = bat.superficie,
                                style = Stroke(width = 3.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                    // Reflejos: barra alta a la izquierda, barrita a la derecha y barra corta arriba.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.8f),
                        topLeft = Offset(3.dp.toPx() + m, size.height * 0.14f),
                        size = Size(6.dp.toPx(), size.height * 0.72f),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                    // This right-hand reflection is inset 6.5 dp inside the glass edge.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.55f),
                        topLeft = Offset(size.width - m - 6.5.dp.toPx(), size.height * 0.2f),
                        size = Size(3.dp.toPx(), size.height * 0.6f),
                        cornerRadius = CornerRadius(1.5.dp.toPx()),
                    )
                    // This bar sits 2.5 dp below the top of the glass and covers the middle half
                    // of the width.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.8f),
                        topLeft = Offset(size.width * 0.25f, m + 2.5.dp.toPx()),
                        size = Size(size.width * 0.50f, 3.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx()),
                    )
                    // Contorno con degradado vertical claro-oscuro-claro
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(bat.bordeClaro, bat.borde, bat.borde, bat.bordeClaro),
                        ),
                        topLeft = Offset(1.3.dp.toPx(), 1.3.dp.toPx()),
                        size = Size(size.width - 2.6f.dp.toPx(), size.height - 2.6f.dp.toPx()),
                        cornerRadius = CornerRadius(rCuerpo),
                        style = Stroke(width = 2.6f.dp.toPx()),
                    )
                    // Marco blanco interior
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.7f),
                        topLeft = Offset(4.2f.dp.toPx(), 4.2f.dp.toPx()),
                        size = Size(size.width - 8.4f.dp.toPx(), size.height - 8.4f.dp.toPx()),
                        cornerRadius = CornerRadius(rCuerpo - 4.2f.dp.toPx()),
                        style = Stroke(width = 1.1f.dp.toPx()),
                    )
                }
                // Número + %: más pequeño con tres cifras; el relleno superior centra la cifra a 0.63 de
                // la altura del cuerpo.
                val texto = porcentaje?.coerceIn(0, 100)?.toString() ?: "—"
                // Only "100" reaches three characters. The dash for null keeps the large size.
                val alturaNum = if (texto.length >= 3) 50f else 62f
                // The top padding centres the digits at 0.63 of the body height. With two digits
                // that is 141.75 − 37.2 = 104.55 dp, and with "100" it is 141.75 − 30 = 111.75 dp.
                Row(
                    modifier = Modifier.padding(
                        top = 225.dp * 0.63f - (1.2f * alturaNum / 2).dp,
                    ),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = texto,
                        color = Color.Black,
                        fontSize = alturaNum.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // With no value the dash stands alone, with no percent sign.
                    if (porcentaje != null) {
                        Text(
                            text = "%",
                            modifier = Modifier.padding(bottom = (alturaNum * 0.1f).dp),
                            color = Color.Black,
                            fontSize = (0.68f * alturaNum).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                }
            }
        }

        Text(
            text = trS(etiqueta),
            color = Color(0xFF1F2D5A),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
