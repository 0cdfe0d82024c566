package com.belradex.fitxo

/**
 * Guía por voz de un plan de intervalos durante una sesión de GPS: anuncia cada
 * cambio de tramo, anticipa el siguiente y avisa del tiempo que queda.
 *
 * @param intervalos los tramos, en orden
 */
class GuiaPlan(val intervalos: List<IntervaloPlan>) {
    /**
     * Negative durations count as zero.
     */
    val totalS: Int get() = intervalos.sumOf { it.segundos.coerceAtLeast(0) }
    private var anunciado = -1
    private var anunciadoAntes = -1
    private var segundoAviso = -1
    private var acabada = false

    /** Cumplido al llegar al 80 % del tiempo total del plan. */
    fun cumplido(segundos: Int): Boolean =
        intervalos.isNotEmpty() && segundos >= totalS * 0.8

    /** El tramo en curso en el segundo dado, o null si el plan ya terminó. */
    fun actual(segundos: Int): IntervaloActual? {
        var acum = 0
        intervalos.forEachIndexed { i, p ->
            if (segundos < acum + p.segundos)
                // The position is 1-based.
                return IntervaloActual(p.tipo, acum + p.segundos - segundos, i + 1, intervalos.size, p.segundos)
            acum += p.segundos
        }
        return null
    }

    /** La frase del tramo i; en el último añade el aviso de último tramo. */
    fun frase(i: Int, en: Boolean): String {
        // An out-of-range index yields an empty phrase.
        val p = intervalos.getOrNull(i) ?: return ""
        val zonas = p.zona?.let { " " + HablaTramos.enZonas(it, en) } ?: ""
        return "${HablaTramos.tramoGuiado(p.tipo, en)} ${HablaGps.tiempoSalida(p.segundos, en)}$zonas." +
            if (i == intervalos.size - 1) HablaTramos.ultimoTramo(en) else ""
    }

    /** Presentación del plan antes de empezar; deja el primer tramo como ya anunciado. */
    fun explicarAntes(en: Boolean): String {
        anunciado = 0
        return "${HablaTramos.empezamosGuiado(en)} ${frase(0, en)}"
    }

    /** Frase al empezar; deja el primer tramo como ya anunciado. */
    fun alEmpezar(en: Boolean): String {
        anunciado = 0
        return "${HablaTramos.empezamosGuiado(en)} ${frase(0, en)}"
    }

    /**
     * Se llama con los segundos transcurridos. Anuncia el cambio de tramo, anticipa
     * la frase del siguiente si cabe y da avisos del tiempo que queda.
     */
    fun tic(segundos: Int, en: Boolean): EventoTramo {
        if (intervalos.isEmpty()) return EventoTramo(null, false, null, null, null)
        val act = actual(segundos)
        if (act == null) {
            // The end event is emitted only once and carries the plan total.
            if (acabada) return EventoTramo(null, false, null, null, null)
            acabada = true; anunciado = intervalos.size
            return EventoTramo(null, false, totalS, null, null)
        }
        val n = act.n - 1
        if (n != anunciado) {          // empezó un tramo nuevo
            // This segment's phrase was already anticipated, so the change gets only a 1-second
            // notice instead of repeating it.
            if (anunciadoAntes == n) {
                anunciado = n
                return EventoTramo(HablaTramos.avisoTiempoGuiado(1, en), true, null, 1, null)
            }
            anunciado = n
            return EventoTramo(frase(n, en), true, null, null, n)
        }
        // Stops repeated calls within the same second from repeating a notice.
        if (segundos == segundoAviso) return EventoTramo(null, false, null, null, null)
        val quedan = act.quedan
        val dura = act.dura
        // `act.n` is 1-based, so it is also the 0-based index of the next segment.
        val hayProximo = act.n < intervalos.size
        val sigFrase = if (hayProximo) frase(act.n, en) else ""
        val adl = AnticipoVoz.adelanto(AnticipoVoz.duracion(sigFrase))
        // Anticipo de la frase del siguiente tramo, si cabe en el actual.
        val cabe = hayProximo && AnticipoVoz.cabe(dura, adl)
        val paso = if (cabe) AnticipoVoz.paso(quedan, dura, adl) else null
        if (paso != null) {
            segundoAviso = segundos
            // Paso 0 speaks the next phrase now and records it. Later countdown steps are voiced
            // only once that happened.
            return if (paso == 0) {
                anunciadoAntes = act.n
                EventoTramo(sigFrase, false, null, null, act.n)
            } else if (anunciadoAntes == act.n)
                EventoTramo(HablaTramos.avisoTiempoGuiado(paso, en), false, null, paso, null)
            else EventoTramo(null, false, null, null, null)
        }
        // With a next segment, the 1–3 s countdown is never given, and the 10 s notice is skipped
        // when the anticipation fits. The last segment gets all notices.
        if (!hayProximo || (quedan > 3 && (!cabe || quedan != 10))) {
            val sz = avisoTiempo(quedan, dura)
            if (sz != null) {
                segundoAviso = segundos
                return EventoTramo(HablaTramos.avisoTiempoGuiado(sz, en), false, null, sz, null)
            }
        }
        return EventoTramo(null, false, null, null, null)
    }

    /** Estado guardable para restaurarlo con [recuperar]. */
    fun copia(): Map<String, Any> = mapOf(
        "intervalos" to intervalos.map { it.aMapa() },
        "anunciado" to anunciado,
        "anunciadoAntes" to anunciadoAntes,
        "acabada" to acabada,
    )

    companion object {
        /** Segundos restantes en que toca aviso de tiempo, según la duración del tramo. */
        fun avisoTiempo(q: Int, s: Int): Int? = when {
            // Notices depend on segment length. A 100 s segment gets 30, 10 and 3-2-1 but not 60.
            q == 120 && s >= 240 -> 120
            q == 60 && s >= 150 -> 60
            q == 30 && s >= 90 -> 30
            q == 10 && s >= 60 -> 10
            q in 1..3 && s >= 20 -> q
            else -> null
        }

        /** Plan a partir de una lista de mapas; null si no queda ningún intervalo válido. */
        fun deLista(l: List<*>?): GuiaPlan? =
            l?.mapNotNull { (it as? Map<*, *>)?.let { m -> IntervaloPlan.deMapa(m) } }
                ?.takeIf { it.isNotEmpty() }?.let(::GuiaPlan)

        /** Restaura un plan guardado con [copia]. */
        fun recuperar(c: Map<*, *>): GuiaPlan? {
            val plan = deLista(c["intervalos"] as? List<*>) ?: return null
            // A missing or non-numeric value means nothing announced yet.
            plan.anunciado = (c["anunciado"] as? Number)?.toInt() ?: -1
            plan.anunciadoAntes = (c["anunciadoAntes"] as? Number)?.toInt() ?: -1
            plan.acabada = c["acabada"] == true
            return plan
        }
    }
}
