package com.belradex.fitxo

// -----------------------------------------------------------------------------
// Entrenamiento por tramos
// -----------------------------------------------------------------------------

data class TramoPlan(
    val tipo: String,
    val segundos: Int,
    val metros: Int = 0,     // si >0, el tramo se recorre por DISTANCIA (prima sobre el tiempo)
    val zona: ZonaPulso? = null   // si está, este tramo exige pulso en esta zona
) {
    // Etiqueta localizada: tipo seguido de la distancia o la duración.
    fun texto(en: Boolean): String {
        val t = com.belradex.fitxo.TipoTramo.nombre(tipo, en)
        // Distance wins over duration whenever metros is positive, as the field's rule says.
        val cuanto = if (metros > 0) com.belradex.fitxo.TipoTramo.distancia(metros, en) else com.belradex.fitxo.TipoTramo.duracion(segundos)
        return "$t $cuanto"
    }
    val textoEs: String get() = texto(false)

    fun aMapa(): Map<String, Any> = buildMap {
        put("tipo", tipo); put("segundos", segundos)
        // metros and zona are left out when unset; deMapa restores 0 and null.
        if (metros > 0) put("metros", metros)
        if (zona != null) put("zona", zona.aMapa())
    }
    companion object {
        /**
         * A missing duration defaults to 60 s and a missing type to correr.
         */
        fun deMapa(m: Map<*, *>) = TramoPlan(
            tipo = m["tipo"] as? String ?: "correr",
            segundos = (m["segundos"] as? Number)?.toInt() ?: 60,
            metros = (m["metros"] as? Number)?.toInt() ?: 0,
            zona = ZonaPulso.deMapa(m["zona"] as? Map<*, *>),
        )
    }
}
