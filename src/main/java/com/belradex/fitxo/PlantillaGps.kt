package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences

object PlantillaGps {
    private fun prefs(c: Context) = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    // Clave por deporte: "gps.salida.<deporte>". El JSON se guarda en las prefs "fitxo"; si no se
    // puede leer, null.
    private fun leerMapa(c: Context, clave: String): Map<*, *>? = runCatching {
        // runCatching is inline, so this return leaves leerMapa with null.
        val s = prefs(c).getString(clave, null) ?: return null
        // A parse error is caught by runCatching and also gives null.
        GpsGrabadora.deJson(Red.json.parseToJsonElement(s)) as? Map<*, *>
    }.getOrNull()

    /** La salida guardada de este deporte, o la de por defecto si nunca se guardó nada. */
    fun leer(c: Context, tipo: String): SalidaGps =
        SalidaGps.deMapa(leerMapa(c, "gps.salida.$tipo"), tipo)
            ?: SalidaGps(tipo, if (tipo == "correr") ObjetivoGps.PLAN else ObjetivoGps.LIBRE)

    fun guardar(c: Context, s: SalidaGps) {
        // The key uses s.deporte, so it is only read back by leer() with the same tipo.
        prefs(c).edit().putString("gps.salida.${s.deporte}", GpsGrabadora.aJson(s.aMapa()).toString()).apply()
    }

    /** La última serie de intervalos guardada para este deporte, o null si no hay ninguna, es
     *  libre o no es válida. */
    fun ultimosTramos(c: Context, tipo: String): PlanIntervalos? =
        PlanIntervalos.deMapa(leerMapa(c, "gps.salida.$tipo.tramos"))?.takeIf { !it.libre && it.valido }

    fun guardarTramos(c: Context, tipo: String, p: PlanIntervalos) {
        // Free or empty plans are not written, so the last valid series is kept.
        if (p.libre || p.bloque.isEmpty()) return
        prefs(c).edit().putString("gps.salida.$tipo.tramos", GpsGrabadora.aJson(p.aMapa()).toString()).apply()
    }
}
