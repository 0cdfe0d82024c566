package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Estructura del plan para el reloj (objetivo "plan"):
 *  - [RELOJ_DE]: la clasificación tipo→tipo del reloj.
 *  - [deIntervalos]: infiere el bloque + la repetición desde los tramos
 *    guardados y expresa las zonas como % de la FC máxima manteniendo el
 *    rango.
 *  - [conZonas]: completa zonas sueltas en el plan del analizador.
 *  - [planDelReloj]/[objetivo]: los campos del plan de sesión.
 */
object RelojPlan {

    /**
     * La clasificación tipo→tipo del reloj. Calentar y enfriar no están:
     * solo se admiten en los extremos.
     */
    private val RELOJ_DE = mapOf(
        "correr" to "correr",
        "andar" to "andar",
        "rapido" to "correr",
        "suave" to "suave",
    )

    /**
     * El rango de un tramo del plan como % de la FC máxima: cada zona
     * suma un 10 % a partir del 50 %. Con techo solo cuenta el máximo.
     */
    fun zonaEnPorcentaje(z: ZonasTramo): JsonObject {
        val h = z.hasta.coerceIn(1, 5)
        // desde is clamped to at most h, so min never exceeds max. For example, desde 2 and hasta
        // 4 give 60 % to 90 %, and zone 5 reaches 100 %.
        val d = z.desde.coerceIn(1, h)
        return buildJsonObject {
            if (z.techo) {
                // Solo techo: el mínimo se deja en el 30 %.
                put("min", 30)
                put("max", 50 + h * 10)
                put("techo", true)
            } else {
                put("min", 50 + (d - 1) * 10)
                put("max", 50 + h * 10)
            }
        }
    }

    /**
     * Un plan tipo reloj a partir de la lista plana de tramos, o null si
     * no encaja:
     *  - calentar/enfriar solo en los extremos; el resto de tramos ha de
     *    tener un tipo del reloj y durar entre 5 s y 4 h.
     *  - bloque: todos iguales → un tramo ×N (hasta 30); dos tramos
     *    alternados → un par por ronda (hasta 30 rondas); si no, hasta
     *    cuatro tramos sueltos en una sola repetición.
     *  - con un número impar de tramos alternados falta el último
     *    descanso: se descuenta del enfriamiento (redondeado a minutos)
     *    si queda al menos un minuto, y si no se marca
     *    omitirUltimoDescanso.
     */
    fun deIntervalos(iv: List<IntervaloPlan>): JsonObject? {
        data class TramoPlan(val tipo: String, val segundos: Int, val zona: ZonasTramo?)

        fun TramoPlan.igual(o: TramoPlan) = tipo == o.tipo && segundos == o.segundos

        val lista = iv.toMutableList()
        // Only a leading calentar and a trailing enfriar are taken out as extremes. Any others
        // stay in the list.
        val cal = if (lista.firstOrNull()?.tipo == "calentar") lista.removeAt(0) else null
        val enf = if (lista.isNotEmpty() && lista.last().tipo == "enfriar")
            lista.removeAt(lista.size - 1) else null
        if (lista.isEmpty()) return null
        // A calentar or enfriar left in the middle has no entry in RELOJ_DE, so it rejects the
        // whole plan.
        if (lista.any { RELOJ_DE[it.tipo] == null || it.segundos !in 5..14400 }) return null
        val tramos = lista.map {
            TramoPlan(tipo = RELOJ_DE.getValue(it.tipo), segundos = it.segundos, zona = it.zona)
        }.toMutableList()
        var repeticiones = 1
        var omitirUltimoDescanso = false
        var enfriarS = enf?.segundos ?: 0
        when {
            // Todos iguales → bloque de uno, repetido por todos.
            tramos.all { it.igual(tramos[0]) } -> {
                if (tramos.size > 30) return null
                repeticiones = tramos.size
                // Keeps only the first tramo. Clearing the subList removes the rest from tramos
                // itself.
                tramos.subList(1, tramos.size).clear()
            }
            // Intervalos y descanso alternados → bloque de un par por ronda.
            tramos.size >= 2 && tramos.indices.all {
                tramos[it].igual(if (it % 2 == 0) tramos[0] else tramos[1])
            } -> {
                // Rounds up: 7 alternating tramos make 4 rounds, and the fourth has no rest.
                repeticiones = (tramos.size + 1) / 2
                if (repeticiones > 30) return null
                val impar = tramos.size % 2 == 1
                // Keeps just the interval–rest pair. impar was read before this, while the full
                // length was still known.
                tramos.subList(2, tramos.size).clear()
                if (impar) {
                    // La última ronda acaba sin descanso: se descuenta del
                    // enfriamiento en minutos enteros; si no queda al menos
                    // un minuto, se omite el último descanso.
                    val compensado = (enfriarS - tramos[1].segundos) / 60 * 60
                    if (compensado >= 60) enfriarS = compensado
                    else omitirUltimoDescanso = true
                }
            }
            // Tramos sueltos: como mucho cuatro, en una sola repetición.
            tramos.size > 4 -> return null
        }
        return buildJsonObject {
            put("bloque", JsonArray(tramos.map {
                buildJsonObject {
                    put("tipo", it.tipo)
                    put("segundos", it.segundos)
                    it.zona?.let { z -> put("zona", zonaEnPorcentaje(z)) }
                }
            }))
            put("repeticiones", repeticiones)
            put("calentarS", cal?.segundos ?: 0)
            put("enfriarS", enfriarS)
            put("omitirUltimoDescanso", omitirUltimoDescanso)
            cal?.zona?.let { put("zonaCalentar", zonaEnPorcentaje(it)) }
            enf?.zona?.let { put("zonaEnfriar", zonaEnPorcentaje(it)) }
        }
    }

    /**
     * Completa el plan del analizador con las zonas que le falten,
     * tomándolas de la lista de tramos por rol y, si cuadra, por duración
     * exacta. Los tramos que ya traen zona o fcMax se dejan como están.
     */
    fun conZonas(plan: JsonObject, iv: List<IntervaloPlan>): JsonObject {
        val bloque = plan["bloque"] as? JsonArray ?: return plan
        val nuevo = bloque.map { el ->
            val t = el as? JsonObject ?: return@map el
            // An absent or non-numeric fcMax counts as 0. Elvis binds tighter than ">", so this
            // reads (fcMax ?: 0) > 0.
            if (t["zona"] is JsonObject || (t["fcMax"] as? JsonPrimitive)?.intOrNull ?: 0 > 0)
                return@map t
            val tipo = (t["tipo"] as? JsonPrimitive)?.content
            val sec = (t["segundos"] as? JsonPrimitive)?.intOrNull
            val z = zonaDeTramo(iv, tipo, sec) ?: return@map t
            JsonObject(t + ("zona" to zonaEnPorcentaje(z)))
        }
        val conZona = plan.toMutableMap()
        conZona["bloque"] = JsonArray(nuevo)
        if (plan["zonaCalentar"] !is JsonObject)
            // Takes the first calentar and the last enfriar, the same extremes deIntervalos uses.
            iv.firstOrNull { it.tipo == "calentar" }?.zona
                ?.let { conZona["zonaCalentar"] = zonaEnPorcentaje(it) }
        if (plan["zonaEnfriar"] !is JsonObject)
            iv.lastOrNull { it.tipo == "enfriar" }?.zona
                ?.let { conZona["zonaEnfriar"] = zonaEnPorcentaje(it) }
        return JsonObject(conZona)
    }

    /** La zona con la que el plan editado marcó un rol (y, si la hay, duración). */
    private fun zonaDeTramo(iv: List<IntervaloPlan>, rol: String?, sec: Int?): ZonasTramo? =
        iv.firstOrNull { RELOJ_DE[it.tipo] == rol && it.zona != null && (sec == null || it.segundos == sec) }?.zona
            ?: iv.firstOrNull { RELOJ_DE[it.tipo] == rol && it.zona != null }?.zona

    /**
     * El plan a mandar al reloj: el guardado en el plan si tiene bloque,
     * completado con zonas; si no, el inferido de los intervalos.
     */
    fun planDelReloj(p: PlanCorrer): JsonObject? {
        val reloj = (p.reloj?.let { GpsGrabadora.aJson(it) } as? JsonObject)
            ?.takeIf { (it["bloque"] as? JsonArray)?.isNotEmpty() == true }
        if (reloj != null) return conZonas(reloj, p.intervalos)
        return deIntervalos(p.intervalos)
    }

    /**
     * El objetivo "plan" con la sesión para el reloj, o null si no hay
     * sesión, plan o nombre. [en] elige el idioma del detalle.
     */
    fun objetivo(p: PlanCorrer, en: Boolean): JsonObject? {
        if (!p.haySesion) return null
        val plan = planDelReloj(p) ?: return null
        // A blank session name falls back to the title. With neither, there is no objective.
        val nombre = p.nombreSesion?.takeIf { it.isNotBlank() } ?: p.titulo ?: return null
        // Session number is 1-based: with n unset and 3 done, this gives "session 4".
        val numero = (p.n ?: p.hechas) + 1
        val corto = p.nombreCorto?.takeIf { it.isNotBlank() }
        val detalle = when {
            // When there is a short name, the detail leaves out the plan name.
            corto != null -> if (en) "Session $numero of ${p.total}" else "Sesión $numero de ${p.total}"
            en -> "${p.nombre} · session $numero of ${p.total}"
            else -> "${p.nombre} · sesión $numero de ${p.total}"
        }
        return buildJsonObject {
            put("objetivo", "plan")
            put("sesion", buildJsonObject {
                put("id", p.id)
                p.n?.let { put("n", it) }
                put("nombre", nombre)
                p.titulo?.let { put("titulo", it) }
                put("plan", plan)
                p.nombreCorto?.let { put("planCorto", it) }
            })
            put("titulo", nombre)
            put("detalle", detalle)
        }
    }
}
