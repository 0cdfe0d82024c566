package com.belradex.fitxo

import java.net.URLEncoder

object EsquiGrabacionPantallas {
    const val RUTA_REGISTRAR = "/entrenar/esqui/registrar"
    const val RUTA_COMO_LLEGAR = "/entrenar/esqui/ruta"
    const val RUTA_ESTADISTICAS = "/entrenar/esqui/estadisticas"
    const val RUTA_CLASIFICACION = "/entrenar/esqui/clasificacion"

    /** ¿Esta ruta (sin query) es una de las de grabación/ruta/estadísticas/clasificación? */
    fun esRuta(r: String): Boolean {
        // Query dropped so rutaComoLlegar output, with parameters, still matches RUTA_COMO_LLEGAR.
        val base = r.substringBefore('?')
        // Exact match: a trailing slash or subpath is not recognised.
        return base in setOf(RUTA_REGISTRAR, RUTA_COMO_LLEGAR, RUTA_ESTADISTICAS, RUTA_CLASIFICACION)
    }

    /** Codifica un valor de query con URLEncoder en UTF-8. */
    private fun codificar(t: String): String = URLEncoder.encode(t, "UTF-8")

    /** Ruta de "Cómo llegar" con estación, destino y título. */
    fun rutaComoLlegar(estacion: String, destino: String, titulo: String): String =
        "$RUTA_COMO_LLEGAR?estacion=${codificar(estacion)}&destino=${codificar(destino)}&titulo=${codificar(titulo)}"
}
