package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.servidor.Servidor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The gym hub, the live session with its queue, and the gym voice (issue 23). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GymTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun aGym() = AppPrueba.preparar().let { AppPrueba.abrir() }.also { ui.tocar("Train"); ui.tocar("Gym"); ui.ver("Torso") }
    private fun sesion() = llamadas("api/movil/sesion").first().json["sessionId"]!!.jsonPrimitive.content
    private val prefs get() = AppPrueba.contexto.getSharedPreferences("fitxo", 0)

    @Test fun empezarUnaRutinaAbreLaSesionYLaPestanaLaMuestra() {
        val app = aGym()
        ui.tocar("Torso")
        ui.ver("Press banca con barra")
        assertEquals("r1", llamadas("api/movil/pantalla-entrenar").single().json["templateId"]!!.jsonPrimitive.content)
        // Con una sesión en curso no empieza otra: el aviso queda en el gym.
        app.close()
        AppPrueba.abrir(); ui.tocar("Train")
        ui.ver("Session in progress")
        ui.tocar("Gym")
        ui.tocar("Pierna")
        ui.ver("You already have a session in progress.")
    }

    @Test fun registrarUnDiaPasadoYLaFechaMal() {
        aGym()
        ui.tocar("Log")
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("ayer")
        ui.tocar("Log", 3)
        ui.ver("past date", parte = true)
        ui.tocar("Log")
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("2025-01-05")
        ui.tocar("Log", 3)
        val r = llamadas("api/movil/pantalla-entrenar").last().json
        assertEquals("2025-01-05", r["fecha"]!!.jsonPrimitive.content)
        val h = runBlocking { Red.get("api/movil/historial?n=30") }
        assertTrue(h.objs("entrenos").any { it.s("nombre") == "Torso" && it.s("fecha")!!.startsWith("2025-01-05") })
    }

    @Test fun unaSerieHechaSeVeYaYLaColaLaEntrega() {
        aGym()
        ui.tocar("Torso")
        ui.ver("0/9", parte = true)
        ui.tocarIcono("Done")
        ui.ver("1/9", parte = true)
        val serie = llamadas("api/movil/sesion").first { it.json["accion"]?.jsonPrimitive?.content == "serie" }.json
        assertEquals("true", serie["hecha"]!!.jsonPrimitive.content)
        AppPrueba.esperar()
        assertTrue(ColaGym.pendientes(sesion()).isEmpty())
        assertNull(prefs.getString("colaGym." + sesion(), null))
        ui.tocar("Finish session")
        ui.tocar("Finish")
        ui.ver("Session finished!")
        assertTrue(llamadas("api/movil/sesion").any { it.json["accion"]?.jsonPrimitive?.content == "terminar" })
        assertTrue(runBlocking { Red.get("api/movil/historial?n=30") }.objs("entrenos").first().s("nombre") == "Torso")
    }

    @Test fun unaSerieDesconocidaSeDescartaYAvisa() {
        aGym()
        ui.tocar("Torso")
        ui.tocarIcono("Done")
        ColaGym.meter(AppPrueba.contexto, sesion(), mapOf("accion" to "serie", "setId" to "nope", "hecha" to true))
        ui.ver("Unknown set.")
        AppPrueba.esperar()
        assertTrue(ColaGym.pendientes(sesion()).isEmpty())
    }

    @Test fun laVozDelGymSeGuardaYSiFallaVuelveLaAnterior() {
        aGym()
        ui.tocar("Voice")
        ui.tocar("Coach")
        assertEquals("entrenador", (accion("avisosVoz.guardar").single().json["campos"] as JsonObject)["avisos"]!!.jsonPrimitive.content)
        assertEquals(AvisosVozGps.ENTRENADOR, GpsGrabadora.avisosVoz(AppPrueba.contexto))
        Servidor.parar()
        try {
            ui.tocar("Discreet")
            ui.ver("Not saved:", parte = true)
            assertEquals(AvisosVozGps.ENTRENADOR, GpsGrabadora.avisosVoz(AppPrueba.contexto))
        } finally { Servidor.iniciar() }
    }
}

/** The offline queue started with the app (G7), in a class of its own: ColaGym starts once per process. */
@RunWith(RobolectricTestRunner::class)
class ColaGymTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun loQueQuedoEnLaColaSeEnviaAlArrancar() {
        AppPrueba.preparar()
        val s = runBlocking { Red.post("api/movil/pantalla-entrenar", Red.obj("accion" to "empezar", "templateId" to "r1")) }.s("sesionId")!!
        val serie = runBlocking { Red.get("api/movil/sesion?id=$s") }.objs("ejercicios")[0].objs("series")[1].s("id")!!
        val prefs = AppPrueba.contexto.getSharedPreferences("fitxo", 0)
        prefs.edit().putString("colaGym.$s", """[{"id":"m1","campos":{"accion":"serie","setId":"$serie","hecha":true}}]""")
            .putString("colaGym.otra", "{no es una lista}").commit()
        ColaGym::class.java.getDeclaredField("arrancada").apply { isAccessible = true }.setBoolean(ColaGym, false)
        AppPrueba.abrir()
        repeat(20) { if (prefs.contains("colaGym.$s")) AppPrueba.esperar() }
        val enviadas = llamadas("api/movil/sesion")
        assertEquals(listOf(serie), enviadas.map { it.json["setId"]!!.jsonPrimitive.content })
        assertNull(prefs.getString("colaGym.$s", null))
        assertEquals(1, runBlocking { Red.get("api/movil/sesion?id=$s") }.entero("hechas"))
    }
}
