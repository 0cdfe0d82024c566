/*
 * Robolectric UI tests for the GPS outings history, the personal times and the training plans.
 * Each test starts from the state GpsPrueba.limpiar leaves, opens the app on a route with CUENTA
 * and drives the Compose screen by its visible texts. What the app sends is checked through
 * llegadas and esperarLlegada, keyed by endpoint and action, and recording state through
 * GpsGrabadora.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.belradex.fitxo.GpsPrueba.CUENTA
import com.belradex.fitxo.GpsPrueba.empezarGps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GPS sports: the outings history, personal times and training plans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GpsSalidasTest : PruebaFitXO() {
    /**
     * Runs before every test, so outings or a plan left by an earlier test never show up in this
     * one.
     */
    @Before fun limpio() = GpsPrueba.limpiar(c)

    @Test fun salidasYTiempos() {
        arrancar(CUENTA, "/entrenar/gps/correr")
        // Two uploads: 2000 in 660 s and 5000 in 1500 s, listed as 2.00 and 5.00; per km that is
        // 330 s and 300 s, so the best km is the 5:00 of the longer run.
        GpsPrueba.subida(2000.0, 660)
        GpsPrueba.subida(5000.0, 1500)
        pulsar("Outings")
        hay("5.00"); hay("2.00")
        hay("runs")
        pulsar("Times")
        hay("Your times")
        // Best km from the splits: 5:00 in the 5 km run.
        hay("1 km"); hay("5:00")
    }

    /**
     * Starting a plan sends a "plan" action with id "5k"; leaving it sends a second one with no
     * id, which the final asserts rely on.
     */
    @Test fun empezarYDejarUnPlan() {
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/plan")
        pulsar("5K")
        hay("Start \"5K\"?")
        pulsar("Start")
        esperarLlegada("api/movil/gps", "plan")
        hay("Today: ")
        assertEquals("\"5k\"", llegadas("api/movil/gps", "plan").last().json["id"].toString())
        // The plan running is not offered again.
        hay("OTHER PLANS")
        // A single "5K" node left means the running plan is absent from the other plans list.
        assertEquals(1, ui.onAllNodes(hasText("5K")).fetchSemanticsNodes().size)
        pulsar("Leave the plan")
        hay("Leave the plan?")
        // Once the question is open two clickable nodes read "Leave the plan"; the last one is
        // taken to confirm.
        ui.onAllNodes(hasClickAction() and hasText("Leave the plan")).onLast().performClick()
        ui.waitUntil(10_000) { llegadas("api/movil/gps", "plan").size == 2 }
        assertNull(llegadas("api/movil/gps", "plan").last().json["id"])
        hay("START A PLAN")
    }

    @Test fun unaCarreraGuiadaPorElPlan() {
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/plan")
        pulsar("5K"); pulsar("Start")
        pulsar("Start on phone")
        // Record, with today's session of the plan as the goal.
        hay("Today's plan session")
        // Starting the recording with a plan running must load that plan as the guide and label of
        // the recording.
        empezarGps()
        assertNotNull(GpsGrabadora.g!!.guiaPlan)
        assertTrue(GpsGrabadora.g!!.rotuloPlan != null)
    }
}
