/*
 * Drives the typed and photo routes of the meal proposal screen and checks both the requests sent
 * to api/movil/anadir and the totals shown. describir is the shared typed path. It opens the add
 * screen, waits for its first load, checks the length gate, then sends the text. ultima and lineas
 * read the newest body for an accion, so each assertion sees only the latest call.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.YO
import com.belradex.fitxo.ComidaPrueba.elegirFotos
import com.belradex.fitxo.ComidaPrueba.hoy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Describing a meal: the proposal, its review, recalculating and saving into the day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComidaIATest : PruebaFitXO() {
    @Before fun limpiar() = ComidaPrueba.limpiar()

    private fun campos() = ui.onAllNodes(hasSetTextAction())
    private fun ultima(accion: String) = llegadas("api/movil/anadir", accion).last().json
    /**
     * Throws when lineas is missing, so an absent field fails the test instead of comparing an
     * empty list.
     */
    private fun lineas(cuerpo: JsonObject) = (cuerpo["lineas"] as JsonArray).map { it as JsonObject }

    private fun describir(texto: String) {
        arrancar(YO)
        pulsar("Food")
        pulsar("Add food")
        esperarLlegada("api/movil/anadir")
        pulsar("✏️ Type")
        campos()[0].performTextInput("ab")
        // Under three letters there is nothing to calculate.
        ui.onNode(hasText("Calculate") and hasClickAction()).assertIsNotEnabled()
        // The text is replaced, not appended, so the request body carries exactly texto and the
        // check below holds.
        campos()[0].performTextReplacement(texto)
        pulsar("Calculate")
        esperarLlegada("api/movil/anadir", "proponerTexto")
        assertEquals(texto, ultima("proponerTexto").s("texto"))
    }

    @Test fun unaComidaDescritaSeRevisaYSeGuardaEnElDia() {
        describir("dos huevos y una tostada")
        hay("Huevo con pan tostado")
        hay("≈ 266 kcal")
        // The toast line is the one showing 30 g. At 0 g the total drops from 266 to 172, so the
        // 120 g of egg alone gives about 172 kcal and the 30 g of toast about 94.
        ui.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("0")
        hay("≈ 172 kcal")
        pulsar("✓ Save")
        esperarLlegada("api/movil/anadir", "guardar")
        val cuerpo = ultima("guardar")
        assertEquals(listOf(hoy, "texto"), listOf(cuerpo.s("fecha"), cuerpo.s("origen")))
        // The request still carries the toast line with 0 g; only the day view below shows it left
        // out.
        assertEquals(listOf("huevo" to "120", "tostada" to "0"), lineas(cuerpo).map { it.s("foodId") to it.s("gramos") })
        // Back on the day: the 0 g line was not stored.
        hay("Huevo con pan tostado")
        hay("1 food · tap to view")
    }

    @Test fun recalcularRespetaLasCantidadesYAnadeLaCorreccion() {
        describir("dos huevos")
        hay("≈ 172 kcal")
        ui.onNode(hasSetTextAction() and hasText("120")).performTextReplacement("60")
        campos()[campos().fetchSemanticsNodes().size - 1].performTextInput("y una manzana")
        pulsar("↻ Recalculate")
        esperarLlegada("api/movil/anadir", "recalcular")
        val cuerpo = ultima("recalcular")
        assertEquals("y una manzana", cuerpo.s("correccion"))
        // The recalculation sends the amounts as edited, 60 g instead of the 120 g proposed,
        // together with the correction text.
        assertEquals(listOf("Huevo" to "60"), lineas(cuerpo).map { it.s("nombre") to it.s("gramos") })
        // 60 g of egg (85.8 kcal) and one apple (93.6 kcal).
        hay("≈ 179 kcal")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun unasFotosSeSubenYDanLaPropuesta() {
        arrancar(YO)
        pulsar("Food")
        pulsar("Add food")
        esperarLlegada("api/movil/anadir")
        pulsar("📷 Photo")
        pulsar("Library")
        elegirFotos(2)
        pulsar("Calculate with 2 photos")
        esperarLlegada("api/movil/anadir", "proponerFotos")
        // Each of the two pictures goes up on its own to api/movil/foto before the proposal
        // request, which then names both by their ids.
        assertEquals(2, llegadas("api/movil/foto").size)
        assertEquals(2, (ultima("proponerFotos")["fotoIds"] as JsonArray).size)
        hay("Plato casero")
        hay("✓ Save")
    }
}
