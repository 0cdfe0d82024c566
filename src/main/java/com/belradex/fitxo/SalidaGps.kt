package com.belradex.fitxo

import kotlin.math.roundToInt

/** La salida de correr o bici guiada por GPS y su objetivo. */
data class SalidaGps(
    val deporte: String, // "correr" | "bici"
    val objetivo: ObjetivoGps = ObjetivoGps.LIBRE,
    val km: Double = KM,         // objetivo DISTANCIA: km totales; la vuelta se avisa a la mitad
    val minutos: Int = MINUTOS,  // objetivo TIEMPO: minutos totales; la vuelta se avisa a la mitad
    val kmObjS: Int = KM_OBJ_S,  // objetivo VELOCIDAD: segundos/km deseados (5:00)
    val kmh: Int = KMH,          // objetivo VELOCIDAD BICI: la velocidad MÍNIMA deseada
    // El encadenado de intervalos que guía la salida.
    val intervalos: PlanIntervalos? = null,
) {
    /** El objetivo que rige de verdad esta salida: PLAN cae a LIBRE si no hay
     * plan o si la salida no es para correr. */
    fun efectivo(hayPlan: Boolean): ObjetivoGps =
        if (objetivo == ObjetivoGps.PLAN && (!hayPlan || deporte != "correr")) ObjetivoGps.LIBRE
        else objetivo

    /** La pista: el objetivo en prosa corta, en las unidades de la persona. */
    fun pista(u: UnidadesGps, en: Boolean): String = when (objetivo) {
        // Bike announces every 5 distance units, while running announces every single km or mile.
        ObjetivoGps.LIBRE -> if (deporte == "bici") {
            val e = u.etiquetaDistancia
            if (en) "No goal: I'll tell you every 5 $e" else "Sin objetivo: te aviso cada 5 $e"
        } else if (u.millas) {
            if (en) "No goal: I'll tell you every mile" else "Sin objetivo: te aviso cada milla"
        } else if (en) "No goal: I'll tell you every km" else "Sin objetivo: te aviso cada km"
        ObjetivoGps.DISTANCIA -> {
            // The turn point is k * 500 metres. For example, 1.5 km gives 750 m, and 5 km gives
            // 2500 m, shown in km.
            val half = mitadTexto(km, u, en)
            if (en) "${distanciaTexto(km, u, en)} ${u.etiquetaDistancia} · at $half I'll tell you to turn around"
            else "${distanciaTexto(km, u, en)} ${u.etiquetaDistancia} · a los $half te aviso para dar la vuelta"
        }
        // Half of the minutes in seconds is minutos * 30, so 30 min turns at 15:00 (900 s).
        ObjetivoGps.TIEMPO -> {
            // La mitad del tiempo, en segundos
            val half = CifrasGps.reloj(minutos * 30)
            if (en) "$minutos min · at $half I'll tell you to turn around"
            else "$minutos min · a los $half te aviso para dar la vuelta"
        }
        ObjetivoGps.VELOCIDAD ->
            if (deporte == "bici") {
                // Stored in km/h, so a 25 km/h minimum shows as 16 in miles.
                val v = velocidadMeta(kmh, u)
                val e = u.etiquetaVelocidad
                if (en) "Minimum $v $e · I'll tell you if you drop below" else "Mínimo $v $e · te aviso si bajas"
            } else if (en) "1 ${u.etiquetaDistancia} in under ${CifrasGps.reloj(ritmoObjetivo(kmObjS, u))} · I'll tell you each ${u.etiquetaDistancia}"
            else "1 ${u.etiquetaDistancia} en menos de ${CifrasGps.reloj(ritmoObjetivo(kmObjS, u))} · te digo cada ${u.etiquetaDistancia}"
        ObjetivoGps.PLAN -> if (en) "Today's plan session" else "La sesión del plan de hoy"
        ObjetivoGps.INTERVALOS -> {
            // An invalid series reads the same as no series.
            val serie = intervalos?.takeIf { it.valido }
            when {
                serie == null -> if (en) "Intervals" else "Intervalos"
                serie.libre -> if (en) "Free intervals: you switch" else "Intervalos libres: cambias tú de tramo"
                // The total is appended only when the series has a positive total duration.
                serie.totalS > 0 -> "${serie.texto(en)} · ${TipoTramo.total(serie.totalS)}"
                else -> serie.texto(en)
            }
        }
    }

    /**
     * The keys match what deMapa reads. The intervalos key is left out when there is none, and
     * deMapa then reads no series.
     */
    fun aMapa(): Map<String, Any> = buildMap {
        put("deporte", deporte)
        put("objetivo", objetivo.clave)
        put("km", km)
        put("minutos", minutos)
        put("kmObjS", kmObjS)
        put("kmh", kmh)
        intervalos?.let { put("intervalos", it.aMapa()) }
    }

    companion object {
        // Valores por defecto.
        const val KM = 5.0
        /**
         * These equal the constructor defaults and are used by deMapa for missing keys.
         */
        const val MINUTOS = 30
        const val KM_OBJ_S = 300
        const val KMH = 25

        /**
         * Metres in an international mile. The 1.609344 below is the same factor per kilometre.
         */
        const val M_POR_MI = 1609.344

        /** Lee una salida guardada en un mapa; null si no hay mapa o es de otro
         * deporte. Cada valor se ciñe a su rango (km según el deporte). */
        fun deMapa(m: Map<*, *>?, deporte: String): SalidaGps? {
            // A map saved for the other sport yields null, so a bike save never loads as a run.
            if (m == null || m["deporte"] != deporte) return null
            // Missing or non-numeric values fall back to the companion defaults and are then
            // clamped, so a stored 2 minutes becomes 5.
            return SalidaGps(
                deporte = deporte,
                objetivo = ObjetivoGps.de(m["objetivo"] as? String) ?: ObjetivoGps.LIBRE,
                km = ((m["km"] as? Number)?.toDouble() ?: KM)
                    .coerceIn(0.5, if (deporte == "bici") 200.0 else 60.0),
                minutos = ((m["minutos"] as? Number)?.toInt() ?: MINUTOS).coerceIn(5, 300),
                kmObjS = ((m["kmObjS"] as? Number)?.toInt() ?: KM_OBJ_S).coerceIn(120, 955),
                kmh = ((m["kmh"] as? Number)?.toInt() ?: KMH).coerceIn(10, 45),
                // Un encadenado inválido se descarta sin afectar a los demás campos.
                intervalos = PlanIntervalos.deMapa(m["intervalos"] as? Map<*, *>)
                    ?.takeIf { it.valido },
            )
        }

        /** Los intervalos que rigen: los de esta salida si no son libres ni están
         * vacíos; si no, los [ultimos] si además son válidos; si no, el primer
         * atajo del deporte. */
        fun loUltimo(s: SalidaGps, ultimos: PlanIntervalos?): PlanIntervalos =
            s.intervalos?.takeIf { !it.libre && it.bloque.isNotEmpty() }
                ?: ultimos?.takeUnless { it.libre || it.bloque.isEmpty() || !it.valido }
                ?: PlanIntervalos.atajos(s.deporte).first()

        // La distancia en la unidad de la persona, con un decimal.
        fun distanciaTexto(k: Double, u: UnidadesGps, en: Boolean): String =
            if (u.millas) numeroGps(Math.round(k * 1000 / M_POR_MI * 10) / 10.0, 1, en) else numeroGps(k, 1, en)

        /** La mitad de la distancia (el punto de vuelta) en la unidad de la persona. */
        fun mitadTexto(k: Double, u: UnidadesGps, en: Boolean): String =
            if (u.millas) "${numeroGps(k * 500 / M_POR_MI, 2, en)} mi"
            else Math.round(k.coerceIn(0.0, 1e6) * 500)
                .let { m -> if (m < 1000) "$m m" else "${numeroGps(m / 1000.0, 2, en)} km" }

        /** La velocidad META bici (el "mínimo deseado"): se guarda en km/h y se
         * lee en la unidad de la persona. */
        fun velocidadMeta(kmh: Int, u: UnidadesGps): Int =
            if (u.millas) (kmh / 1.609344).roundToInt() else kmh

        /** De vuelta a la velocidad META bici canónica. */
        fun kmhDe(v: Int, u: UnidadesGps): Int =
            if (u.millas) (v * 1.609344).roundToInt() else v

        /** El ritmo OBJETIVO (guardado en s/km) visto en s/milla, redondeado a
         * 5 segundos. */
        fun ritmoObjetivo(sPorKm: Int, u: UnidadesGps): Int =
            if (u.millas) (sPorKm * M_POR_MI / 1000 / 5).roundToInt() * 5 else sPorKm

        /** De vuelta al ritmo objetivo canónico en s/km. */
        fun kmObjS(porUnidad: Int, u: UnidadesGps): Int =
            if (u.millas) (porUnidad * 1000 / M_POR_MI).roundToInt() else porUnidad

        /** Los pasos de distancia en la unidad de la persona: de medio en medio,
         * hasta el máximo de cada deporte. */
        fun pasosDistancia(deporte: String, u: UnidadesGps): List<Double> {
            val techo = if (deporte == "bici") 200.0 else 60.0
            // In miles the ceiling is floored to a half: 200 km gives 124.0 mi, and 60 km gives
            // 37.0 mi.
            val max = if (u.millas) kotlin.math.floor(techo * 1000 / M_POR_MI * 2) / 2 else techo
            // The small margin keeps the last step when the ceiling lands exactly on it.
            return generateSequence(0.5) { it + 0.5 }.takeWhile { it <= max + 1e-9 }.toList()
        }

        /** La distancia para la rueda: redondeada a medios en la unidad de la
         * persona. */
        fun enRueda(k: Double, u: UnidadesGps): Double =
            Math.round((if (u.millas) k * 1000 / M_POR_MI else k) * 2) / 2.0

        /**
         * This undoes the unit conversion without rounding, so 3.0 mi (shown for 5 km) comes back
         * as about 4.83 km.
         */
        fun kmDeRueda(v: Double, u: UnidadesGps): Double =
            if (u.millas) v * M_POR_MI / 1000 else v
    }
}
