package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/**
 * Tarjeta con una gráfica de columnas. Si hay [objetivo] se dibuja con su línea de meta;
 * si no, se muestran las columnas sueltas.
 */
@Composable
fun SaludColumnas(
    titulo: String?,
    valor: String?,
    datos: List<JsonObject>,
    color: Color,
    objetivo: JsonObject? = null,
    unidad: String? = null
) {
    SaludTarjetaLimpia {
        // The weighted title pushes the value to the right edge, even when the title is empty.
        if (titulo != null || valor != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    titulo ?: "",
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (valor != null) {
                    Text(valor, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (objetivo != null) {
            SaludColumnasObjetivo(datos, color, objetivo, unidad)
        } else {
            SaludColumnasSueltas(datos, color)
        }
    }
}

@Composable
private fun SaludColumnasSueltas(datos: List<JsonObject>, color: Color) {
    // Máximo del conjunto; si no hay datos o no es positivo se usa 1 para no dividir por cero
    val max = datos.maxOfOrNull { d(it, "valor") ?: 0.0 }?.takeIf { it > 0.0 } ?: 1.0
    Row(
        modifier = Modifier.fillMaxWidth().height(140.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        datos.forEachIndexed { i, p ->
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 0.02 floor keeps zero or negative values as a thin visible bar. It also
                // keeps the Box weight positive.
                val fraccion = ((d(p, "valor") ?: 0.0) / max).toFloat().coerceIn(0.02f, 1f)
                // La última columna se resalta con el color completo
                Box(
                    Modifier.fillMaxWidth()
                        .weight(fraccion, fill = true)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color.copy(alpha = if (i == datos.size - 1) 1f else 0.55f))
                )
                if (fraccion < 1f) {
                    // Box and Spacer split the space above the label as fraccion : 1 − fraccion.
                    // The 0.0001 keeps the spacer weight above zero when fraccion is just under 1.
                    // For example, 0.25 gives weights 0.25 and 0.7501, so the bar fills about a
                    // quarter.
                    Spacer(Modifier.weight(1f - fraccion + 0.0001f))
                }
                Text(
                    s(p, "etiqueta") ?: "",
                    color = TonoSalud.gris,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Tope del eje Y: el mayor entre valores y objetivo con un 15 % de margen, redondeado hacia arriba y nunca menor que 1. */
fun topeColumnas(valores: List<Double>, objetivo: Double?): Double =
    maxOf(ceil(maxOf(valores.maxOrNull() ?: 0.0, objetivo ?: 0.0) * 1.15), 1.0)

@Composable
private fun SaludColumnasObjetivo(
    datos: List<JsonObject>,
    color: Color,
    objetivo: JsonObject,
    unidad: String? = null
) {
    val en = Idioma.en(LocalContext.current)
    val sufijo = if (!unidad.isNullOrBlank()) " $unidad" else ""
    val medidor = rememberTextMeasurer()
    val verde = TonoSalud.verde
    val meta = d(objetivo, "valor") ?: 0.0
    val textoMeta = s(objetivo, "texto") ?: ""
    // The goal counts toward the top, so the goal line always stays at least about 13 % below the
    // top edge. That leaves room for its label. For example, values up to 80 with a goal of 100
    // give ceil(115) = 115. No data and no goal gives 1.
    val tope = topeColumnas(datos.map { d(it, "valor") ?: 0.0 }, meta)
    Canvas(Modifier.fillMaxWidth().height(170.dp)) {
        val margenY = 40.dp.toPx()
        val margenX = 18.dp.toPx()
        // The bottom 18 dp is kept free for the column labels, and the left 40 dp holds the Y
        // labels. Columns and the goal line start at x = margenY.
        val alto = size.height - margenX
        val ancho = size.width - margenY
        val estiloEje = TextStyle(color = TonoSalud.gris, fontSize = 10.sp)

        // Etiquetas del eje Y: cero y tope
        for (v in listOf(0.0, tope)) {
            // 0 maps to the bottom of the plot and tope to its top. Each label is centred
            // vertically on that y.
            val y = alto - (v / tope * alto).toFloat()
            val etiqueta = medidor.measure(v.roundToInt().toString() + sufijo, estiloEje)
            drawText(etiqueta, topLeft = Offset(0f, y - etiqueta.size.height / 2f))
        }

        val hueco = 6.dp.toPx()
        // n columns need n − 1 gaps. For example, 300 px, 5 columns and a 15 px gap give (300 −
        // 60) / 5 = 48 px. The floor of 1 avoids dividing by zero when the list is empty; the loop
        // then draws nothing.
        val anchoColumna = (ancho - hueco * (datos.size - 1)) / datos.size.coerceAtLeast(1)
        datos.forEachIndexed { i, p ->
            val alturaColumna = ((d(p, "valor") ?: 0.0) / tope * alto).toFloat()
            val x = margenY + i * (anchoColumna + hueco)
            drawRoundRect(
                color = color.copy(alpha = if (i == datos.size - 1) 1f else 0.55f),
                topLeft = Offset(x, alto - alturaColumna),
                size = Size(anchoColumna, alturaColumna),
                cornerRadius = CornerRadius(4.dp.toPx())
            )
            val etiqueta = medidor.measure(s(p, "etiqueta") ?: "", estiloEje)
            drawText(
                etiqueta,
                topLeft = Offset(x + (anchoColumna - etiqueta.size.width) / 2f, alto + 2.dp.toPx())
            )
        }

        // Línea de la meta
        val yMeta = alto - (meta / tope * alto).toFloat()
        drawLine(
            color = verde,
            start = Offset(margenY, yMeta),
            end = Offset(size.width, yMeta),
            strokeWidth = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
        )
        // A blank goal text falls back to a label in the current language.
        val rotulo = medidor.measure(
            textoMeta.ifBlank { if (en) "Goal" else "Objetivo" },
            TextStyle(color = verde, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        )
        drawText(rotulo, topLeft = Offset(margenY, yMeta - rotulo.size.height - 2.dp.toPx()))
    }
}
