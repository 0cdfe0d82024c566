package com.belradex.fitxo

import android.location.Address
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.dispositivos.SombraGeocoder
import com.belradex.fitxo.servidor.Servidor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.belradex.fitxo.GpsPrueba.CUENTA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GPS sports: the routes list, votes and following a route. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GpsRutasTest : PruebaFitXO() {
    @Before fun limpio() = GpsPrueba.limpiar(c)

    @Test fun rutasVotarYSeguir() {
        arrancar(CUENTA, "/entrenar/gps/correr")
        pulsar("Routes")
        hay("Vuelta al Retiro"); hay("Madrid Río")
        // Only the running routes.
        assertTrue(no("Casa de Campo"))
        pulsar("Vuelta al Retiro")
        hay("Follow this route")
        ui.onAllNodes(hasClickAction() and hasText(" 0"))[0].performClick()
        esperarLlegada("api/movil/rutas-destacadas", "votar")
        hay(" 1")
        assertEquals("1", llegadas("api/movil/rutas-destacadas", "votar").last().json["voto"].toString())
        pulsar("Follow this route")
        // Back on Record, with the route loaded as the one to follow.
        hay("Start")
        assertEquals("r-retiro", GpsGrabadora.rutaId)
        assertEquals(5, GpsGrabadora.rutaFantasma.size)
        hay("Vuelta al Retiro")
    }
    // From Routes, plan a route to a place found by name, routed by streets, and save it under a name.
    @Test @Config(qualifiers = "en") fun planificarHastaUnSitioYGuardarla() {
        SombraGeocoder.sitios += Address(java.util.Locale.US).apply {
            featureName = "Retiro Park"; setAddressLine(0, "Retiro Park, Madrid"); latitude = 40.415; longitude = -3.684
        }
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/gps/correr")
        // The Record tab's map follows the phone's GPS: the route starts where it is.
        hay("Start")
        GpsPrueba.correr(c, 1)
        pulsar("Routes"); pulsar("Plan a route")
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("retiro")
        pulsar("Retiro Park")
        // The leg from here to the park goes by streets.
        ui.waitUntil(10_000) { Servidor.recibidas.any { it.camino.startsWith("routed-foot/route/v1/foot/-3.700000,") && it.camino.endsWith(";-3.684000,40.415000") } }
        pulsar("Save route")
        campo("My route").performTextInput("To the Retiro")
        pulsar("Save")
        esperarLlegada("api/movil/gps", "planificada")
        val ruta = llegadas("api/movil/gps", "planificada").single().json
        assertEquals("To the Retiro", ruta.s("nombre"))
        // Not only the two ends: the streets between them.
        assertTrue((ruta["puntos"] as kotlinx.serialization.json.JsonArray).size > 2)
        ui.waitUntil(10_000) { GpsGrabadora.rutaNombre == "To the Retiro" }
    }
}
