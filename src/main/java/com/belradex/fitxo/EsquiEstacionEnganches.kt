package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.Composable
import java.io.File

/** Enganches que la aplicación puede sustituir. */
object EsquiEstacionEnganches {
    /** Abre el plano 3D con las marcas y el encuadre del destino. */
    var abrirPlanoInfo: (
        navegador: Navegador,
        estacion: String,
        destino: EsquiInfoLogica.DestinoInfo,
    ) -> Unit = { nav, estacion, destino ->
        val marcas = destino.marcas.map { m ->
            EsquiPlano3DMarca(
                m.id, m.lat, m.lon, m.sf,
                m.hex, m.nombre, m.nombre,
            )
        }
        esquiPlano3DAbrir(
            nav,
            estacion,
            marcas,
            destino.encuadre,
            destino.pueblo,
            destino.remonte?.let { "remonte" to it },
        )
    }

    /** Contenido sin conexión. */
    var sinConexion: @Composable (estacion: String, html: String?, identificador: String?) -> Unit = { est, ruta, pdf ->
        ruta?.let { EsquiEstacionSinConexionPiezas.tarjetaSinConexion(est, it, pdf) }
    }

    /** El documento bajado, si hay. */
    var pdfBajado: (contexto: Context, estacion: String) -> File? = { c, estacion ->
        EsquiSinConexionCopia.pdf(c, estacion)
    }

    /** Visor del PDF bajado.  Recibe el fichero y la acción de cerrar. */
    var visorPdf: @Composable (archivo: File, alCerrar: () -> Unit) -> Unit = EsquiEstacionSinConexionPiezas.visorPdfSinConexion
}
