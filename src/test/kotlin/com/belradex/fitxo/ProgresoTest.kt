package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgresoTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun acciones(nombre: String) = Servidor.recibidas.filter { it.camino == "api/movil/pantalla" && it.json.texto("accion") == nombre }
        .map { it.json["campos"] as JsonObject }

    private fun pesar(texto: String) {
        ui.tocar("Add weight")
        ui.onNode(hasSetTextAction()).performTextReplacement(texto)
        ui.tocar("Save")
    }

    // S8: la pestaña Progreso muestra la evolución por periodos.
    @Test fun pestanaMuestraLaEvolucion() {
        AppPrueba.preparar()
        AppPrueba.abrir()
        ui.tocar("Progress")
        ui.ver("Weight"); ui.ver("Steps")
        ui.tocar("Month")
        assertTrue(Servidor.recibidas.any { it.camino == "api/movil/pantalla-progreso" })
    }

    // S8 + S9: /progreso?vista=cuerpo abre el cuerpo de hoy; dos pesos tecleados se guardan y se ven con su cambio.
    @Test fun cuerpoDeHoyGuardaElPesoTecleado() {
        AppPrueba.preparar()
        AppPrueba.abrir("progreso?vista=cuerpo")
        pesar("72,5")
        pesar("abc")
        val pesos = Servidor.recibidas.filter { it.metodo == "POST" && it.camino == "api/movil/pantalla-progreso" }.map { it.json.texto("valor") }
        assertEquals(listOf("72.5", "75.0"), pesos)
        ui.ver("75"); ui.ver("↑ +2.5 kg since the last one")
    }

    // S10: «Compartir» abre la hoja y pide la imagen del cuerpo.
    @Test fun compartirPideLaImagen() {
        AppPrueba.preparar()
        AppPrueba.abrir("progreso?vista=cuerpo")
        ui.tocar("Share")
        assertTrue(Servidor.recibidas.any { it.camino == "api/movil/compartir-cuerpo" })
    }

    // S11: el objetivo de sueño se guarda y vuelve a la página de sueño.
    @Test fun objetivoDeSuenoSeGuarda() {
        AppPrueba.preparar()
        AppPrueba.abrir("salud/objetivo-sueno")
        ui.ver("Your sleep goal")
        ui.tocar("Save")
        // With the recommended 8 h in use the field goes blank (the server keeps the recommended).
        assertEquals("", acciones("sueno.objetivo").single().texto("sleep_h"))
    }

    // S12: el plan de cintura cambia de nivel y la sesión de hoy sigue al nivel.
    @Test fun planCinturaCambiaDeNivel() {
        AppPrueba.preparar()
        AppPrueba.abrir("salud/cintura")
        ui.ver("Brisk walk")
        ui.tocar("Hard")
        assertEquals("intenso", acciones("cintura.nivel").single().texto("nivel"))
        ui.ver("Intervals")
    }
}
