package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a half-circle gauge from m. Absent values fall back to empty text, a 0..1 range and a
 * value and target of 0. The arc is red unless "alcanzado" is true.
 */
@Composable
fun SaludMedidor(m: JsonObject, gaugeSize: Dp = 296.dp) {
    val measurer = rememberTextMeasurer()
    val color = if (b(m, "alcanzado")) TonoSalud.verde else TonoSalud.rojo
    val verde = TonoSalud.verde
    val min = d(m, "min") ?: 0.0
    // If max is not above min, fr returns 0 for every value, so the filled arc is empty and the
    // target marker sits at the left end.
    val max = d(m, "max") ?: 1.0

    // Position of a value inside [min, max] as a fraction clamped to 0..1
    fun fr(v: Double): Double = if (max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0) else 0.0

    // Example: min 18.5, max 40, valor 25 gives (25 - 18.5) / 21.5 ≈ 0.30, about 54° of the 180°
    // sweep.
    val valor = fr(d(m, "valor") ?: 0.0)
    val objetivo = fr(d(m, "objetivo") ?: 0.0)

    Column(
        Modifier.fillMaxWidth().padding(top = 30.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.fillMaxWidth().height(gaugeSize * 0.8f)) {
            Box(
                Modifier.align(Alignment.TopCenter).requiredSize(gaugeSize),
                contentAlignment = Alignment.Center
            ) {
                // The canvas is 1.3 times the gauge, and the arc square is centred in it through
                // topLeft. This leaves room for the stroke, the marker and the labels beyond the
                // diameter.
                Canvas(Modifier.requiredSize(gaugeSize * 1.3f)) {
                    // The diameter comes from gaugeSize, not the canvas size, so the arc stays
                    // gaugeSize wide.
                    val diameter = gaugeSize.toPx()
                    val stroke = diameter * 0.1f
                    val radius = diameter / 2f
                    val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                    val arcSize = Size(diameter, diameter)

                    // Track and filled part of the range, from left to right over the top
                    drawArc(
                        color = color.copy(alpha = 0.15f),
                        startAngle = 180f,
                        sweepAngle = 180f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                    drawArc(
                        color = color,
                        startAngle = 180f,
                        sweepAngle = (180.0 * valor).toFloat(),
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )

                    // Target marker on the arc
                    val angle = Math.toRadians(180.0 + 180.0 * objetivo)
                    // Angles run clockwise from the +x axis with y pointing down: 180° is the left
                    // end and 270° the top. Objetivo 0.5 puts the marker directly above the
                    // centre, on the stroke's centre line.
                    drawCircle(
                        color = verde,
                        radius = stroke * 0.6f,
                        center = Offset(
                            center.x + radius * cos(angle).toFloat(),
                            center.y + radius * sin(angle).toFloat()
                        )
                    )

                    // Range limits under both ends of the arc
                    fun etiqueta(v: Double): String =
                        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                    val style = TextStyle(color = TonoSalud.gris, fontSize = 12.sp)
                    // The labels show the raw min and max, not the clamped fractions. Whole
                    // numbers drop ".0": 40.0 prints "40", while 18.5 stays "18.5".
                    val minLayout = measurer.measure(etiqueta(d(m, "min") ?: 0.0), style)
                    val maxLayout = measurer.measure(etiqueta(d(m, "max") ?: 1.0), style)
                    // Each label is centred under its arc end and one stroke below the centre
                    // line, clear of the round cap.
                    drawText(
                        minLayout,
                        topLeft = Offset(topLeft.x - minLayout.size.width / 2f, center.y + stroke)
                    )
                    drawText(
                        maxLayout,
                        topLeft = Offset(topLeft.x + diameter - maxLayout.size.width / 2f, center.y + stroke)
                    )
                }
                val shape = RoundedCornerShape(24.dp)
                Column(
                    Modifier
                        .offset(y = gaugeSize * 0.05f)
                        .size(gaugeSize * 0.56f, gaugeSize * 0.4f)
                        .clip(shape)
                        .background(Color.White.copy(alpha = 0.72f))
                        .border(1.dp, Color.White.copy(alpha = 0.7f), shape),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The text size scales with the gauge, so 296 dp gives 74 sp. One line with an
                    // ellipsis keeps long values inside the panel.
                    Text(
                        s(m, "texto") ?: "",
                        color = color,
                        fontSize = (gaugeSize.value * 0.25f).sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        s(m, "etiqueta") ?: "",
                        color = TonoSalud.pizarra,
                        fontSize = 19.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        Text(s(m, "perfil") ?: "", color = TonoSalud.gris, fontSize = 17.sp)
        Text(
            (s(m, "rotulo") ?: "") + ": " + (s(m, "objetivoTexto") ?: ""),
            color = verde,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
