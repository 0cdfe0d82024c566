/*
 * Bundles two composable lambdas: a card built from a station key, a route and an optional PDF
 * path, and a viewer for a PDF file with a close callback. The card keeps its
 * EsquiSinConexionEstacion across recompositions and calls alAbrir from an effect.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File

internal object EsquiEstacionSinConexionPiezas {
    internal val tarjetaSinConexion: @Composable (String, String, String?) -> Unit =
        { est: String, ruta: String, pdf: String? ->
            val context = LocalContext.current
            val estacion = remember(est) {
                // The key is est only, so a new route or PDF reuses this instance, while a new
                // station creates a fresh one.
                EsquiSinConexionEstacion.de(context, est)
            }
            // Opens the station again whenever the station, route or PDF changes
            LaunchedEffect(est, ruta, pdf) {
                estacion.alAbrir(ruta, pdf)
            }
            EsquiSinConexionTarjeta(estacion, ruta, pdf)
        }

    /**
     * Forwards the file and cerrar unchanged to EsquiSinConexionVisorPdf.
     */
    internal val visorPdfSinConexion: @Composable (File, () -> Unit) -> Unit =
        { f: File, cerrar: () -> Unit ->
            EsquiSinConexionVisorPdf(f, cerrar)
        }
}
