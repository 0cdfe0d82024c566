package com.belradex.fitxo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belradex.fitxo.servidor.Servidor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** GPS sports: the screen, preparing and starting, the recording, finishing and uploading (R1–R4). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GpsGrabarTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val c get() = AppPrueba.contexto
    private fun prefs() = c.getSharedPreferences("fitxo", android.content.Context.MODE_PRIVATE)

    @Before fun antes() { GpsPrueba.preparar() }

    private fun empezar() {
        ui.onNodeWithText("  Empezar").performClick()
        // The 3-2-1 countdown runs on the clock.
        AppPrueba.esperar(80)
        ui.waitForIdle()
    }

    @Test fun laRutaEligeDeporteYPestana() {
        AppPrueba.abrir("/entrenar/gps/bici")
        ui.onNodeWithText("  Bici").assertExists()
        ui.onNodeWithText("  Empezar").assertExists()
        // bici has no Planes/Tiempos tabs; /entrenar/tiempos opens correr on Tiempos.
        assertTrue(ui.onAllNodesWithText("Planes").fetchSemanticsNodes().isEmpty())
    }

    @Test fun tiemposYDeporteVacio() {
        AppPrueba.abrir("/entrenar/tiempos")
        ui.waitUntil(5_000) { ui.onAllNodesWithText("Tus tiempos").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("  Correr").assertExists()
        // A path with no sport is running.
        AppPrueba.abrir("/entrenar/gps/")
        ui.onAllNodesWithText("  Correr").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test fun objetivoDeTiempoYEmpezar() {
        GpsPrueba.permisos()
        AppPrueba.abrir("/entrenar/gps/correr")
        ui.onNodeWithText("Objetivo: ninguno").performClick()
        ui.onNodeWithText("Tiempo").performClick()
        println("PREF " + prefs().getString("gps.salida.correr", null) + " nodos " + ui.onAllNodesWithText("Tiempo").fetchSemanticsNodes().map { it.boundsInRoot.toString() + it.config })
        println("T2 " + ui.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() })
        ui.onNodeWithText("30 min · a los 15:00 te aviso para dar la vuelta").assertExists()
        empezar()
        assertEquals(EstadoGps.GRABANDO, GpsGrabadora.estado())
        assertTrue(File(c.filesDir, "gps-salida.json").exists())
        assertEquals("tiempo", Red.json.parseToJsonElement(prefs().getString("gps.salida.correr", "")!!).let { (it as kotlinx.serialization.json.JsonObject).s("objetivo") })
    }

    @Test fun unaSalidaGuardadaDeOtroDeporteOPocosMinutos() {
        // Stored for bici under correr: ignored, and correr's default (the plan) has no session, so it runs free.
        prefs().edit().putString("gps.salida.correr", """{"deporte":"bici","objetivo":"tiempo","minutos":40}""").commit()
        AppPrueba.abrir("/entrenar/gps/correr")
        ui.onNodeWithText("Sin objetivo: te aviso cada km").assertExists()
        // Two minutes is below the minimum and comes back as five.
        prefs().edit().putString("gps.salida.bici", """{"deporte":"bici","objetivo":"tiempo","minutos":2}""").commit()
        AppPrueba.abrir("/entrenar/gps/bici")
        ui.onNodeWithText("5 min · a los 2:30 te aviso para dar la vuelta").assertExists()
    }

    @Test fun grabarConElGpsDelMovil() {
        GpsPrueba.permisos()
        AppPrueba.abrir("/entrenar/gps/correr")
        empezar()
        val srv = GpsPrueba.servicio()
        GpsPrueba.correr(112)
        // A fix with 80 m accuracy is not counted and does not move the dot.
        val antes = GpsGrabadora.g!!.distancia
        GpsPrueba.correr(1, precision = 80f, desde = 200)
        val g = GpsGrabadora.g!!
        assertEquals(antes, g.distancia, 0.0)
        assertEquals(1, g.parciales.size)
        assertEquals(300.0, g.parciales[0], 6.0)
        assertTrue(g.distancia in 1090.0..1120.0)
        assertEquals(40.4 + 111 * 0.00009, GpsGrabadora.posicion.value!!.lat, 1e-6)
        srv.destroy()
    }

    @Test fun terminarYSubir() {
        GpsPrueba.permisos()
        AppPrueba.abrir("/entrenar/gps/correr")
        empezar()
        val srv = GpsPrueba.servicio()
        GpsPrueba.correr(70)
        ui.onAllNodesWithText("  Pausa")[0].performClick()
        ui.onAllNodesWithText("  Terminar")[0].performClick()
        ui.waitForIdle()
        srv.destroy()
        ui.onNodeWithText("  Guardar").performClick()
        ui.waitUntil(5_000) { GpsGrabadora.g == null }
        val subida = Servidor.recibidas.last { it.camino == "api/movil/gps" && it.json["accion"] == null }
        assertEquals("correr", subida.json.s("tipo"))
        assertEquals(690.0, subida.json.d("distanciaM")!!, 10.0)
        assertFalse(File(c.filesDir, "gps-salida.json").exists())
        // The saved outing opens.
        ui.waitUntil(5_000) { ui.onAllNodesWithText("Carrera").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sinServidorLaSalidaSeQuedaYSeRecupera() {
        GpsPrueba.permisos()
        AppPrueba.abrir("/entrenar/gps/correr")
        empezar()
        val srv = GpsPrueba.servicio()
        GpsPrueba.correr(30)
        ui.onAllNodesWithText("  Pausa")[0].performClick()
        ui.onAllNodesWithText("  Terminar")[0].performClick()
        srv.destroy()
        Servidor.parar()
        ui.onNodeWithText("  Guardar").performClick()
        ui.waitUntil(10_000) {
            ui.onAllNodesWithText("Sin conexión: el recorrido sigue guardado en el móvil. Prueba otra vez.").fetchSemanticsNodes().isNotEmpty()
        }
        val copia = File(c.filesDir, "gps-salida.json").readText()
        // The app is gone (only its copy on disk is left); opened again on the same sport, it comes back.
        GpsGrabadora.olvidar(c)
        File(c.filesDir, "gps-salida.json").writeText(copia)
        Servidor.iniciar()
        AppPrueba.abrir("/entrenar/gps/correr")
        ui.waitUntil(5_000) { GpsGrabadora.g != null }
        assertEquals(EstadoGps.TERMINADO, GpsGrabadora.estado())
        ui.onNodeWithText("0,30").assertExists()
        ui.onNodeWithText("  Guardar").performClick()
        ui.waitUntil(5_000) { GpsGrabadora.g == null }
    }
}
