/*
 * Exercises the ski home and Sierra Nevada's screens: marking a home resort and voting, requesting
 * a new resort, a run's sheet, the resort info, the weather and the offline download. portada and
 * sierraNevada sign in and wait for known text, so each step after them starts on a loaded screen.
 * Results are checked through what Servidor received, the app's fitxo preferences and the per-user
 * data Servidor keeps. The two top-level helpers at the end are shared with the other ski tests.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Skiing: the home, the station list and fichas, the station info and the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EsquiEstacionTest : PruebaFitXO() {
    @Before fun sinCache() = olvidarEsqui()
    /**
     * Waiting for La Molina means the station list has loaded before any tap.
     */
    private fun portada() { arrancar("prueba@fitxo.test", "/entrenar/esqui"); hay("La Molina") }
    private fun sierraNevada() { portada(); pulsar("Sierra Nevada"); hay("Runs and lifts") }

    @Test fun portadaMarcaMiEstacionYVota() {
        portada()
        pulsar("Vote")
        esperarLlegada("api/movil/esqui/votos")
        pulsar("My resort")
        esperarLlegada("api/movil/esqui/mi-estacion")
        // Exactly one votos request: tapping My resort must not send another vote.
        ui.waitUntil(5_000) { Servidor.recibidas.count { it.camino == "api/movil/esqui/votos" } == 1 }
        // What the stand-in stored comes back on the next visit.
        olvidarEsqui()
        arrancar(ruta = "/entrenar/esqui")
        hay("Sierra Nevada today")
        // The home resort is kept on the phone under esqui.miEstacion, while votes are kept per
        // account on Servidor as a set of station ids.
        assertEquals("sierra-nevada", c.getSharedPreferences("fitxo", 0).getString("esqui.miEstacion", null))
        assertEquals(setOf("la-molina"), Servidor.usuario("prueba@fitxo.test")!!.datos["esqui.votadas"])
    }

    @Test fun solicitarEstacionConNombreCortoNoSeManda() {
        portada()
        pulsar("Request a resort")
        // A one-letter name padded with spaces. hasSetTextAction finds the sheet's single text
        // field.
        ui.onNode(hasSetTextAction()).performTextInput(" B ")
        pulsar("Send")
        ui.waitForIdle()
        // waitForIdle lets any pending send finish before checking that none arrived.
        assertTrue(llegadas("api/movil/esqui/solicitud").isEmpty())
        ui.onNode(hasSetTextAction()).performTextReplacement("Baqueira")
        pulsar("Send")
        esperarLlegada("api/movil/esqui/solicitud")
        hay("Done")
        // nombre is compared as a JSON string, quotes included.
        assertEquals("\"Baqueira\"", llegadas("api/movil/esqui/solicitud")[0].json["nombre"].toString())
    }

    @Test fun listaYFichaDeUnaPista() {
        sierraNevada()
        pulsar("Runs and lifts")
        hay("By area")
        pulsar("Río")
        hay("Lifts to get there")
        hay("You haven't skied it yet.")
        // An id the station no longer has shows so instead of failing.
        enlace("fitos://entrenar/esqui/ficha?estacion=sierra-nevada&pista=p-nada")
        hay("This run no longer exists.")
    }

    @Test fun informacionDeLaEstacion() {
        sierraNevada()
        pulsar("La estación")
        hay("The resort")
        hay("Reviewed in December")
    }

    @Test fun meteoYParte() {
        sierraNevada()
        // The free-spaces line is already on Sierra Nevada's home, before Meteo is opened.
        hay("Free spaces: Principal 120")
        pulsar("Meteo")
        hay("Resort weather")
        hay("Feels like")
    }

    @Test fun laEstacionSeDescargaParaUsarSinConexion() {
        // Marks the active network as having internet and as unmetered before the resort opens, so
        // the download runs on such a network.
        val red = c.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(red).setNetworkCapabilities(red.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
        sierraNevada()
        pulsar("Download for offline use")
        // Only the Downloaded · prefix is checked, not the text after it.
        esperarQue { pantalla().any { it.startsWith("Downloaded · ") } }
        // The request must name the resort in its id query parameter.
        assertTrue(llegadas("api/movil/esqui/sin-conexion").any { it.consulta["id"] == "sierra-nevada" })
    }
}

/** The ski caches live as long as the process: each test starts without them. */
internal fun olvidarEsqui() = with(EsquiEstacionDatos) { memoria.clear(); fichas.clear(); partes.clear(); meteos.clear(); lineas.clear() }

/** Signed in, from the ski home into Sierra Nevada and on to its [enlace]. */
internal fun PruebaFitXO.desdeSierraNevada(enlace: String) {
    arrancar("prueba@fitxo.test", "/entrenar/esqui"); pulsar("Sierra Nevada"); pulsar(enlace)
}
