package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

// Aro de sueño: caja con borde y un lienzo con el arco, la marca del objetivo y los textos.
@Composable
fun SaludAroSueno(
    valor: String,
    unidad: String,
    /** Fracción del aro que se rellena (0–1). `null` = sin datos: solo aro gris. */
    progreso: Double?,
    diametro: Dp = 184.dp,
    altoBarra: Dp = 212.dp,
    /** Paleta del progreso. */
    tono: TonosAro = TonosAro.Sueno,
    /** Fracción 0–1 de la marca del objetivo. `null` = sin objetivo definido. */
    marca: Double? = null,
    /** Nota junto a la marca (p. ej. «Meta · 7h 30m»). `null` = sin etiqueta. */
    etiqueta: String? = null,
    /** Objetivo cumplido: cambia la paleta del aro y el color de la marca y de su nota. */
    esCumplido: Boolean = false,
) {
    val medidor = rememberTextMeasurer()
    val forma = RoundedCornerShape(22.dp)
    // Cumplido sustituye la paleta del tono por la de objetivo cumplido.
    val aroAmbar = if (esCumplido) TonosAro.Cumplido else tono
    // Tolerante a basura: un valor no finito cuenta como 0 y se limita al mínimo visible.
    val progresoSeguro = progreso?.let { (if (it.isFinite()) it else 0.0).coerceIn(0.02, 1.0) }
    val unidadLimpia = unidad.trS()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(altoBarra)
            .clip(forma)
            .background(Color.White)
            .border(1.dp, Color(0x0F000000), forma),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(diametro)) {
            val grosor = size.minDimension * 0.133f
            val radio = (size.minDimension - grosor) / 2f
            val centro = Offset(size.width / 2f, size.height / 2f)
            // Gap of 360 − 312 = 48° split evenly. Canvas angles run clockwise from 3 o'clock, so
            // starting at 90 + 24 = 114° centres the gap at the bottom.
            val semiAngulo = (360f - 312f) / 2f
            val inicio = 90f + semiAngulo

            fun oferta() = drawArc(
                color = Color(0xFFE6E5EB),
                startAngle = inicio,
                sweepAngle = 312f,
                useCenter = false,
                topLeft = Offset(centro.x - radio, centro.y - radio),
                size = Size(radio * 2f, radio * 2f),
                style = Stroke(width = grosor, cap = StrokeCap.Round),
            )

            // The grey track is drawn first so the progress, the mark and the handle cover it.
            oferta()

            // Progreso en gradiente; el giro hace que el gradiente empiece donde empieza el aro.
            progresoSeguro?.let { fraccion ->
                val paradas = aroAmbar.hecho.mapIndexed { i, color ->
                    (i.toFloat() / (aroAmbar.hecho.size - 1)) * (312f * fraccion.toFloat() / 360f) to color
                } + (1f to aroAmbar.hecho.first())
                // Sweep gradients always start at 0°. Rotating by inicio makes colour stop 0 line
                // up with the arc's start.
                rotate(inicio, centro) {
                    drawArc(
                        brush = Brush.sweepGradient(colorStops = *paradas.toTypedArray(), center = centro),
                        startAngle = 0f,
                        sweepAngle = (312f * fraccion).toFloat(),
                        useCenter = false,
                        topLeft = Offset(centro.x - radio, centro.y - radio),
                        size = Size(radio * 2f, radio * 2f),
                        style = Stroke(width = grosor, cap = StrokeCap.Round),
                    )
                }
            }

            // Marca del objetivo, por encima del gris y del progreso.
            if (marca != null) {
                // The goal is clamped separately from progress, so 0 sits exactly at the arc start
                // with no 0.02 minimum.
                val grados = inicio + marca.coerceIn(0.0, 1.0).toFloat() * 312f
                val rad = Math.toRadians(grados.toDouble())
                val cianoacrilato = if (esCumplido) Color(0xFF2E9E4F) else Color(0xFF34A853)
                // Barrita que cruza el aro en dirección radial.
                val anchoMarca = maxOf(3.dp.toPx(), grosor * 0.2f)
                val largoMarca = grosor * 0.95f
                // Rotating by grados + 90 about the ring point turns the rectangle's long,
                // vertical side onto the radius. The mark then crosses the stroke at the goal
                // angle.
                rotate(
                    grados + 90f,
                    Offset(
                        centro.x + radio * cos(rad).toFloat(),
                        centro.y + radio * sin(rad).toFloat(),
                    ),
                ) {
                    // Same point as the pivot, so the mark stays centred on the ring's centre
                    // line.
                    val pos = Offset(
                        centro.x + radio * cos(rad).toFloat(),
                        centro.y + radio * sin(rad).toFloat(),
                    )
                    drawRoundRect(
                        color = cianoacrilato,
                        topLeft = Offset(pos.x - anchoMarca / 2f, pos.y - largoMarca / 2f),
                        size = Size(anchoMarca, largoMarca),
                        cornerRadius = CornerRadius(anchoMarca / 2f),
                    )
                }
                // Etiqueta de la meta junto a la marca — el objetivo explicado en una línea.
                etiqueta?.let { nota ->
                    val distancia = radio + grosor * 0.50f + 11.dp.toPx()
                    // Placed 11dp beyond the outer edge of the stroke along the goal angle, with
                    // the text block centred on that point.
                    val bloque = medidor.measure(
                        text = nota,
                        style = TextStyle(
                            color = Color(0xFF2E9E4F),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    drawText(
                        bloque,
                        topLeft = Offset(
                            centro.x + distancia * cos(rad).toFloat() - bloque.size.width / 2,
                            centro.y + distancia * sin(rad).toFloat() - bloque.size.height / 2,
                        ),
                    )
                }
            } else {
                // Sin objetivo definido: mantenemos la señal de «configuración pendiente».
                val anchoMarca = maxOf(2.5.dp.toPx(), grosor * 0.16f)
                // With no goal, a shorter, thinner grey tick sits at 12 o'clock (centro.y −
                // radio).
                val largoMarca = grosor * 0.57f
                val esquina = CornerRadius(anchoMarca / 2f, anchoMarca / 2f)
                drawRoundRect(
                    color = Color(0xFFACB1D2),
                    topLeft = Offset(centro.x - anchoMarca / 2f, centro.y - radio - largoMarca / 2f),
                    size = Size(anchoMarca, largoMarca),
                    cornerRadius = esquina,
                )
            }

            // Tirador: sombra suave + disco blanco donde termina el arco de progreso.
            progresoSeguro?.let { fraccion ->
                val ang = Math.toRadians(inicio + 312f * fraccion)
                val tirador = Offset(
                    centro.x + radio * cos(ang).toFloat(),
                    centro.y + radio * sin(ang).toFloat(),
                )
                // The shadow is slightly larger and 0.5dp lower than the white disc drawn next, so
                // it only shows as a lower rim.
                drawCircle(Color(0x2E000000), radius = grosor * 0.33f, center = tirador + Offset(0f, 0.5.dp.toPx()))
                drawCircle(Color.White, radius = grosor * 0.325f, center = tirador)
            }

            // Inner width: diameter minus the stroke on both sides.
            val anchoCaja = size.minDimension - grosor * 2f
            // Dividing by density and fontScale cancels sp scaling, so the number is always 25% of
            // the diameter in pixels. For example, 184dp at density 2 gives 368px, so 92px becomes
            // 46sp, which renders as 92px again.
            val estilogrande = TextStyle(
                color = if (progresoSeguro == null) Color(0xFF747881).copy(alpha = 0.55f) else aroAmbar.cifra,
                fontSize = (size.minDimension * 0.250f / density / fontScale).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5).sp,
            )
            val numero = medidor.measure(valor, estilogrande)
            drawText(
                numero,
                topLeft = Offset(
                    centro.x - numero.size.width / 2,
                    centro.y - size.minDimension * 0.026f - numero.size.height / 2,
                ),
            )
            // An empty unit draws no second line.
            if (unidadLimpia.isNotEmpty()) {
                val etiqueta = medidor.measure(
                    text = unidadLimpia.uppercase(),
                    style = TextStyle(
                        color = Color(0xFF747881),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                    ),
                    maxLines = 1,
                    constraints = Constraints(maxWidth = (anchoCaja * 0.86f).toInt()),
                )
                // Single line, capped at 86% of the inner width, so a long unit cannot overlap the
                // stroke.
                drawText(
                    etiqueta,
                    topLeft = Offset(
                        centro.x - etiqueta.size.width / 2,
                        centro.y + size.minDimension * 0.145f - etiqueta.size.height / 2,
                    ),
                )
            }
        }
    }
}
