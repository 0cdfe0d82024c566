package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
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

/** GPS sports: the routes list, votes and following a route (R6). */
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
}
