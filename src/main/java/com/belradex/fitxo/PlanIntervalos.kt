package com.belradex.fitxo

/**
 * Serie de intervalos de una salida: un bloque de tramos repetido, con calentamiento y
 * enfriamiento opcionales; o intervalos libres, que se cambian con el botón.
 */
data class PlanIntervalos(
    val bloque: List<TramoPlan>,
    val repeticiones: Int = 1,
    val calentarS: Int = 0,
    val enfriarS: Int = 0,
    val libre: Boolean = false,
) {
    // Libres siempre valen; si no, hace falta un bloque con tramos de tiempo o distancia.
    val valido: Boolean
        get() = libre || (bloque.isNotEmpty() && repeticiones in 1..30 && bloque.all { it.segundos > 0 || it.metros > 0 })

    /** Segundos de las fases por tiempo; las de distancia no suman. */
    val totalS: Int get() = if (libre) 0 else fases().sumOf { it.segundos ?: 0 }

    /** "4 × (Correr 3 min + Andar 1 min)". */
    fun texto(en: Boolean): String {
        if (libre) return if (en) "Free intervals" else "Intervalos libres"
        val b = bloque.joinToString(" + ") { it.texto(en) }
        return if (repeticiones > 1) "$repeticiones × " + (if (bloque.size > 1) "($b)" else b) else b
    }
    val textoEs: String get() = texto(false)

    /** Calentamiento y enfriamiento, o null si no hay ninguno. */
    fun detalle(en: Boolean): String? = listOfNotNull(
        calentarS.takeIf { it > 0 }?.let { TipoTramo.nombre("calentar", en) + " " + TipoTramo.duracion(it) },
        enfriarS.takeIf { it > 0 }?.let { TipoTramo.nombre("enfriar", en) + " " + TipoTramo.duracion(it) },
    ).joinToString(" · ").ifEmpty { null }

    /** Fases en orden: calentar, el bloque tantas veces como repeticiones, enfriar. */
    fun fases(): List<FaseIntervalo> = buildList {
        if (calentarS > 0) add(FaseIntervalo("calentar", calentarS, null, 0))
        repeat(maxOf(1, repeticiones)) { r ->
            bloque.forEach { t ->
                // Un tramo por distancia no lleva segundos; la recuperación con zona se dice suave.
                add(FaseIntervalo(t.tipo, if (t.metros > 0) null else t.segundos, t.metros.takeIf { it > 0 }?.toDouble(),
                    r + 1, t.zona, if (t.zona != null && !TipoTramo.esTrabajo(t.tipo)) true else null))
            }
        }
        if (enfriarS > 0) add(FaseIntervalo("enfriar", enfriarS, null, 0))
    }

    fun aMapa(): Map<String, Any> = buildMap {
        put("bloque", bloque.map { it.aMapa() })
        put("repeticiones", repeticiones)
        put("calentarS", calentarS)
        put("enfriarS", enfriarS)
        put("libre", libre)
    }

    companion object {
        fun deMapa(m: Map<*, *>?): PlanIntervalos? {
            if (m == null) return null
            return PlanIntervalos(
                bloque = (m["bloque"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.let(TramoPlan::deMapa) } ?: emptyList(),
                repeticiones = (m["repeticiones"] as? Number)?.toInt() ?: 1,
                calentarS = (m["calentarS"] as? Number)?.toInt() ?: 0,
                enfriarS = (m["enfriarS"] as? Number)?.toInt() ?: 0,
                libre = m["libre"] == true,
            )
        }

        /** Series de partida del deporte; la primera es la de por defecto. */
        fun atajos(deporte: String): List<PlanIntervalos> {
            val (fuerte, suave) = TipoTramo.parLibre(deporte)
            return listOf(
                PlanIntervalos(listOf(TramoPlan(fuerte, 180), TramoPlan(suave, 60)), 4),
                PlanIntervalos(listOf(TramoPlan(fuerte, 60), TramoPlan(suave, 60)), 8),
                PlanIntervalos(listOf(TramoPlan(fuerte, 300), TramoPlan(suave, 120)), 3),
                PlanIntervalos(listOf(TramoPlan(fuerte, 60), TramoPlan(suave, 60)), libre = true),
            )
        }
    }
}
