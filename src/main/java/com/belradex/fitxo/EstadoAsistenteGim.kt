/*
 * Immutable state for a step-by-step checklist where each step is a group of pieces. `indice`
 * points at the current step, `marcados` holds the ticked pieces per group id, and `guardados`
 * holds the last saved selection, so comparing the two tells which groups still need saving. Every
 * change returns a new copy, and `de` builds the first state with both maps equal.
 */
package com.belradex.fitxo

/**
 * Estado del asistente guiado: qué piezas tiene cada grupo del catálogo.
 */
data class EstadoAsistenteGim(
    val pasos: List<AsistenteGimLogica.Paso>,
    val indice: Int,
    val marcados: Map<String, Set<String>>,   // grupo id -> piezas marcadas
    val guardados: Map<String, Set<String>>
) {
    val total: Int get() = pasos.size
    /**
     * `indice` may equal `pasos.size`, meaning the position past the last step; `paso` is then
     * null.
     */
    val enFinal: Boolean get() = indice >= pasos.size
    val paso: AsistenteGimLogica.Paso? get() = pasos.getOrNull(indice)
    val puedeAtras: Boolean get() = indice > 0
    val ultimo: Boolean get() = indice >= total - 1

    val vacios: List<String>
        get() = pasos.filter { marcadosEn(it.id).isEmpty() }.map { it.nombre }

    /**
     * With 4 steps, index 1 gives 2/4 = 0.5; at the end, index 4 is capped to 4/4 = 1.
     */
    val progreso: Float
        get() = if (total == 0) 1f else minOf(indice + 1, total).toFloat() / total

    fun marcadosEn(g: String): Set<String> = marcados[g] ?: emptySet()
    fun esta(p: String, g: String): Boolean = p in marcadosEn(g)
    fun cuenta(g: String): Pair<Int, Int> =
        marcadosEn(g).size to (pasos.firstOrNull { it.id == g }?.piezas?.size ?: 0)

    fun todo(g: String): Boolean {
        val n = pasos.firstOrNull { it.id == g } ?: return false
        return n.piezas.isNotEmpty() && marcadosEn(g).size == n.piezas.size
    }

    fun cambiar(p: String, g: String): EstadoAsistenteGim {
        val n = pasos.firstOrNull { it.id == g } ?: return this
        // Pieces outside the step are ignored, so each group's set only ever holds that step's
        // pieces.
        if (p !in n.piezas) return this
        val a = marcadosEn(g)
        val nuevo = if (p in a) a - p else a + p
        return copy(marcados = marcados + (g to nuevo))
    }

    fun marcarTodo(g: String, si: Boolean): EstadoAsistenteGim {
        val n = pasos.firstOrNull { it.id == g } ?: return this
        return copy(marcados = marcados + (g to if (si) n.piezas.toSet() else emptySet()))
    }

    /** Por guardar si lo marcado difiere de lo ya guardado. */
    fun porGuardar(g: String): Boolean = marcadosEn(g) != (guardados[g] ?: emptySet<String>())

    /** Piezas marcadas del grupo, en el orden del paso. */
    fun paraMandar(g: String): List<String> {
        val elegidos = marcadosEn(g)
        val piezas = pasos.firstOrNull { it.id == g }?.piezas ?: return emptyList()
        return piezas.filter { it in elegidos }
    }

    /**
     * Copies the current ticks into the saved map, so `porGuardar` turns false for that group.
     */
    fun guardado(g: String): EstadoAsistenteGim = copy(guardados = guardados + (g to marcadosEn(g)))

    fun siguiente(): EstadoAsistenteGim = copy(indice = minOf(indice + 1, total))
    fun atras(): EstadoAsistenteGim = copy(indice = maxOf(indice - 1, 0))
    /**
     * Out-of-range indexes are clamped, with `total` allowed as the end position.
     */
    fun ir(i: Int): EstadoAsistenteGim = copy(indice = i.coerceIn(0, total))

    companion object {
        /** De entrada, lo guardado vale por base (nada por guardar todavía). */
        fun de(
            pasos: List<AsistenteGimLogica.Paso>, tiene: Set<String>, empezarEn: Int = 0
        ): EstadoAsistenteGim {
            // Keeps only owned pieces of each step: owning {a, x} against pieces [a, b] yields
            // {a}.
            val base = pasos.associate { it.id to tiene.intersect(it.piezas.toSet()) }
            return EstadoAsistenteGim(pasos, empezarEn.coerceIn(0, pasos.size), base, base)
        }
    }
}
