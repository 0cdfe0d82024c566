/*
 * Holds a running plan's progress and its next session, parsed from an untyped map by deMapa,
 * which reads top-level fields plus a nested siguiente map; haySesion then tells whether that next
 * session can be run.
 */
package com.belradex.fitxo

data class PlanCorrer(
    val id: String,
    val nombre: String,           // nombre del plan
    val hechas: Int,
    val total: Int,
    val terminado: Boolean,
    val titulo: String?,          // título de la siguiente sesión
    val n: Int?,
    val intervalos: List<IntervaloPlan>,
    val ruta: String?,
    val nombreCorto: String? = null,
    val nombreSesion: String? = null, // nombre de la siguiente sesión
    /** siguiente.reloj: mapa crudo del reloj para la siguiente sesión. */
    val reloj: Map<*, *>? = null
) {
    /**
     * True only when the plan is unfinished, the next session has a title, and at least one
     * interval survived parsing.
     */
    val haySesion: Boolean get() = !terminado && titulo != null && intervalos.isNotEmpty()

    companion object {
        fun deMapa(m: Map<*, *>?): PlanCorrer? {
            if (m == null) return null
            // A missing or non-string id rejects the whole map; other fields fall back to empty,
            // zero or null.
            val id = m["id"] as? String ?: return null
            // Without siguiente, all session fields end null and intervalos empty, so haySesion is
            // false.
            val sig = m["siguiente"] as? Map<*, *>
            return PlanCorrer(
                id = id,
                nombre = m["nombre"] as? String ?: "",
                hechas = (m["hechas"] as? Number)?.toInt() ?: 0,
                total = (m["total"] as? Number)?.toInt() ?: 0,
                terminado = m["terminado"] == true,
                titulo = sig?.get("titulo") as? String,
                n = (sig?.get("n") as? Number)?.toInt(),
                intervalos = (sig?.get("intervalos") as? List<*>)
                    ?.mapNotNull { (it as? Map<*, *>)?.let(IntervaloPlan::deMapa) }
                    ?: emptyList(),
                ruta = m["ruta"] as? String,
                nombreCorto = m["nombreCorto"] as? String,
                nombreSesion = sig?.get("nombre") as? String,
                reloj = sig?.get("reloj") as? Map<*, *>
            )
        }
    }
}
