package com.belradex.fitxo

import androidx.compose.ui.geometry.Offset
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Lógica del objetivo de sueño: anclas del arco, mapeo gesto→minutos con el paso elegido y los
 * formateos del texto central/footer. Pura, sin UI (salvo la geometría que devuelve offsets en
 * px). El paso MANDA: todo resultado es múltiplo suyo, dentro de los límites.
 */
object CuentasObjetivoSueno {
    /** Arco en `atan2(y,x)`: empieza en 150° y recorre 240° hasta 30° — herradura abierta por
     *  abajo. */
    const val INICIO = 150.0
    const val ARCO = 240.0

    /** El múltiplo del PASO más cercano, dentro de límites. El paso se fuerza a ≥ 1 porque se
     *  usa como divisor. */
    fun ajustar(v: Int, min: Int, max: Int, paso: Int): Int {
        val s = paso.coerceAtLeast(1)
        // Rounding happens before the clamp. For example, 487 with step 15 gives 32.47 → 32 × 15 =
        // 480. coerceIn throws if min > max.
        return ((v.toDouble() / s).roundToInt() * s).coerceIn(min, max)
    }

    /** Fracción del gesto por las coordenadas relativas al centro, proyectada a la herradura:
     *  pasarse poco del final cuenta como el tope (1.0); el resto del hueco, como el inicio. */
    fun fraccion(dx: Double, dy: Double): Double {
        val ang = Math.toDegrees(atan2(dy, dx))
        val rel = (if (ang < 0) ang + 360.0 else ang) - INICIO
        // The double modulo folds negative remainders into 0..360. An angle of 150° gives 0.0, and
        // 30° gives 240 → 1.0.
        val r = ((rel % 360.0) + 360.0) % 360.0
        return when {
            r <= ARCO -> r / ARCO
            // The first 60° of the 120° gap snap to the end (1.0), e.g. 60° gives r = 270. The
            // last 60° snap to the start.
            r - ARCO < 60.0 -> 1.0
            else -> 0.0
        }
    }

    /** Geometría de la herradura: centro y radio (entre 40 dp y 105 dp) en px. */
    fun geometria(ancho: Float, dpx: Float): Pair<Offset, Float> {
        val centro = Offset(ancho / 2, 30 * dpx)
        val hueco = 17 * dpx
        // For example, 400 px wide at 2 px/dp gives min(80, 210) = 80 px, then a centre y of 60 +
        // 80 + 34 = 174.
        val radio = minOf(ancho / 2 - 60 * dpx, 105 * dpx).coerceAtLeast(40 * dpx)
        return Pair(Offset(ancho / 2, centro.y + radio + hueco), radio)
    }

    /** Minutos desde la fracción, con el paso elegido. */
    fun minutos(f: Double, min: Int, max: Int, paso: Int): Int =
        ajustar((min + f * (max - min)).roundToInt(), min, max, paso)

    /** "8 h", "8 h 15": la cifra del arco. */
    fun cifra(m: Int): String {
        val h = m / 60
        val r = m % 60
        // Minutes are zero-padded, so 485 gives "8 h 05".
        return if (r == 0) "$h h" else "$h h ${r.toString().padStart(2, '0')}"
    }

    /** "30 min" / "2 h" / "1 h 30 min": la duración del footer. */
    fun duracion(m: Int): String {
        // The sign is dropped here because the "menos"/"mas" template carries the direction.
        val mm = abs(m)
        val h = mm / 60
        val r = mm % 60
        return when {
            h == 0 -> "$r min"
            r == 0 -> "$h h"
            else -> "$h h $r min"
        }
    }

    /** Texto de la diferencia entre la media y el objetivo con las plantillas "igual", "menos"
     *  y "mas"; "{x}" se sustituye literalmente por la duración. */
    fun diferencia(media: Int, objetivo: Int, plantillas: JsonObject?): String {
        val d = media - objetivo
        if (d == 0) return plantillas?.s("igual") ?: ""
        val plantilla = if (d < 0) plantillas?.s("menos") else plantillas?.s("mas")
        // With no template, the bare duration is returned. An equal value with no "igual" template
        // gives "".
        return (plantilla ?: "{x}").replace("{x}", duracion(d))
    }

    /** Horas con dos decimales para el campo de configuración; vacío si se usa el
     *  recomendado. */
    fun campo(valor: Int, usaRecomendado: Boolean): String =
        if (usaRecomendado) "" else "%.2f".format(Locale.ROOT, valor / 60.0)
}
