package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CorazonPulso() {
    Canvas(Modifier.size(30.dp, 27.dp)) {
        // Coordinates are fractions of the canvas, scaled separately on each axis, so on the 30×27
        // dp box p(.50f, .93f) lands at about (15 dp, 25.1 dp).
        fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)
        fun corazonCubic(path: Path, c1: Offset, c2: Offset, punto: Offset) =
            path.cubicTo(c1.x, c1.y, c2.x, c2.y, punto.x, punto.y)
        val corazon = Path().apply {
            val inicio = p(.50f, .93f)
            moveTo(inicio.x, inicio.y)
            corazonCubic(this, p(.30f, .76f), p(.04f, .60f), p(.04f, .36f))
            corazonCubic(this, p(.04f, .04f), p(.40f, .00f), p(.50f, .18f))
            corazonCubic(this, p(.60f, .00f), p(.96f, .04f), p(.96f, .36f))
            corazonCubic(this, p(.96f, .60f), p(.70f, .76f), p(.50f, .93f))
            close()
        }
        // The pulse line is added to the heart path so both are stroked together.
        val pulso = listOf(p(.17f, .52f), p(.37f, .52f), p(.45f, .34f), p(.54f, .72f),
            p(.61f, .46f), p(.66f, .52f), p(.83f, .52f))
        // Starting with moveTo opens a separate subpath, so the pulse line is not joined to the
        // heart outline.
        pulso.forEachIndexed { i, punto -> if (i == 0) corazon.moveTo(punto.x, punto.y) else corazon.lineTo(punto.x, punto.y) }
        drawPath(corazon, TonoVitalidad.hondo, style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
@Composable private fun BotonCara(nivel: Int, etiqueta: String, seleccionado: Int?, modifier: Modifier, onClick: () -> Unit) {
    val activo = seleccionado == nivel
    val forma = RoundedCornerShape(10.dp)
    val color = if (activo) TonoVitalidad.hondo else Color.Black
    // Faces dim only when another level is chosen; with nothing selected, all stay at full
    // opacity.
    val apagado = seleccionado != null && !activo
    Column(modifier.heightIn(min = 52.dp).clip(forma)
        .background(if (activo) TonoVitalidad.menta else Color.Transparent)
        .border(if (activo) 1.3.dp else 1.dp, if (activo) TonoVitalidad.bordePaso else TonoVitalidad.bordeCara, forma)
        .clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        // Levels up to 2 frown, level 3 is straight, and anything above 3 smiles.
        CaraLinea(if (nivel <= 2) -1f else if (nivel == 3) 0f else 1f, color.copy(alpha = if (apagado) .5f else 1f))
        Text(etiqueta, color = (if (activo) TonoVitalidad.hondo else TonoVitalidad.marino).copy(alpha = if (apagado) .5f else 1f),
            fontSize = 12.5.sp, fontWeight = if (activo) FontWeight.SemiBold else FontWeight.Normal)
    }
}
// animo below zero draws a frown, above zero a smile, zero a straight mouth.
@Composable private fun CaraLinea(animo: Float, color: Color) {
    // The lambda is rebuilt only when animo or color changes.
    val dibujo: DrawScope.() -> Unit = remember(animo, color) {
        {
            val d = size.minDimension; val ancho = 1.6.dp.toPx()
            // Taking half the stroke off the radius keeps the ring inside the canvas.
            drawCircle(color, radius = d / 2f - ancho / 2f, style = Stroke(ancho))
            val ojoX = d * .17f; val ojoY = d / 2f + d * -.10f; val ojo = d * .11f / 2f
            drawCircle(color, ojo, Offset(d / 2f - ojoX, ojoY)); drawCircle(color, ojo, Offset(d / 2f + ojoX, ojoY))
            // The baseline shift offsets the bulge, so the mouth's midline stays near .66 of d
            // whatever the mood.
            val y = d * if (animo < 0f) .71f else if (animo > 0f) .61f else .66f
            // The control point moves by ojoX * animo, so a negative animo lifts the curve (frown)
            // and a positive one drops it (smile).
            drawPath(Path().apply { moveTo(d * .31f, y); quadraticTo(d / 2f, y + ojoX * animo, d * .69f, y) }, color,
                style = Stroke(ancho, cap = StrokeCap.Round))
        }
    }
    Canvas(Modifier.size(23.dp), onDraw = dibujo)
}
