package com.belradex.fitxo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Iconos vectoriales propios sobre una rejilla de 24×24, pintados en negro (se tiñen al usarse).
object IconosPropios {

    // Pulmones: dos lóbulos y una tráquea que baja entre ellos.
    private fun PathBuilder.mitadPulmon(dx: Float) {
        // dx = +1 mitad izquierda del icono, -1 mitad derecha (espejada respecto al centro x = 12)
        fun x(v: Float) = if (dx > 0) v else 24f - v
        // Only the sign of dx matters. For the right half every x becomes 24 - x, so 10.4 maps to
        // 13.6.
        moveTo(x(10.4f), 9.0f)
        curveTo(x(10.4f), 7.2f, x(8.9f), 5.8f, x(7.3f), 6.8f)
        curveTo(x(4.1f), 8.8f, x(1.9f), 14.2f, x(2.1f), 18.7f)
        curveTo(x(2.2f), 20.7f, x(3.8f), 21.7f, x(5.8f), 21.2f)
        lineTo(x(8.9f), 20.4f)
        curveTo(x(9.9f), 20.1f, x(10.4f), 19.3f, x(10.4f), 18.3f)
        // Closing draws the straight inner edge from (10.4, 18.3) back up to (10.4, 9.0), so the
        // lobes stay clear of the trachea at 11.2..12.8.
        close()
    }

    /**
     * Built once, on first access, and reused afterwards.
     */
    val pulmones: ImageVector by lazy {
        ImageVector.Builder(
            name = "pulmones",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Lóbulos
            path(fill = SolidColor(Color.Black)) {
                mitadPulmon(dx = 1f)               // izquierdo del icono
                mitadPulmon(dx = -1f)              // derecho del icono
                // Tráquea entre los lóbulos
                moveTo(11.2f, 2.8f); quadTo(11.2f, 2.1f, 12.0f, 2.1f)
                quadTo(12.8f, 2.1f, 12.8f, 2.8f)
                lineTo(12.8f, 11.2f); lineTo(11.2f, 11.2f)
                close()
            }
            // Bronquios
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // The round caps reach 0.75 past each end with a 1.5 stroke, so ends at x 10.6 and
                // 13.4 touch the lobe edges at 10.4 and 13.6. Both start at y 10.4, inside the
                // trachea, which ends at 11.2.
                moveTo(12.0f, 10.4f); lineTo(10.6f, 12.4f)
                moveTo(12.0f, 10.4f); lineTo(13.4f, 12.4f)
            }
        }.build()
    }

    // Prismáticos: dos lentes unidos por un puente rectangular.
    private fun PathBuilder.prismaticosLado(dx: Float) {
        moveTo(1.6f + dx, 4f)
        lineTo(5.4f + dx, 4f)
        quadTo(6.4f + dx, 4f, 6.6f + dx, 5f)       // esquina superior-derecha suavizada
        lineTo(8.6f + dx, 13.4f)
        // The chord from (8.6 + dx, 13.4) to (dx, 15.5) is about 8.85 long, under the 9.2
        // diameter, so the arc exists. The large-arc flag picks the round bottom.
        arcTo(4.6f, 4.6f, 0f, true, true, 0f + dx, 15.5f)  // arco inferior del lente
        lineTo(0.6f + dx, 5f)                       // esquina superior-izquierda suavizada
        quadTo(0.7f + dx, 4f, 1.6f + dx, 4f)
        close()
    }

    val prismaticos: ImageVector by lazy {
        ImageVector.Builder(
            name = "prismaticos",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(fill = SolidColor(Color.Black)) {
                prismaticosLado(dx = 1.6f)      // lente izquierdo
                // Lente derecho
                moveTo(22.4f, 15.5f)
                arcTo(4.6f, 4.6f, 0f, true, true, 13.8f, 13.4f)
                lineTo(15.8f, 5f)
                quadTo(16f, 4f, 17f, 4f)
                lineTo(20.8f, 4f)
                quadTo(21.7f, 4f, 21.8f, 5f)
                lineTo(22.4f, 15.5f)
                close()
                // Puente rectangular entre lentes
                moveTo(10f, 9f); lineTo(14f, 9f); lineTo(14f, 13f); lineTo(10f, 13f)
                close()
            }
        }.build()
    }

    // Tubos de ensayo: dos tubos, cada uno con su labio y un cuerpo de fondo redondeado.
    private fun PathBuilder.tuboMitad(x: Float) {
        // x = borde izquierdo del labio del tubo.
        // Labio del tubo.
        moveTo(x, 2.6f); lineTo(7f + x, 2.6f)
        // The body is inset by 1 on each side of the 7-wide lip and starts 0.8 below it, leaving a
        // visible gap.
        lineTo(7f + x, 4.6f); lineTo(x, 4.6f); close()
        // Cuerpo y fondo redondeado (un único path continuo).
        moveTo(1f + x, 5.4f); lineTo(6f + x, 5.4f)
        lineTo(6f + x, 18.4f)
        // Both curves meet at x + 3.5, the middle of the 5-wide body, closing the bottom at y
        // 21.4.
        curveTo(6f + x, 20.1f, x + 4.9f, 21.4f, x + 3.5f, 21.4f)
        curveTo(x + 2.1f, 21.4f, 1f + x, 20.1f, 1f + x, 18.4f)
        close()
    }

    val tubos: ImageVector by lazy {
        ImageVector.Builder(
            name = "tubos",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Tubes span 3.6..10.6 and 13.4..20.4, symmetric about x = 12.
            path(fill = SolidColor(Color.Black)) {
                // Tubo izquierdo.
                tuboMitad(x = 3.6f)
                // Tubo derecho.
                tuboMitad(x = 13.4f)
            }
        }.build()
    }

    // Mancuerna: dos discos por lado y la barra central.
    private fun PathBuilder.mancuernaDisco(
        left: Float, top: Float, width: Float, height: Float,
    ) {
        // Rectángulo con esquinas redondeadas de radio 1.
        val right = width + left
        // The corner radius is fixed at 1, so width and height must be at least 2 or the corner
        // curves cross. The smallest used is 3.0.
        val bottom = height + top
        moveTo(left + 1f, top)
        lineTo(right - 1f, top)
        quadTo(right, top, right, top + 1f)
        lineTo(right, bottom - 1f)
        quadTo(right, bottom, right - 1f, bottom)
        lineTo(left + 1f, bottom)
        quadTo(left, bottom, left, bottom - 1f)
        lineTo(left, top + 1f)
        quadTo(left, top, left + 1f, top)
        close()
    }

    val mancuerna: ImageVector by lazy {
        ImageVector.Builder(
            name = "mancuerna",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(fill = SolidColor(Color.Black)) {
                // Discos de la izquierda (exterior e interior)
                mancuernaDisco(left = 0.5f, top = 8.5f, width = 3.0f, height = 7.0f)
                // Discs span 0.5..3.5, 4.2..7.8, 16.2..19.8 and 20.5..23.5, symmetric about x =
                // 12.
                mancuernaDisco(left = 4.2f, top = 5.0f, width = 3.6f, height = 14.0f)
                // Discos de la derecha (interior y exterior)
                mancuernaDisco(left = 16.2f, top = 5.0f, width = 3.6f, height = 14.0f)
                mancuernaDisco(left = 20.5f, top = 8.5f, width = 3.0f, height = 7.0f)
                // Barra central
                moveTo(7.8f, 10.6f); lineTo(16.2f, 10.6f)
                // The bar runs exactly between the inner discs' edges, 7.8 and 16.2, and is
                // centred on y = 12.
                lineTo(16.2f, 13.4f); lineTo(7.8f, 13.4f)
                close()
            }
        }.build()
    }

    // Rejilla: cuatro cuadros de esquinas redondeadas en 2 × 2.
    private fun PathBuilder.rejillaCuadro(x0: Float, y0: Float) {
        // x0, y0 = esquina superior izquierda del cuadro; lado cs y radio de esquina rc.
        val cs = 8.6f
        // rc must stay at most cs / 2, which is 4.3 here.
        val rc = 2.2f
        moveTo(x0 + rc, y0)
        lineTo(x0 + cs - rc, y0)
        quadTo(x0 + cs, y0, x0 + cs, y0 + rc)
        lineTo(x0 + cs, cs + y0 - rc)
        quadTo(x0 + cs, cs + y0, x0 + cs - rc, cs + y0)
        lineTo(x0 + rc, cs + y0)
        quadTo(x0, cs + y0, x0, cs + y0 - rc)
        lineTo(x0, y0 + rc)
        quadTo(x0, y0, x0 + rc, y0)
        close()
    }

    val rejilla: ImageVector by lazy {
        ImageVector.Builder(
            name = "rejilla",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Squares span 2.6..11.2 and 12.8..21.4, leaving 1.6 between them and 2.6 at each
            // border.
            path(fill = SolidColor(Color.Black)) {
                // ARRIBA izquierda.
                rejillaCuadro(x0 = 2.6f, y0 = 2.6f)
                // ARRIBA derecha.
                rejillaCuadro(x0 = 12.8f, y0 = 2.6f)
                // ABAJO izquierda.
                rejillaCuadro(x0 = 2.6f, y0 = 12.8f)
                // ABAJO derecha.
                rejillaCuadro(x0 = 12.8f, y0 = 12.8f)
            }
        }.build()
    }

    // Electrocardiograma: línea de base con un latido en medio, a trazo redondeado.
    val ecg: ImageVector by lazy {
        ImageVector.Builder(
            name = "ecg",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // This is an open polyline with no close, so both ends get round caps. With half
                // the 2.2 stroke it stays within x 0.4..23.6 and reaches y 2.4 at the peak.
                moveTo(1.5f, 12f)      // arranque, plano
                lineTo(6.0f, 12f)      // línea de base
                lineTo(8.5f, 6.5f)     // primera subida
                lineTo(12.0f, 18.5f)   // bajada profunda
                lineTo(15.0f, 3.5f)    // pico
                lineTo(17.2f, 12f)     // vuelta a la base
                lineTo(22.5f, 12f)     // plano hasta el borde derecho
            }
        }.build()
    }

    // Pesas: figura con cabeza, tronco, brazos y piernas sosteniendo una barra con un disco a
    // cada lado. Los brazos y las piernas van a trazo; el resto, relleno.
    private fun PathBuilder.pesasDisco(dx: Float) {
        moveTo(0.7f + dx, 6.9f)
        lineTo(1.5f + dx, 6.9f)
        quadTo(2.2f + dx, 6.9f, 2.2f + dx, 7.6f)
        lineTo(2.2f + dx, 13.2f)
        quadTo(2.2f + dx, 13.9f, 1.5f + dx, 13.9f)
        lineTo(0.7f + dx, 13.9f)
        quadTo(dx, 13.9f, dx, 13.2f)
        lineTo(dx, 7.6f)
        quadTo(dx, 6.9f, 0.7f + dx, 6.9f)
        close()
    }

    val pesas: ImageVector by lazy {
        ImageVector.Builder(
            name = "pesas",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(fill = SolidColor(Color.Black)) {
                // Cabeza
                moveTo(14.3f, 3.6f)
                // Two large arcs between points 4.6 apart, equal to the diameter, make a full
                // circle of radius 2.3 centred at (12, 3.6).
                arcTo(2.3f, 2.3f, 0f, true, true, 9.7f, 3.6f)
                arcTo(2.3f, 2.3f, 0f, true, true, 14.3f, 3.6f)
                close()

                // Tronco
                moveTo(9.4f, 8.6f)
                quadTo(9.4f, 7.4f, 10.6f, 7.4f)
                lineTo(13.4f, 7.4f)
                quadTo(14.6f, 7.4f, 14.6f, 8.6f)
                lineTo(14.2f, 15.2f)
                lineTo(9.8f, 15.2f)
                close()

                // Barra
                moveTo(2.6f, 9.7f)
                lineTo(21.4f, 9.7f)
                lineTo(21.4f, 11.1f)
                lineTo(2.6f, 11.1f)
                close()

                // Discos
                pesasDisco(dx = 0.6f)
                // Discs land at 0.6..2.8 and 21.2..23.4. Each overlaps the bar ends by 0.2 and
                // covers the bar's height of 9.7..11.1.
                pesasDisco(dx = 21.2f)
            }

            // Brazos
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // Arms start inside the trunk so the joint is hidden, and the hands end at y 10.4,
                // on the bar.
                moveTo(10f, 8.6f)
                lineTo(7.4f, 12.6f)
                lineTo(6.6f, 10.4f)
                moveTo(14f, 8.6f)
                lineTo(16.6f, 12.6f)
                lineTo(17.4f, 10.4f)
            }
            // Piernas
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // Legs start at y 14.6, above the trunk bottom at 15.2. The 1.25 cap radius keeps
                // the feet inside the 24 height.
                moveTo(10.6f, 14.6f)
                lineTo(8.2f, 22.2f)
                moveTo(13.4f, 14.6f)
                lineTo(15.8f, 22.2f)
            }
        }.build()
    }

    // Progreso: ejes y una línea ascendente rematada con una flecha.
    val progreso: ImageVector by lazy {
        ImageVector.Builder(
            name = "progreso",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ) {
                // Ejes
                moveTo(2.5f, 2.5f)
                // The axes share one subpath, so the corner gets a round join instead of two caps.
                lineTo(2.5f, 21.5f)
                lineTo(21.5f, 21.5f)
                // Línea ascendente
                moveTo(6f, 17f)
                lineTo(10.5f, 11.5f)
                lineTo(14f, 14.5f)
                lineTo(20.5f, 6.5f)
            }

            // Flecha rellena en la cima.
            path(fill = SolidColor(Color.Black)) {
                // The triangle's centroid is about (20.4, 6.3), next to the line end at (20.5,
                // 6.5), so the arrow covers that stroke cap.
                moveTo(21.6f, 4.3f)
                lineTo(21.7f, 8.8f)
                lineTo(17.9f, 5.7f)
                close()
            }
        }.build()
    }

}
