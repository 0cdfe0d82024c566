/*
 * Tests for the guided gym circuit and for the intervals engine. The first test walks the circuit
 * on screen and checks the "serie" actions sent to the session endpoint as steps are reached and
 * undone. The others call GuiadoLogica, PlanIntervalos, MotorIntervalos and SalidaGps directly on
 * exercises built by ej, with no screen.
 */
package com.belradex.fitxo

import com.belradex.fitxo.servidor.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guided circuit and the intervals engine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GuiadoTest : PruebaFitXO() {
    @After fun cerrar() { GymVoz.descanso(c, 0) }
    /**
     * Skipping from "Go!" to "Rest" marks that step done: one "serie" arrives with hecha true and
     * the step's 40 seconds.
     */
    @Test fun elCircuitoGuiadoMarcaCadaPasoHecho() {
        arrancar(CUENTA_GYM)
        pulsar("Train"); pulsar("Gym")
        pulsar("Circuito core")
        pulsar("Guided")
        hay("Get ready")
        hay("Round 1 of 3")
        pulsar("Skip")
        hay("Go!")
        pulsar("Skip")
        hay("Rest")
        esperarLlegada("api/movil/sesion", "serie")
        val hecha = llegadas("api/movil/sesion", "serie").single().json
        assertEquals("true", hecha["hecha"]!!.jsonPrimitive.content)
        assertEquals("40", hecha["segundos"]!!.jsonPrimitive.content)
        // Back during the rest after the second step unmarks that step too, not only the first.
        pulsar("Skip")
        hay("Go!")
        pulsar("Skip")
        hay("Rest")
        pulsar("Back")
        // Waits for both unmarks, so going back during the second rest undoes the second step as
        // well as the first.
        esperarQue { llegadas("api/movil/sesion", "serie").count { it.json["hecha"]!!.jsonPrimitive.content == "false" } == 2 }
        val (hechas, deshechas) = llegadas("api/movil/sesion", "serie").map { it.json }.partition { it["hecha"]!!.jsonPrimitive.content == "true" }
        // The set ids marked done and the ones unmarked are the same set, so every step marked was
        // undone.
        assertEquals(hechas.map { it["setId"] }.toSet(), deshechas.map { it["setId"] }.toSet())
    }

    /**
     * Builds a timed exercise whose sets get ids made of the exercise id plus their number ("a1",
     * "a2", "a3"), each of 30 seconds and not yet done.
     */
    private fun ej(id: String, series: Int, unilateral: Boolean = false) = obj("id" to id, "nombre" to id, "porTiempo" to true, "unilateral" to unilateral,
        "series" to JsonArray((1..series).map { obj("id" to "$id$it", "segundos" to 30, "hecha" to false) }))

    @Test fun losPasosVanVueltaAVueltaYUnilateralPorLados() {
        // Two exercises of three sets give six steps ordered by round, one set of each exercise
        // per round.
        val pasos = GuiadoLogica.construir(listOf(ej("a", 3), ej("b", 3)), 0)
        assertEquals(6, pasos.size)
        assertEquals(listOf(1, 1, 2, 2, 3, 3), pasos.map { it.vuelta })
        // Cinco series a un lado y otro: tres vueltas, la última solo con la derecha.
        val lados = GuiadoLogica.construir(listOf(ej("z", 5, unilateral = true)), 0)
        // Five sets taken side by side start on the right and alternate, so they need three
        // rounds.
        assertEquals(3, lados.last().vueltas)
        assertEquals(listOf("derecha", "izquierda", "derecha", "izquierda", "derecha"), lados.map { it.lado })
    }

    @Test fun elPlanDeIntervalosSeRecorreYSeGuarda() {
        // Running 180 s plus walking 60 s, four times: 8 phases and 4 × 240 = 960 s; the map round
        // trip must give back an equal plan.
        val plan = PlanIntervalos(listOf(TramoPlan("correr", 180), TramoPlan("andar", 60)), 4)
        assertEquals(8, plan.fases().size)
        assertEquals(960, plan.totalS)
        assertEquals(plan, PlanIntervalos.deMapa(plan.aMapa()))
        assertEquals("4 × (Correr 3 min + Andar 1 min)", plan.texto(false))
        val motor = MotorIntervalos(plan, "correr")
        // A tick at 181, past the 180 of the first phase, moves the engine to the walking phase.
        motor.tic(181.0, 500.0, 150)
        assertEquals(1, motor.indice)
        assertEquals("andar", motor.tipoActual)
        // A copy restored mid-phase keeps the phase's heart rate: (120 + 100) / 2.
        motor.tic(200.0, 550.0, 120)
        // The restored copy closes the walk at 241 (180 + 60 = 240); the 150 of the first tick
        // fell in the running phase, so the walk's maximum is 120.
        val recuperado = MotorIntervalos.recuperar(motor.copia())!!
        recuperado.tic(241.0, 600.0, 100)
        assertEquals(110, recuperado.hechos.last().fc)
        assertEquals(120, recuperado.hechos.last().fcMax)
        // Sin plan guardado vale el primer atajo del deporte.
        assertNull(PlanIntervalos.deMapa(null))
        // With no saved plan, loUltimo gives the first shortcut for running.
        assertEquals(PlanIntervalos.atajos("correr").first(), SalidaGps.loUltimo(SalidaGps("correr"), null))
    }
}
