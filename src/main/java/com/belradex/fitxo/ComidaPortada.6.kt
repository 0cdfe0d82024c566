package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlin.math.min

/** Barra con degradado segun el tono, rellena hasta el porcentaje dado. */
@Composable
private fun Semaforo(value: Int?, height: Dp, tone: String = "kcal") {
    val context = LocalContext.current
    // A null value draws an empty track.
    val pct = value ?: 0
    val verde = "16a34a"
    val lima = "84cc16"
    val calmo = "38BDF8"
    val ambar = "f59e0b"
    val rojo = "ef4444"
    val aguaClara = "A5E3F5"
    val aguaMedia = "38BDF8"
    val aguaProfunda = "0E7490"
    val aguaSima = "0B4F6C"
    val colors = when {
        tone == "agua" -> listOf(aguaClara, aguaMedia, aguaProfunda, aguaSima).map { ComidaTinta.hex(it) }
        tone == "prot" -> listOf(rojo, ambar, lima, verde).map { ComidaTinta.hex(it) }
        // Only plain kcal bars switch to all red above 100, because the agua and prot branches are
        // checked first.
        pct > 100 -> listOf(rojo, "dc2626").map { ComidaTinta.hex(it) }
        else -> listOf(verde, lima, ambar, rojo).map { ComidaTinta.hex(it) }
    }
    val bg = ComidaTinta.hex(if (tone == "agua") calmo else "16A34A").copy(alpha = 0.18f)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(50)),
    ) {
        // Proporcion acotada a 1 para que la barra no pase del ancho.
        val keep = min(1f, pct / 100f)
        // The faint background covers the whole bar, so the unfilled part still reads as a track.
        drawRect(color = bg)
        // The gradient spans the full width and is only clipped, so colours stay tied to position.
        // At 50% a four-colour bar shows green, lime and half the way to amber. A negative value
        // leaves nothing drawn.
        clipRect(right = size.width * keep, clipOp = ClipOp.Intersect) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = colors,
                    startX = 0f,
                    endX = size.width,
                ),
            )
        }
    }
}

/** Fila de estado: etiqueta, valor y objetivo en letra sobria + barrita fina. */
@Composable
private fun LineaBarra(label: String, obj: JsonObject) {
    val context = LocalContext.current
    val pct = obj.i("pct")
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Tinta.negro)) { append("$label  ") }
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = Tinta.negro)) {
                        append(obj.s("valor").orEmpty())
                    }
                    // Without objetivo only the label and value are shown.
                    obj.s("objetivo")?.let { objetivo ->
                        withStyle(SpanStyle(color = ComidaTinta.gris(0.60))) {
                            append(" / $objetivo")
                        }
                    }
                },
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // The percentage text is omitted when pct is absent, while the bar below still draws
            // empty.
            if (pct != null) {
                val rojo = "dc2626"
                // Red marks only an overshoot above 100 on non-prot rows. Protein rows always stay
                // grey.
                Text(
                    text = "$pct %",
                    fontSize = 16.sp,
                    color = if (obj.s("tono") != "prot" && pct > 100) ComidaTinta.hex(rojo) else ComidaTinta.gris(0.42),
                )
            }
        }
        // A missing tono falls back to the kcal colours.
        Semaforo(value = pct, height = 9.dp, tone = obj.s("tono") ?: "kcal")
    }
}
