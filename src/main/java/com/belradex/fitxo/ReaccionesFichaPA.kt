/*
 * Holds a reaction card's state read from JSON and lets the user toggle their own reaction
 * locally. de builds the value, filling missing type fields with defaults, and tocar returns an
 * updated copy while leaving the original unchanged.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

data class ReaccionesFichaPA(
    val id: String,
    val tipos: List<TipoReaccion>,
    val cuentas: Map<String, Int>,
    val mia: String?,                 // tipo que yo tengo
    val guardarTipo: String?,
    val guardarTexto: String?,
    val guardado: Boolean,
    val guardarSugerido: String? = null
) {
    // Tocar: alterna la reacción propia y ajusta las cuentas localmente
    fun tocar(tipo: String): ReaccionesFichaPA {
        // Tapping the type already held clears it, and any other type replaces it; for example,
        // with mia="a", tocar("a") gives nueva=null.
        val nueva = if (mia == tipo) null else tipo
        val cuentasN = cuentas.toMutableMap()
        // The old reaction's count drops by one, clamped so that a missing or zero count stays 0.
        mia?.let { cuentasN[it] = ((cuentasN[it] ?: 0) - 1).coerceAtLeast(0) }
        // When the same type was tapped, nothing is added back, so the net effect is minus one.
        nueva?.let { cuentasN[it] = (cuentasN[it] ?: 0) + 1 }
        return copy(mia = nueva, cuentas = cuentasN)
    }

    companion object {
        fun de(j: JsonObject?): ReaccionesFichaPA? {
            j ?: return null
            // Without an id the whole object is rejected.
            val id = j.s("id") ?: return null
            // Entries lacking "tipo" are skipped; if none remain, the default series is used.
            val tipos = j.objs("tipos").mapNotNull { o ->
                val clave = o.s("tipo") ?: return@mapNotNull null
                TipoReaccion(
                    tipo = clave,
                    nombre = o.s("nombre") ?: clave,
                    emoji = o.s("emoji") ?: "",
                    sf = o.s("sf") ?: "circle",
                    sfLleno = o.s("sfLleno") ?: "circle.fill",
                    color = o.s("color") ?: "8A8C99",
                    icono = o.s("icono")?.takeIf { it.isNotBlank() }
                )
            }.ifEmpty { TipoReaccion.deSerie }   // solo si el server no mandó la serie
            // If "guardar" is absent, the three save fields are null and guardado is false.
            val g = j.o("guardar")
            // Count entries without a tipo are dropped, a missing n counts as 0, and with
            // duplicate tipos the last one wins.
            return ReaccionesFichaPA(
                id = id,
                tipos = tipos,
                cuentas = j.objs("cuentas")
                    .mapNotNull { o -> o.s("tipo")?.let { it to (o.enteroPA("n") ?: 0) } }
                    .toMap(),
                mia = j.s("mia"),
                guardarTipo = g?.s("tipo"),
                guardarTexto = g?.s("texto"),
                guardado = g?.b("hecho") ?: false,
                guardarSugerido = g?.s("sugerido")
            )
        }
    }
}
