package com.belradex.fitxo

// Un intervalo del plan estructurado. segundos es su duración; zona,
// fcMin/fcMax y el ritmo (rapidoS/lentoS) son opcionales.
data class IntervaloPlan(
    val tipo: String,
    val segundos: Int,
    val zona: ZonasTramo? = null,
    val fcMin: Int? = null,
    val fcMax: Int? = null,
    val rapidoS: Int? = null,
    val lentoS: Int? = null,
) {
    // El ritmo solo se escribe si están los dos valores.
    fun aMapa(): Map<String, Any?> = buildMap {
        put("tipo", tipo)
        put("segundos", segundos)
        if (fcMin != null) put("fcMin", fcMin)
        if (fcMax != null) put("fcMax", fcMax)
        zona?.let {
            val z = buildMap<String, Any?> {
                put("desde", it.desde)
                put("hasta", it.hasta)
                // techo is written only when true.
                if (it.techo) put("techo", true)
            }
            put("zona", z)
        }
        if (rapidoS != null && lentoS != null) {
            put("ritmo", mapOf("rapidoS" to rapidoS, "lentoS" to lentoS))
        }
    }

    companion object {
        fun deMapa(m: Map<*, *>): IntervaloPlan? {
            val tipo = m["tipo"] as? String ?: return null
            // Fractional numbers truncate, e.g. 90.7 becomes 90; zero or negative values end up as
            // 1.
            val segundos = (m["segundos"] as? Number)?.toInt() ?: return null
            // El ritmo solo vale si ambos valores están entre 120 y 1800 s;
            // si no, se descarta el ritmo y se conserva el resto.
            val ritmo = m["ritmo"] as? Map<*, *>
            val rapidoS = (ritmo?.get("rapidoS") as? Number)?.toInt()
            val lentoS = (ritmo?.get("lentoS") as? Number)?.toInt()
            val ritmoValido = rapidoS != null && lentoS != null &&
                rapidoS in 120..1800 &&
                lentoS in 120..1800
            // Duración mínima 1 s.
            return IntervaloPlan(
                tipo = tipo,
                segundos = maxOf(1, segundos),
                zona = ZonasTramo.deMapa(m["zona"] as? Map<*, *>),
                fcMin = (m["fcMin"] as? Number)?.toInt(),
                fcMax = (m["fcMax"] as? Number)?.toInt(),
                rapidoS = if (ritmoValido) minOf(rapidoS!!, lentoS!!) else null,
                lentoS = if (ritmoValido) maxOf(rapidoS!!, lentoS!!) else null,
            )
        }
    }
}
