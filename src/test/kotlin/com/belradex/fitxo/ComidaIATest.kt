package com.belradex.fitxo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.enviadas
import com.belradex.fitxo.ComidaPrueba.hoy
import com.belradex.fitxo.ComidaPrueba.ultima
import com.belradex.fitxo.servidor.Servidor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Describing a meal: the proposal, its review, recalculating and saving into the day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ComidaIATest {
    @get:Rule val ui = createEmptyComposeRule()

    @Before fun limpiar() { ComidaPrueba.limpiar(); ui.mainClock.autoAdvance = false }

    private fun describir(texto: String) {
        AppPrueba.abrir()
        ui.tocar("Food")
        ui.tocar("Add food")
        ui.hasta("panel") { Servidor.recibidas.any { it.metodo == "GET" && it.camino == "api/movil/anadir" } }
        ui.tocar("✏️ Type")
        val campo = ui.onNode(hasSetTextAction())
        campo.performTextInput("ab")
        // Under three letters there is nothing to calculate.
        ui.onNode(hasText("Calculate") and hasClickAction()).assertIsNotEnabled()
        campo.performTextReplacement(texto)
        ui.tocar("Calculate")
        ui.hasta("propuesta") { enviadas("api/movil/anadir", "proponerTexto").isNotEmpty() }
        assertEquals(texto, ultima("api/movil/anadir", "proponerTexto").s("texto"))
    }

    private fun lineas(cuerpo: JsonObject) = (cuerpo["lineas"] as JsonArray).map { it as JsonObject }

    @Test fun unaComidaDescritaSeRevisaYSeGuardaEnElDia() {
        AppPrueba.preparar()
        describir("dos huevos y una tostada")
        ui.esperarTexto("Huevo con pan tostado")
        ui.esperarTexto("≈ 266 kcal")
        ui.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("0")
        ui.esperarTexto("≈ 172 kcal")
        ui.tocar("✓ Save")
        ui.hasta("guardado") { enviadas("api/movil/anadir", "guardar").isNotEmpty() }
        val cuerpo = ultima("api/movil/anadir", "guardar")
        assertEquals(hoy, cuerpo.s("fecha"))
        assertEquals("texto", cuerpo.s("origen"))
        assertEquals(listOf("huevo" to "120", "tostada" to "0"), lineas(cuerpo).map { it.s("foodId") to it.s("gramos") })
        // Back on the day: the 0 g line was not stored.
        ui.esperarTexto("Huevo con pan tostado", true)
        ui.esperarTexto("1 food · tap to view", true)
    }

    @Test fun recalcularRespetaLasCantidadesYAnadeLaCorreccion() {
        AppPrueba.preparar()
        describir("dos huevos")
        ui.esperarTexto("≈ 172 kcal")
        ui.onNode(hasSetTextAction() and hasText("120")).performTextReplacement("60")
        val correccion = ui.onAllNodes(hasSetTextAction())
        correccion[correccion.fetchSemanticsNodes().size - 1].performTextInput("y una manzana")
        ui.tocar("↻ Recalculate")
        ui.hasta("recalculado") { enviadas("api/movil/anadir", "recalcular").isNotEmpty() }
        val cuerpo = ultima("api/movil/anadir", "recalcular")
        assertEquals("y una manzana", cuerpo.s("correccion"))
        assertEquals(listOf("Huevo" to "60"), lineas(cuerpo).map { it.s("nombre") to it.s("gramos") })
        // 60 g of egg (85.8 kcal) and one apple (93.6 kcal).
        ui.esperarTexto("≈ 179 kcal")
    }
}
