/*
 * Builds the map lines for a station, listing the recorded route after every station line.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

object EsquiGrabacionMapa {
    const val ABAJO = 0.24

    /** Líneas de la estación más la ruta recorrida dibujada encima. */
    fun lineas(e: EsquiPistasHoyLogica.Estacion, ruta: List<Pair<Double, Double>>): List<LineaMapa> {
        val out = mutableListOf<LineaMapa>()
        for (l in e.lineas) {
            // Black pistes get a wider white line first, so the coloured line added next shows a
            // white edge.
            if (l.negra) out.add(LineaMapa(l.puntos, Color.White, 5.5f, 0.9f))
            out.add(LineaMapa(l.puntos, colorHex(l.hex, Color(0xFF8A8F98)), if (l.remonte) 2f else 3.5f))
        }
        // A line needs at least two points, so an empty or single-point route adds nothing.
        if (ruta.size > 1) {
            out.add(LineaMapa(ruta, Color.White, 7f))
            out.add(LineaMapa(ruta, colorHex("#D946EF"), 4f))
        }
        return out
    }
}
