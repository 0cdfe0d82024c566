package com.belradex.fitxo

import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt

/** Rangos y marcas de las ruedas de medidas: altura en cm enteros y peso en medios de kg
 *  (un giro = 0,5 kg). Solo datos y matemática pura: testeable a pelo. Este objeto no sabe
 *  nada de Compose. */
internal object RuedaMedidas {
    val cm = (120..230).toList() // altura realista
    const val MARCA_CM = 180
    // Peso en medios de kg (0,5 kg por giro).
    val mediosKg = (60..500).toList()
    const val MARCA_KG = 75
    // Imperial: libras (cada lb son 0,45359 kg) y pies+pulgadas.
    val lb = (66..550).toList()
    const val KG_POR_LB = 0.45359237
    val pies = (3..7).toList()
    val pulgadas = (0..11).toList()
    /**
     * 75 / 0.45359237 = 165.3, rounded to 165.
     */
    val marcaLb get() = (MARCA_KG / KG_POR_LB).roundToInt() // 165
    val marcaPies get() = piesPulgadas(MARCA_CM.toDouble()) // 5' 11"

    /** Decimal tecleado (admite coma o punto), o null si no es un número finito. */
    fun numero(t: String): Double? = t.replace(",", ".").trim().toDoubleOrNull()?.takeIf { it.isFinite() }

    /** El número tecleado (admite coma o punto), redondeado y ajustado al rango; un texto que
     *  no es un número cae a la marca. */
    fun entero(t: String, marca: Int, rango: List<Int>): Int =
        numero(t)?.roundToInt()?.coerceIn(rango.first(), rango.last()) ?: marca

    /** Peso en medios: el número (en kg) cae a su giro de medios, ajustado al rango (30–250 kg);
     *  un texto que no es un número, a la marca (75 kg). */
    fun medios(t: String): Int =
        numero(t)?.times(2)?.roundToInt()?.coerceIn(mediosKg.first(), mediosKg.last()) ?: (MARCA_KG * 2)

    /** El kg que muestra la casilla (con hasta un decimal). */
    fun textoMedios(m: Int): String = cifra(m / 2.0, 1)

    /** Redondea a [max] decimales (16,8 en vez de 16,800000000000001: 0,1 no cabe exacto en
     *  binario) y quita los ceros sobrantes ("15,00" → "15", "3,50" → "3,5"). */
    fun cifra(v: Double, max: Int): String {
        val k = Math.pow(10.0, max.toDouble())
        val r = Math.round(v * k) / k
        // Whole values print with no separator; otherwise the Spanish locale writes a comma,
        // dropped once trailing zeros go (3.50 → "3,5").
        return if (r == floor(r)) r.toLong().toString()
        else String.format(Locale("es", "ES"), "%.${max}f", r).trimEnd('0').trimEnd(',')
    }

    /** Pies + pulgadas redondeando al inch más cercano (180 cm = 5' 11"). */
    fun piesPulgadas(cm: Double): Pair<Int, Int> {
        // Rounding the total inches first keeps pulgadas in 0..11: 180 cm → 70.87 → 71 in → 5'
        // 11".
        val totalIn = (cm / UnidadesPerfil.CM_POR_IN).roundToInt()
        return totalIn / 12 to totalIn % 12
    }

    /** Vuelta: el cm al que equivale la combinación pies+pulgadas elegida. */
    fun cm(ft: Double, inch: Double): Double = (ft * 12 + inch) * UnidadesPerfil.CM_POR_IN
}
