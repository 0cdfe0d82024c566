package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertTrue
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgresoTest : PruebaFitXO() {
    private val yo = "prueba@fitxo.test"
    private fun acciones(nombre: String) = llegadas("api/movil/pantalla", nombre).map { it.json["campos"] as JsonObject }
    private fun pesos() = Servidor.recibidas.filter { it.metodo == "POST" && it.camino == "api/movil/pantalla-progreso" }.map { it.json.texto("valor") }

    private fun pesar(texto: String) {
        val antes = pesos().size
        pulsar("Add weight")
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasSetTextAction()).performTextReplacement(texto)
        pulsar("Save")
        // The answer closes the sheet: waited for off the compose clock, as a user would.
        repeat(200) { if (pesos().size == antes) Thread.sleep(25) }
        Thread.sleep(300)
    }

    // La pestaña Progreso muestra la evolución por periodos.
    @Test fun pestanaMuestraLaEvolucion() {
        arrancar(yo)
        pulsar("Progress")
        hay("Weight"); hay("Steps")
        pulsar("Month")
        esperarLlegada("api/movil/pantalla-progreso")
    }

    // /progreso?vista=cuerpo abre el cuerpo de hoy; dos pesos tecleados se guardan y se ven con su cambio.
    @Test fun cuerpoDeHoyGuardaElPesoTecleado() {
        arrancar(yo, "progreso?vista=cuerpo")
        pesar("72,5")
        pesar("abc")
        assertEquals(listOf("72.5", "75.0"), pesos())
        hay("75"); hay("↑ +2.5 kg since the last one")
    }

    // «Compartir» abre la hoja con la imagen del cuerpo; se comparte y se guarda en la galería.
    @Test fun compartirYGuardarLaImagenDelCuerpo() {
        arrancar(yo, "progreso?vista=cuerpo")
        pulsar("Share")
        // The sheet's spinner never idles while the picture loads: waited for off the compose clock.
        repeat(200) { if (no("Save to gallery") || llegadas("api/movil/compartir-cuerpo").isEmpty()) { ui.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertEquals("cuadrado", llegadas("api/movil/compartir-cuerpo").single().consulta["formato"])
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Preview")).fetchSemanticsNodes().isNotEmpty() }
        pulsar("Share…")
        val hoja = shadowOf(c as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, hoja.action)
        assertEquals("image/png", (hoja.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.type)
        // The gallery's provider is not there under Robolectric: the first image inserted gets id 1.
        val galeria = java.io.ByteArrayOutputStream()
        shadowOf(c.contentResolver).registerOutputStream(android.net.Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), galeria)
        pulsar("Save to gallery")
        hay("Saved to gallery")
        val guardada = shadowOf(c.contentResolver).insertStatements.single().contentValues
        assertTrue(guardada.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("fitxo-cuerpo-cuadrado-"))
        assertEquals("Pictures/FitXO", guardada.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("PNG", String(galeria.toByteArray(), 1, 3))
    }

    // El objetivo de sueño se guarda y vuelve a la página de sueño.
    @Test fun objetivoDeSuenoSeGuarda() {
        arrancar(yo, "salud/objetivo-sueno")
        hay("Your sleep goal")
        pulsar("Save")
        esperarLlegada("api/movil/pantalla", "sueno.objetivo")
        // With the recommended 8 h in use the field goes blank (the server keeps the recommended).
        assertEquals("", acciones("sueno.objetivo").single().texto("sleep_h"))
    }

    // El plan de cintura cambia de nivel y la sesión de hoy sigue al nivel.
    @Test fun planCinturaCambiaDeNivel() {
        arrancar(yo, "salud/cintura")
        hay("Brisk walk")
        pulsar("Hard")
        esperarLlegada("api/movil/pantalla", "cintura.nivel")
        assertEquals("intenso", acciones("cintura.nivel").single().texto("nivel"))
        hay("Intervals")
    }
}
