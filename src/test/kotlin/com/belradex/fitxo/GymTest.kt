/*
 * Robolectric UI tests for the gym hub, the live session, its offline queue and the gym voice,
 * plus a separate class that starts the queue along with the app. Each screen test reaches the hub
 * through aGym with the gym account and checks what reached the test server through llamadas and
 * llegadas. The queue keeps pending actions in the "fitxo" preferences under "colaGym." plus the
 * session id, and the tests read that key to see it drained. Servidor can be stopped to make a
 * save fail, and is started again in a finally block so later tests still have it.
 */
package com.belradex.fitxo

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.servidor.Servidor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech

/** The gym hub, the live session with its queue, and the gym voice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GymTest : PruebaFitXO() {
    /**
     * Opens the app with the gym account and waits for the "Torso" routine, so the hub is loaded;
     * tests that close the activity call it again to reopen.
     */
    private fun aGym() { arrancar(CUENTA_GYM); pulsar("Train"); pulsar("Gym"); hay("Torso") }
    /**
     * The same preferences file the queue stores pending actions in.
     */
    private val prefs get() = c.getSharedPreferences("fitxo", 0)
    @After fun cerrar() { GymVoz.descanso(c, 0) }
    /**
     * Waits up to 10 s for a "Done" button and ticks the first set.
     */
    private fun hecho() { ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Done")).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasContentDescription("Done"))[0].performClick() }

    // A text field in a dialog never gets idle under Robolectric with a screen size set (robolectric#8460).
    @Config(qualifiers = "en")
    @Test fun registrarUnDiaPasadoYLaFechaMal() {
        // Text that is not a date is refused with a "past date" message; the activity is then
        // closed and reopened before a well-formed day is tried.
        aGym()
        registrar("ayer")
        hay("past date")
        actividad!!.close(); aGym()
        registrar("2025-01-05")
        esperarQue { llamadas("api/movil/pantalla-entrenar").any { it.json["fecha"]?.jsonPrimitive?.content == "2025-01-05" } }
        // The logged day shows in the history as a Torso workout on that date.
        val h = runBlocking { Red.get("api/movil/historial?n=30") }
        assertTrue(h.objs("entrenos").any { it.s("nombre") == "Torso" && it.s("fecha")!!.startsWith("2025-01-05") })
    }
    private fun registrar(fecha: String) {
        pulsar("Log"); hay("Log a past day")
        // Clears the field first, so the typed text is the whole date.
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput(fecha)
        // The hub button and the dialog's button both read "Log"; the last matching node is the
        // one clicked.
        ui.onAllNodes(hasText("Log")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    @Test fun empezarUnaRutinaAbreLaSesionYLaPestanaLaMuestra() {
        aGym()
        pulsar("Torso")
        hay("Press banca con barra")
        // Opening a routine sends exactly one start request, with routine "r1".
        assertEquals("r1", llamadas("api/movil/pantalla-entrenar").single().json["templateId"]!!.jsonPrimitive.content)
        // Con una sesión en curso no empieza otra: el aviso queda en el gym.
        actividad!!.close()
        aGym()
        hay("Session in progress")
        pulsar("Pierna")
        hay("You already have a session in progress.")
    }

    @Test fun unaSerieHechaSeVeYaYLaColaLaEntrega() {
        aGym()
        pulsar("Torso")
        // The count of done sets moves to 1/9 on the tick itself, before the queue has delivered
        // it.
        hay("0/9")
        hecho()
        hay("1/9")
        esperarLlegada("api/movil/sesion", "serie")
        assertEquals("true", llegadas("api/movil/sesion", "serie").first().json["hecha"]!!.jsonPrimitive.content)
        // Once delivered the queue holds nothing for the session and its preferences key is
        // removed.
        ui.waitUntil(10_000) { ColaGym.pendientes(sesionGym()).isEmpty() }
        assertNull(prefs.getString("colaGym." + sesionGym(), null))
        pulsar("Finish session")
        pulsar("Finish")
        hay("Session finished!")
        assertTrue(llegadas("api/movil/sesion", "terminar").isNotEmpty())
        assertEquals("Torso", runBlocking { Red.get("api/movil/historial?n=30") }.objs("entrenos").first().s("nombre"))
    }

    @Test fun unaSerieDesconocidaSeDescartaYAvisa() {
        aGym()
        pulsar("Torso")
        hay("0/9")
        hecho()
        hay("1/9")
        esperarLlegada("api/movil/sesion", "serie")
        // Queues a set id the server does not know, after the real set has arrived.
        ColaGym.meter(c, sesionGym(), mapOf("accion" to "serie", "setId" to "nope", "hecha" to true))
        // The stand-in refuses it; the queue drops it (the error shows until the reload that follows).
        esperarQue { llamadas("api/movil/sesion").any { it.json["setId"]?.jsonPrimitive?.content == "nope" } && ColaGym.pendientes(sesionGym()).isEmpty() }
        hay("1/9")
    }

    @Test fun laVozDelGymSeGuardaYSiFallaVuelveLaAnterior() {
        // The speech engine lives as long as the process: a rerun in the same JVM starts without one, as a new process does.
        GpsVoz::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(null, null)
        GpsVoz::class.java.getDeclaredField("listo").apply { isAccessible = true }.set(null, false)
        aGym()
        pulsar("Voice")
        pulsar("Coach")
        // Choosing "Coach" saves "entrenador" to the server and the local setting reads
        // ENTRENADOR.
        esperarLlegada("api/movil/pantalla", "avisosVoz.guardar")
        assertEquals("entrenador", (llegadas("api/movil/pantalla", "avisosVoz.guardar").single().json["campos"] as JsonObject)["avisos"]!!.jsonPrimitive.content)
        ui.waitUntil(10_000) { GpsGrabadora.avisosVoz(c) == AvisosVozGps.ENTRENADOR }
        // With headphones on, a set ticked on the phone is announced with its rest.
        pulsar("Done")
        // Adds wired headphones as an output device, which the set announcement needs.
        shadowOf(c.getSystemService(AudioManager::class.java))
            .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false)
        pulsar("Torso")
        hay("0/9")
        hecho()
        // Two seconds on the main looper let the announcement be queued before the engine reports
        // ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Robolectric's speech engine never says it is ready: it is, now.
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(voz.spokenTextList.toString(), voz.spokenTextList.any { " Rest " in it })
        pulsar("Voice")
        // With the server stopped, choosing "Discreet" cannot be saved: "Not saved:" shows and the
        // setting stays ENTRENADOR.
        Servidor.parar()
        try {
            pulsar("Discreet")
            hay("Not saved:")
            assertEquals(AvisosVozGps.ENTRENADOR, GpsGrabadora.avisosVoz(c))
        } finally { Servidor.iniciar() }
    }
}

/** The offline queue started with the app, in a class of its own: ColaGym starts once per process. */
@RunWith(RobolectricTestRunner::class)
class ColaGymTest : PruebaFitXO() {
    @Test fun loQueQuedoEnLaColaSeEnviaAlArrancar() {
        Sesion.guardar(c, Servidor.abrirSesion(CUENTA_GYM))
        // Opens a session through the network layer and takes the second set of its first
        // exercise.
        val s = runBlocking { Red.post("api/movil/pantalla-entrenar", Red.obj("accion" to "empezar", "templateId" to "r1")) }.s("sesionId")!!
        val serie = runBlocking { Red.get("api/movil/sesion?id=$s") }.objs("ejercicios")[0].objs("series")[1].s("id")!!
        val prefs = c.getSharedPreferences("fitxo", 0)
        // One well-formed queue entry for that set, and a key under the same prefix whose value is
        // not a JSON list.
        prefs.edit().putString("colaGym.$s", """[{"id":"m1","campos":{"accion":"serie","setId":"$serie","hecha":true}}]""")
            .putString("colaGym.otra", "{no es una lista}").commit()
        // Clears the flag that lets ColaGym start only once per process, so starting the app
        // starts it again.
        ColaGym::class.java.getDeclaredField("arrancada").apply { isAccessible = true }.setBoolean(ColaGym, false)
        arrancar()
        // Only the valid set reaches the server, the bad entry sends nothing, and the session then
        // counts one set done.
        ui.waitUntil(10_000) { !prefs.contains("colaGym.$s") }
        assertEquals(listOf(serie), llamadas("api/movil/sesion").map { it.json["setId"]!!.jsonPrimitive.content })
        assertEquals(1, runBlocking { Red.get("api/movil/sesion?id=$s") }.entero("hechas"))
    }
}
