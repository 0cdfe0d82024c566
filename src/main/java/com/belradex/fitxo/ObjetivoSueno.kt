/*
 * Renders a sleep-goal screen from a JSON description: a draggable 240-degree dial, minus and plus
 * step buttons, an optional recommended-value card, an optional card comparing an average with the
 * chosen goal, and an optional save button. The selected minutes are state held in
 * ObjetivoSuenoOS. Every input path (dial tap, drag, step button or recommended button) passes the
 * new value through CuentasObjetivoSueno.ajustar with the same min, max and paso before storing
 * it. AroObjetivoSuenoOS only reads the current value and reports candidates back through a
 * callback, while fraccionArco and punto map minutes to fractions, angles and points for the
 * drawing. Saving hands the JSON action and a one-entry field-to-text map to the caller.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject

/**
 * Accent blue shared by the centre number, the bedtime icon, the sparkle stars and the average
 * value text.
 */
private val AZUL_OBJETIVO_SUENO = Color(0xFF1F78F5)

@Composable
fun ObjetivoSuenoOS(d: JsonObject, guardar: (JsonObject, Map<String, String>) -> Unit) {
    // Missing keys fall back to a range of 360 to 600 minutes in steps of 15. Without a stored
    // "valor", the dial starts at the recommended value, which is 480 when "recomendado" or its
    // "valor" is absent.
    val min = d.i("min") ?: 360
    val max = d.i("max") ?: 600
    val paso = d.i("paso") ?: 15
    val recomendado = d.o("recomendado")
    val valorRecomendado = recomendado?.i("valor") ?: 480
    // Both states are keyed on d, so a new JSON object discards local edits and reloads the
    // starting value and the recommended flag.
    var minutos by remember(d) {
        mutableIntStateOf(
            CuentasObjetivoSueno.ajustar(
                d.i("valor") ?: valorRecomendado,
                min,
                max,
                paso
            )
        )
    }
    var usaRecomendado by remember(d) { mutableStateOf(d.b("usaRecomendado")) }
    // Shared by the dial and the step buttons. The candidate is adjusted first, and only a real
    // change is stored. A change also clears the recommended flag, so the recommended button
    // becomes clickable again. For example, at 480 with paso 15, pressing plus passes 495.
    val cambiar: (Int) -> Unit = { nuevos ->
        val valor = CuentasObjetivoSueno.ajustar(nuevos, min, max, paso)
        if (valor != minutos) {
            minutos = valor
            usaRecomendado = false
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(d.s("titulo").orEmpty(), fontSize = 30.sp, color = TonoSalud.tinta, fontWeight = FontWeight.Bold)
            Text(d.s("subtitulo").orEmpty(), fontSize = 16.sp, color = TonoSalud.gris)
        }

        SaludTarjetaLimpia(padding = 18.dp, spacing = 14.dp) {
            AroObjetivoSuenoOS(d = d, actual = minutos, min = min, max = max, paso = paso, onCambio = cambiar)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each tap computes from the current minutes, so repeated taps move one paso at a
                // time.
                BotonPasoOS(Icons.Filled.Remove) { cambiar(minutos - paso) }
                Text(
                    d.s("pasos").orEmpty(),
                    Modifier.weight(1f),
                    color = TonoSalud.gris,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
                BotonPasoOS(Icons.Filled.Add) { cambiar(minutos + paso) }
            }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(12.dp).background(TonoSalud.verde.copy(alpha = 0.7f), CircleShape))
                    Text(d.s("franjaTexto").orEmpty(), color = TonoSalud.verde, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(d.s("mayoresTexto").orEmpty(), color = TonoSalud.gris, fontSize = 15.sp)
            }
        }

        // The recommended card appears only when the JSON has a "recomendado" object. Its note
        // comes from the top-level "nota" and is skipped when empty.
        recomendado?.let { rec ->
            SaludTarjetaLimpia(padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier.size(44.dp).background(TonoSalud.verde.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                        Alignment.Center
                    ) { Icon(Icons.Filled.AutoAwesome, null, Modifier.size(22.dp), tint = TonoSalud.verde) }
                    Text(rec.s("texto").orEmpty(), Modifier.weight(1f), color = TonoSalud.tinta, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2)
                    val enUso = usaRecomendado
                    val textoBoton = if (enUso) rec.s("enUso").orEmpty() else rec.s("boton").orEmpty()
                    Text(
                        textoBoton,
                        Modifier
                            .clip(CircleShape)
                            .background((if (enUso) Color.Gray else TonoSalud.verde).copy(alpha = 0.13f))
                            .clickable(enabled = !enUso) {
                                // Sets minutes directly instead of calling cambiar, because
                                // cambiar would clear usaRecomendado on the same change. While the
                                // flag is true, the pill turns grey and ignores clicks.
                                minutos = CuentasObjetivoSueno.ajustar(valorRecomendado, min, max, paso)
                                usaRecomendado = true
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = if (enUso) TonoSalud.gris else TonoSalud.verde,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                d.s("nota")?.takeIf { it.isNotEmpty() }?.let { Text(it, color = TonoSalud.gris, fontSize = 13.sp) }
            }
        }

        // Recomputed on every recomposition, so the difference text follows the dial as minutes
        // change. A missing average counts as 0.
        d.o("media")?.let { media ->
            val diferencia = CuentasObjetivoSueno.diferencia(
                media.i("valor") ?: 0,
                minutos,
                media.o("diferencia")
            )
            SaludTarjetaLimpia(padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(44.dp), Alignment.Center) {
                        Icon(Icons.Filled.Bed, null, Modifier.size(26.dp), tint = Color(0xFF30B0C7))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(media.s("rotulo").orEmpty(), color = TonoSalud.tinta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                        Text(diferencia, color = TonoSalud.gris, fontSize = 14.sp, maxLines = 2)
                    }
                    Text(media.s("texto").orEmpty(), color = AZUL_OBJETIVO_SUENO, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }

        // Clicking does nothing unless the button object carries an "accion". The value is stored
        // under "campo", or "sleep_h" when that key is absent, as the text
        // CuentasObjetivoSueno.campo builds from the minutes and the recommended flag.
        d.o("guardar")?.let { boton ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(56.dp)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .clickable {
                        boton.o("accion")?.let { accion ->
                            val campo = boton.s("campo") ?: "sleep_h"
                            guardar(accion, mapOf(campo to CuentasObjetivoSueno.campo(minutos, usaRecomendado)))
                        }
                    },
                Alignment.Center
            ) {
                Text(boton.s("texto").orEmpty(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Round white 48 dp step button with a soft shadow and a hairline border around the given icon.
 */
@Composable
private fun BotonPasoOS(vector: ImageVector, onClick: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .shadow(elevation = 3.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, Color(0x1A000000), CircleShape)
            .clickable(onClick = onClick),
        Alignment.Center
    ) { Icon(vector, null, Modifier.size(22.dp), tint = TonoSalud.tinta) }
}

/**
 * Draws the dial and turns taps and drags into candidate minutes. The green band marks "franja",
 * 420 to 540 by default, and ticks split the range into paso-sized divisions.
 */
@Composable
private fun AroObjetivoSuenoOS(d: JsonObject, actual: Int, min: Int, max: Int, paso: Int, onCambio: (Int) -> Unit) {
    val medidor = rememberTextMeasurer()
    val inviable = LocalHapticFeedback.current
    val franja = d.o("franja")
    val desdeFranja = franja?.i("desde") ?: 420
    val hastaFranja = franja?.i("hasta") ?: 540
    val verde = TonoSalud.verde
    val colorGuia = Color(0xFFE0E3EB)
    val icono = rememberVectorPainter(Icons.Filled.Bedtime)
    // The pointerInput blocks are keyed on Unit and never restart. They therefore read the value,
    // the callback and the mapping lambda through these updated states, which lets them see the
    // latest minutes, min, max and paso.
    val actualEstado = rememberUpdatedState(actual)
    val cambiarEstado = rememberUpdatedState(onCambio)
    // Maps a touch point to minutes: the offset from the dial centre becomes a fraction along the
    // arc, then a stepped value. The callback and the haptic tick fire only when that value
    // differs from the shown one, so dragging within one step stays silent.
    val irA = rememberUpdatedState { pos: Offset, ancho: Float, escala: Float ->
        val (centro, _) = CuentasObjetivoSueno.geometria(ancho, escala)
        val fraccion = CuentasObjetivoSueno.fraccion((pos.x - centro.x).toDouble(), (pos.y - centro.y).toDouble())
        val valor = CuentasObjetivoSueno.minutos(fraccion, min, max, paso)
        if (valor != actualEstado.value) {
            cambiarEstado.value(valor)
            inviable.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    Box(Modifier.fillMaxWidth().height(250.dp), Alignment.TopCenter) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(250.dp)
                .pointerInput(Unit) { detectTapGestures { irA.value(it, size.width.toFloat(), density) } }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { irA.value(it, size.width.toFloat(), density) },
                        onDrag = { cambio, _ -> irA.value(cambio.position, size.width.toFloat(), density) }
                    )
                }
        ) {
            // The stroke is centred on radio, so the 34 dp ring extends half its width inside the
            // radius and half outside.
            val grosor = 34.dp.toPx()
            val (centro, radio) = CuentasObjetivoSueno.geometria(size.width, density)
            val origen = Offset(centro.x - radio, centro.y - radio)
            val caja = Size(radio * 2f, radio * 2f)
            val fraccionDesde = fraccionArco(min, max, desdeFranja)
            val fraccionHasta = fraccionArco(min, max, hastaFranja)

            // Grey guide arc from 150 to 390 degrees, running clockwise on screen because y grows
            // downward. Fraction 0 sits lower left, 0.5 straight up and 1 lower right.
            drawArc(colorGuia, 150f, 240f, false, origen, caja, style = Stroke(grosor, cap = StrokeCap.Round))
            // Butt caps make the band's ends line up with its boundary ticks. With the defaults,
            // 420 and 540 in 360..600 give fractions 0.25 and 0.75, so the band starts at 210
            // degrees and sweeps 120.
            drawArc(verde.copy(alpha = 0.42f), (fraccionDesde * 240.0).toFloat() + 150f, ((fraccionHasta - fraccionDesde) * 240.0).toFloat(), false, origen, caja, style = Stroke(grosor, cap = StrokeCap.Butt))

            // Number of paso intervals, at least 1, with the divisor kept at 1 or more. Only
            // interior ticks are drawn, so 360..600 in steps of 15 gives 16 divisions and 15 white
            // ticks.
            val divisiones = maxOf(1, (max - min) / maxOf(1, paso))
            for (i in 1 until divisiones) {
                val fraccion = i.toDouble() / divisiones
                val medio = grosor * 0.16f
                drawLine(Color.White.copy(alpha = 0.9f), punto(centro, fraccion, radio - medio), punto(centro, fraccion, radio + medio), 2.dp.toPx(), cap = StrokeCap.Round)
            }
            // The band's boundary ticks reach 45% of the stroke width on each side of the centre
            // line, against 16% for step ticks.
            for (fraccion in listOf(fraccionDesde, fraccionHasta)) {
                val medio = grosor * 0.45f
                drawLine(verde, punto(centro, fraccion, radio - medio), punto(centro, fraccion, radio + medio), 3.5f.dp.toPx(), cap = StrokeCap.Round)
            }

            val estiloHora = TextStyle(color = TonoSalud.tinta.copy(alpha = 0.85f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Places a label every 60 minutes from min, 22 dp outside the ring. The hour uses
            // integer division, so 360..600 gives labels 6 h through 10 h.
            for (valor in min..max step 60) {
                val posicion = punto(centro, fraccionArco(min, max, valor), radio + grosor / 2f + 22.dp.toPx())
                val medida = medidor.measure("${valor / 60} h", estiloHora)
                drawText(medida, topLeft = Offset(posicion.x - medida.size.width / 2, posicion.y - medida.size.height / 2))
            }

            val texto = CuentasObjetivoSueno.cifra(actual)
            val numero = medidor.measure(texto, TextStyle(color = AZUL_OBJETIVO_SUENO, fontSize = 60.sp, fontWeight = FontWeight.Bold))
            // The number is centred 6 dp below the dial centre, and the icon above and the label
            // below are positioned from its top and height.
            val topNumero = centro.y - numero.size.height / 2 + 6.dp.toPx()
            drawText(numero, topLeft = Offset(centro.x - numero.size.width / 2, topNumero))

            val tamanoIcono = 30.dp.toPx()
            val izquierda = centro.x - tamanoIcono / 2f
            val arriba = topNumero - tamanoIcono + 2.dp.toPx()
            // The painter draws at the origin, so the canvas is shifted to the icon's top-left
            // corner. The finally block shifts it back even if drawing throws, so later drawing is
            // not offset.
            drawContext.transform.translate(izquierda, arriba)
            try {
                with(icono) { draw(Size(tamanoIcono, tamanoIcono), colorFilter = ColorFilter.tint(AZUL_OBJETIVO_SUENO)) }
            } finally {
                drawContext.transform.translate(-izquierda, -arriba)
            }
            // Two sparkles placed relative to the icon box, right of its centre near the top.
            estrella(centro.x + tamanoIcono * 0.36f, arriba + tamanoIcono * 0.14f, 5.dp.toPx())
            estrella(centro.x + tamanoIcono * 0.58f, arriba + tamanoIcono * 0.4f, 3.dp.toPx())

            val rotulo = d.s("rotulo").orEmpty()
            val rotuloMedido = medidor.measure(rotulo, TextStyle(color = TonoSalud.pizarra, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp))
            drawText(rotuloMedido, topLeft = Offset(centro.x - rotuloMedido.size.width / 2, centro.y + numero.size.height / 2 + 6.dp.toPx()))

            // Handle at the current value on the ring's centre line. A translucent black circle,
            // 1.5 px lower and slightly larger than the handle, serves as its shadow.
            val mango = punto(centro, fraccionArco(min, max, actual), radio)
            val desplazado = mango + Offset(0f, 1.5f)
            drawCircle(color = Color(0x2E000000), radius = grosor * 0.5f, center = desplazado)
            val tamanoMango = grosor * 0.475f
            drawCircle(Color.White, tamanoMango, mango)
            drawCircle(verde, tamanoMango, mango, style = Stroke(3.dp.toPx()))
        }
    }
}

/**
 * Position of a value within min..max as a fraction from 0 to 1. Clamping keeps out-of-range
 * values at the arc's ends; for example, 420 in 360..600 gives 0.25.
 */
private fun fraccionArco(min: Int, max: Int, valor: Int): Double {
    return ((valor - min).toDouble() / (max - min)).coerceIn(0.0, 1.0)
}

// The dial spans 240 degrees starting at 150 degrees.
private fun punto(centro: Offset, fraccion: Double, radio: Float): Offset {
    // Angle in screen coordinates. At fraction 0.25 it is 210 degrees, which lies up and to the
    // left of the centre because sine is negative there.
    val angulo = Math.toRadians(150.0 + fraccion * 240.0)
    return Offset(centro.x + cos(angulo).toFloat() * radio, centro.y + radio * sin(angulo).toFloat())
}

/**
 * Four-point sparkle with tips at tamano above, right of, below and left of (x, y). Quadratic
 * curves join the tips, with control points 28% of tamano out on the diagonals, which pinches the
 * sides inward.
 */
private fun DrawScope.estrella(x: Float, y: Float, tamano: Float) {
    val hueco = tamano * 0.28f
    val camino = Path()
    camino.moveTo(x, y - tamano)
    camino.quadraticTo(x + hueco, y - hueco, x + tamano, y)
    camino.quadraticTo(x + hueco, y + hueco, x, y + tamano)
    camino.quadraticTo(x - hueco, y + hueco, x - tamano, y)
    camino.quadraticTo(x - hueco, y - hueco, x, y - tamano)
    camino.close()
    drawPath(camino, AZUL_OBJETIVO_SUENO)
}
