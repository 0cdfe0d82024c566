package com.belradex.fitxo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject

private const val RING_TRACK_ALPHA = 0.06f

// ── Medidor con degradado ─────────────────────────────────────────────────────

/** Dibuja el medidor: arco de 240° con degradado verde, una marca en la punta del
 *  progreso, el texto de objetivo junto a esa punta y una bola indicadora en la
 *  posición de progresoAguja. */
fun DrawScope.drawMedidor(
    grosor: Dp,
    color: Color,
    progreso: Double,
    textMeasurer: TextMeasurer,
    data: JsonObject,
    progresoAguja: Double,
    colorStroke: Color,
) {
    // Punto del arco a la fracción `progreso` del recorrido y a distancia `r` del centro
    fun punto(start: Float, span: Float, center: Offset, progreso: Double, r: Float): Offset {
        // Angle grows clockwise because screen y points down. For example, progreso 0.5 gives 150
        // + 0.5 × 240 = 270°, which is straight above the centre.
        val a = Math.toRadians((start + progreso * span).toDouble())
        return Offset(center.x + cos(a).toFloat() * r, center.y + r * sin(a).toFloat())
    }

    val cx = size.width / 2f
    val cy = size.height / 2f
    val gapDeg = 120f
    val spanTotal = 360f - gapDeg          // 240°
    // 90° points down on screen, so the 120° gap is centred at the bottom and the arc runs from
    // 150° to 390° (30°).
    val start = gapDeg / 2f + 90f          // 150°
    val r = grosor.toPx()
    val stroke = r * 0.125f
    // The arc's box is r − stroke wide. For example, grosor 200 px gives stroke 25 and rr 87.5.
    val rr = (r - stroke) / 2f

    // Resplandor radial de fondo
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.13f), color.copy(alpha = 0f)),
            center = Offset(cx, cy), radius = r * 0.66f,
        ),
        radius = r * 0.66f,
        center = Offset(cx, cy),
    )
    // Pista tenue
    drawArc(
        color = color.copy(alpha = RING_TRACK_ALPHA),
        startAngle = start, sweepAngle = spanTotal, useCenter = false,
        topLeft = Offset(cx - rr, cy - rr), size = Size(rr * 2f, rr * 2f),
        style = Stroke(width = stroke * 1.5f, cap = StrokeCap.Round),
    )

    // Arco con degradado verde: el sweepGradient empieza en 0°, así que se gira el
    // lienzo hasta el inicio del arco para que el degradado siga el recorrido.
    withTransform({ rotate(start, Offset(cx, cy)) }) {
        drawArc(
            brush = Brush.sweepGradient(
                0f to Color(0xFFA3E3B8), 0.6666667f to Color(0xFF6ECF87),
                center = Offset(cx, cy),
            ),
            startAngle = 0f, sweepAngle = spanTotal, useCenter = false,
            topLeft = Offset(cx - rr, cy - rr), size = Size(rr * 2f, rr * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }

    // Punta apuntando en el sentido del progreso (debajo del stroke redondeado)
    val tipAngle = (start + progreso * spanTotal).toFloat()
    val tip = punto(start, spanTotal, Offset(cx, cy), progreso, rr + stroke * 0.18f)
    // Rotating by tipAngle + 90 turns the mark's long side to lie along the radius through the
    // tip.
    withTransform({ rotate(tipAngle + 90f, pivot = tip) }) {
        // The 4 dp floor keeps the mark visible on small gauges.
        val tw = maxOf(4.dp.toPx(), stroke * 0.17f)
        val th = stroke * 0.9f
        drawRoundRect(
            color = color,
            topLeft = Offset(tip.x - tw / 2f, tip.y - th / 2f),
            size = Size(tw, th),
            cornerRadius = CornerRadius(tw / 2f),
        )
    }

    // Texto de objetivo por fuera del arco, centrado en el punto del progreso
    val topPt = punto(start, spanTotal, Offset(cx, cy), progreso, rr + stroke * 0.5f + 22.dp.toPx())
    val topText = textMeasurer.measure(
        data.s("objetivoTexto") ?: "",
        TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    )
    drawText(topText, topLeft = Offset(topPt.x - topText.size.width / 2, topPt.y - topText.size.height / 2))

    // Aguja: bola sobre el arco en la posición de progresoAguja
    val pt = punto(start, spanTotal, Offset(cx, cy), progresoAguja, rr)
    val ballR = stroke * 0.31f
    // sombra leve del punto
    drawCircle(color = Color(0x33000000), radius = ballR + 3.5.dp.toPx(),
        center = pt + Offset(0f, 1.dp.toPx()))
    // The white halo is drawn before the coloured ball so that it shows as a ring around it.
    drawCircle(color = Color.White, radius = ballR + 3.5.dp.toPx(), center = pt)
    drawCircle(color = colorStroke, radius = ballR, center = pt)
}

// ── Anillos de actividad ──────────────────────────────────────────────────────

@Composable
fun SaludAnillosActividad(a: JsonObject, abrir: (String) -> Unit) {
    val en = Idioma.en(LocalContext.current)
    val anillos: MutableList<JsonObject> = a.objs("anillos").toMutableList()

    val anilloPasos = a.o("anilloPasos")

    // El anillo de pasos va en segunda posición (o primera si la lista está vacía)
    if (anilloPasos != null) {
        // minOf keeps the index within 0..size, so an empty list gets the ring at position 0
        // instead of throwing.
        anillos.add(minOf(1, anillos.size), anilloPasos)
    }

    var pintado by remember { mutableStateOf(false) }

    // Tras la primera composición se activa para animar los anillos desde 0
    LaunchedEffect(Unit) { pintado = true }

    // The value starts at 0 on first composition and reaches 1 over 700 ms once pintado flips.
    val anim = animateFloatAsState(if (pintado) 1f else 0f, tween(700), label = "anillos")
    val sesionId = a.s("sesionAbiertaId")
    // Keyed on sesionId and abrir, so the click lambda is rebuilt only when either changes.
    val al = remember(sesionId, abrir) {
        {

            // With no open session, the click goes to the general training screen.
            val ruta = if (sesionId == null) "/entrenar" else "/entrenar/sesion/$sesionId"

            abrir(ruta)
        }
    }

    SaludTarjetaHoy(null, al) {
        SaludAnillosActividadContenido(anillos, anim, a, sesionId, en)
    }
}
