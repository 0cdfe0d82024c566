package com.belradex.fitxo

import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/** Cambios de deporte durante la carrera: ida y vuelta libre. Logica pura. */
class CambiosDeporte(tipo: String, inicioMs: Long) {
    /**
     * The list starts with one open segment at 0 s and 0 m. cambiar never leaves it empty.
     */
    val tramos: MutableList<TramoDeporte> = mutableListOf(TramoDeporte(tipo, inicioMs, desdeS = 0.0, desdeM = 0.0))

    /** TIPO del tramo ABIERTO (el ultimo; nunca vacia). */
    val actual: String get() = tramos.lastOrNull()?.tipo ?: "andar"

    /** ¿Se mezclo algo? (mas de un tipo distinto entre los tramos). */
    val mezclado: Boolean get() = tramos.map { it.tipo }.toSet().size > 1

    /** Cambia al otro deporte AHORA ([t]/[d] = totales en segundos/metros, [punto] = punto
     *  de la traza donde empieza el nuevo tramo). Devuelve el tipo resultante. Anti-rebote
     *  < [MINIMO_S]: si el tramo ABIERTO lleva menos, no crea otro — con un solo tramo le
     *  cambia el tipo; si no, descarta el tramo abierto y reabre el anterior. */
    fun cambiar(ahoraMs: Long, t: Double, d: Double, punto: Int = 0): String {
        val nuevo = otro(actual)
        val ultimo = tramos.last()
        // Anti-bounce: a switch before MINIMO_S seconds into the open segment creates nothing.
        // With two or more segments it drops the open one and reopens the previous one. For
        // example, a switch at t=130 on a segment opened at t=120 undoes that segment.
        if (t - ultimo.desdeS < MINIMO_S) {
            if (tramos.size == 1) { tramos[0] = ultimo.copy(tipo = nuevo); return nuevo }
            tramos.removeAt(tramos.size - 1)
            val prev = tramos.removeAt(tramos.size - 1)
            tramos.add(prev.copy(finMs = null, hastaS = null, hastaM = null))
            return prev.tipo
        }
        // Clamped so the closed segment never ends before it began. With desdeS 120 and t 110,
        // hastaS stays at 120.
        val hS = max(ultimo.desdeS, t); val hM = max(ultimo.desdeM, d)
        tramos[tramos.size - 1] = ultimo.copy(finMs = ahoraMs, hastaS = hS, hastaM = hM)
        // The trace start point never moves backwards, even if a smaller punto arrives.
        tramos.add(TramoDeporte(nuevo, ahoraMs, desdeS = hS, desdeM = hM, desdePunto = max(ultimo.desdePunto, punto)))
        return nuevo
    }

    /** Tramos para el servidor (vacio si no se mezclo). El tramo abierto se cierra con
     *  [finMs]/[t]/[d]; las cifras van redondeadas y las horas pasan por [iso]. */
    fun paraServidor(finMs: Long, t: Double, d: Double, iso: (Long) -> String): List<Map<String, Any>> {
        if (!mezclado) return emptyList()
        return tramos.mapIndexed { i, tramo ->
            val s = if (i == tramos.size - 1) tramo.copy(
                finMs = tramo.finMs ?: finMs,
                hastaS = tramo.hastaS ?: max(tramo.desdeS, t),
                hastaM = tramo.hastaM ?: max(tramo.desdeM, d)
            ) else tramo
            buildMap<String, Any> {
                put("tipo", s.tipo)
                put("inicio", iso(s.inicioMs))
                // Math.round gives a Long, converted back to Double, so 12.6 is sent as 13.0.
                put("desdeS", Math.round(s.desdeS).toDouble())
                put("desdeM", Math.round(s.desdeM).toDouble())
                s.finMs?.let { put("fin", iso(it)) }
                s.hastaS?.let { put("hastaS", Math.round(it).toDouble()) }
                s.hastaM?.let { put("hastaM", Math.round(it).toDouble()) }
            }
        }
    }

    /** Rangos de puntos [a, b] de la traza (de [n] puntos) para cada tramo; se omiten
     *  los tramos sin longitud. Vacio con menos de 2 puntos. */
    fun trazos(n: Int): List<TrazoDeporte> {
        if (n < 2) return emptyList()
        val ultimo = n - 1
        return tramos.mapIndexedNotNull { i, t ->
            val a = (t.desdePunto - 1).coerceIn(0, ultimo)
            val b = if (i + 1 < tramos.size) (tramos[i + 1].desdePunto - 1).coerceIn(a, ultimo) else ultimo
            // Ranges with no length, where b equals a, are dropped.
            if (b > a) TrazoDeporte(t.tipo, a, b) else null
        }
    }

    /** Linea viva del TRAMO ABIERTO ([u] = unidades, [t]/[d] = totales en
     *  segundos/metros). null con < 2 tramos. */
    fun lineaEnCurso(u: UnidadesGps, t: Double, d: Double, en: Boolean): String? {
        if (tramos.size < 2) return null
        val s = tramos.last()
        // Locale.US forces a dot, which is then swapped for a comma in Spanish, so 1.23 becomes
        // "1,23".
        val cifra = String.format(Locale.US, "%.2f", u.distanciaEn(s.metros(d))).let { if (en) it else it.replace('.', ',') }
        return "${nombre(s.tipo, en).uppercase()} · ${if (en) "SEGMENT" else "TRAMO"} ${tramos.size} · " +
               "$cifra ${u.etiquetaDistancia} · ${CifrasGps.reloj(s.segundos(t).roundToInt())}"
    }

    /** Copia persistente: cada tramo como mapa. */
    fun copia() = tramos.map { it.aMapa() }

    companion object {
        /** Tramo minimo que se respeta ANTES de otro cambio (anti-rebote). */
        const val MINIMO_S = 20.0

        /** ¿Se puede cambiar? Solo andar/correr, FUERA de intervalos. */
        fun sePuede(tipo: String, intervalos: Boolean) = (tipo == "andar" || tipo == "correr") && !intervalos

        /**
         * Any type other than "correr" maps to "correr".
         */
        fun otro(tipo: String) = if (tipo == "correr") "andar" else "correr"
        fun nombre(tipo: String, en: Boolean) =
            if (tipo == "correr") (if (en) "Running" else "Corriendo")
            else (if (en) "Walking" else "Andando")

        /** Texto del boton (dice a que deporte se pasa). */
        fun textoBoton(actual: String, en: Boolean) =
            if (otro(actual) == "correr") (if (en) "Switch to running" else "Pasar a correr")
            else (if (en) "Switch to walking" else "Pasar a andar")

        /** Frase hablada al cambiar al deporte [tipo]. */
        fun voz(tipo: String, en: Boolean) =
            if (tipo == "correr") (if (en) "Now running." else "Ahora corriendo.")
            else (if (en) "Now walking." else "Ahora andando.")

        /** Reconstruye los cambios desde la copia guardada (lista de mapas). Se ignoran
         *  las entradas que no son mapas o no se pueden leer; sin ninguna valida => null. */
        fun recuperar(guardados: List<*>?): CambiosDeporte? {
            val ok = guardados?.mapNotNull { e -> (e as? Map<*, *>)?.let { TramoDeporte.deMapa(it) } }
                ?.takeIf { it.isNotEmpty() } ?: return null
            return CambiosDeporte(ok.first().tipo, ok.first().inicioMs).also {
                // The constructor's initial segment is replaced by the saved ones.
                it.tramos.clear()
                it.tramos.addAll(ok)
            }
        }
    }
}
