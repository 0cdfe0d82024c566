package com.belradex.fitxo

import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/*
 * Unidades de medida del perfil: kg|lb · km|mi.
 */

data class UnidadesPerfil(
    val peso: Peso,                           // kg · lb
    val distancia: Distancia,                 // km · mi
) {
    enum class Peso(val clave: String) { KG("kg"), LB("lb") }
    enum class Distancia(val clave: String) { KM("km"), MI("mi") }

    companion object {
        // 1 in = 2,54 cm exactas
        const val CM_POR_IN = 2.54

        /** Las unidades guardadas en el perfil; null si falta el objeto o
         *  alguna de sus claves no es válida. */
        fun de(j: JsonObject?): UnidadesPerfil? {
            j ?: return null
            val p = Peso.entries.firstOrNull { it.clave == textoJson(j, "peso") } ?: return null
            val d = Distancia.entries.firstOrNull { it.clave == textoJson(j, "distancia") } ?: return null
            return UnidadesPerfil(p, d)
        }

        fun delPais(pais: String): UnidadesPerfil {
            val u = RelojEnlace.unidadesDelPais(pais)
            // Any other result falls back to kg and km.
            return when (u) {
                "lb,mi" -> UnidadesPerfil(Peso.LB, Distancia.MI)
                "kg,mi" -> UnidadesPerfil(Peso.KG, Distancia.MI)
                else -> UnidadesPerfil(Peso.KG, Distancia.KM)      // kg, km
            }
        }

        /** De cm a pies y pulgadas enteras: 170 cm → (5, 7). */
        fun piesPulgadas(cm: Double): Pair<Int, Int> {
            // Worked example: 170 / 2.54 = 66.93, which rounds to 67 inches, giving (5, 7).
            val tot = (cm / CM_POR_IN).roundToInt()
            return (tot / 12) to (tot % 12)
        }

        /** Una cifra con hasta [max] decimales, sin ceros sobrantes y con
         *  coma decimal; con en=true se deja el punto. "—" si no es finita. */
        fun cifra(v: Double, max: Int, en: Boolean = false): String {
            if (!v.isFinite()) return "—"
            // A negative max is clamped to zero, which keeps the format pattern valid.
            var s = String.format(Locale.US, "%." + maxOf(0, max) + "f", v)
            // Rounding a small negative can give "-0.00". Dropping the sign shows it as "0".
            if (s.startsWith("-") && s.toDouble() == 0.0) s = s.substring(1)
            // Zeros are trimmed only after a decimal point, so "100" stays as it is.
            if (s.contains('.')) s = s.trimEnd('0').removeSuffix(".")
            return if (en) s else s.replace('.', ',')
        }

        /** cm desde la entrada en pies y pulgadas. */
        fun cm(ft: Double, inch: Double): Double = (ft * 12 + inch) * CM_POR_IN
    }
}
