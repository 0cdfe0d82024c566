/*
 * Robolectric Compose tests of the add-food panel. abrirPanel opens the Food tab and one of its
 * add buttons, then waits for api/movil/anadir. The tests drive search, quantity, recent meals,
 * water and custom foods, and read back the JSON body of the last request per action. Before each
 * test, ComidaPrueba.limpiar runs, and some tests seed data through apuntar or antes before the
 * app starts.
 */
package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.YO
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.apuntar
import com.belradex.fitxo.ComidaPrueba.ayer
import com.belradex.fitxo.servidor.Servidor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding food to a meal: search and quantity, creating a food, drinks, editing a food. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComidaAnadirTest : PruebaFitXO() {
    /**
     * ComidaPrueba.limpiar() runs before every test in this class.
     */
    @Before fun limpiar() = ComidaPrueba.limpiar()

    /** Comida tab → one of its add buttons → the add panel loaded. */
    private fun abrirPanel(boton: String) {
        arrancar(YO)
        pulsar("Food")
        pulsar(boton)
        esperarLlegada("api/movil/anadir")
    }
    /**
     * ultima() returns the JSON body of the latest request with that action, and throws if there
     * is none.
     */
    private fun ultima(accion: String) = llegadas("api/movil/anadir", accion).last().json
    private fun campos() = ui.onAllNodes(hasSetTextAction())
    /**
     * tocar() fires the node's click action directly rather than injecting a touch, so it does not
     * depend on where the node lies on screen.
     */
    private fun SemanticsNodeInteraction.tocar() = performSemanticsAction(SemanticsActions.OnClick)

    @Test fun unAlimentoBuscadoSeApuntaEnElDiaElegido() {
        abrirPanel("Add food")
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Previous day")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Previous day").performClick()
        // Changing the day reloads the panel with fecha set to yesterday.
        ui.waitUntil(10_000) { llegadas("api/movil/anadir").any { it.consulta["fecha"] == ayer } }
        pulsar("Search")
        campos()[0].performTextInput("a")
        // With one letter, even a full second of test clock sends no search.
        ui.mainClock.advanceTimeBy(1000)
        // One letter sends nothing.
        assertTrue(llegadas("api/movil/anadir", "buscar").isEmpty())
        campos()[0].performTextInput("r")
        // With a second letter, 400 ms is enough for the search to go out with q="ar".
        ui.mainClock.advanceTimeBy(400)
        esperarLlegada("api/movil/anadir", "buscar")
        assertEquals("ar", ultima("buscar").s("q"))
        pulsar("＋ Arroz blanco cocido")
        ui.onNode(hasText("Add") and hasClickAction()).tocar()
        esperarLlegada("api/movil/anadir", "anadirAlimento")
        val cuerpo = ultima("anadirAlimento")
        // Adding without changing the quantity sends yesterday's date, "arroz" and the default 100
        // g, together with some slot.
        assertEquals(listOf(ayer, "arroz", "100"), listOf(cuerpo.s("fecha"), cuerpo.s("foodId"), cuerpo.s("gramos")))
        assertTrue(cuerpo.s("slot") != null)
        // Back on the Comida tab, on that day, with the food in its meal.
        hay("Yesterday")
        hay("1 food · tap to view")
    }

    @Test fun lasComidasRecientesDelTramoSeCopianAlDia() {
        Sesion.guardar(c, Servidor.abrirSesion(YO))
        val slot = runBlocking { Red.get("api/movil/anadir") }.s("slot")!!
        apuntar("arroz", 100, slot, ayer); apuntar("tomate", 100, slot, ayer)
        abrirPanel("Add food")
        // The usual foods of this slot, and yesterday's meal in it.
        hay("＋ Tomate")
        // A recent meal is labelled with its date and total energy. 100 g of rice (130 kcal) plus
        // 100 g of tomato (18 kcal) gives 148 kcal.
        pulsar("$ayer · 148 kcal")
        esperarLlegada("api/movil/anadir", "copiarComida")
        // The meal id follows the pattern m-<date>-<slot>.
        assertEquals("m-$ayer-$slot", ultima("copiarComida").s("mealId"))
        hay("Today")
        // The copy lands on today, which then shows both foods.
        hay("2 foods · tap to view")
    }

    @Test fun unVasoDeAguaSumaLiquidos() {
        abrirPanel("Add drink")
        pulsar("💧 Add water · 250 ml")
        hay("250 ml of water added.")
        // The water button sends 250 ml to api/movil/pantalla-comida with the "agua" action.
        assertEquals("250", llegadas("api/movil/pantalla-comida", "agua").last().json.s("ml"))
    }

    @Test fun unAlimentoNuevoLiquidoSaleEnBebidas() {
        abrirPanel("More")
        pulsar("Add new")
        // The form is ready once at least eight text fields exist. Fields 0, 2 and 3 are filled,
        // and the body shows that they become the name, kcal and protein.
        ui.waitUntil(10_000) { campos().fetchSemanticsNodes().size >= 8 }
        campos()[0].performTextInput("Kéfir")
        campos()[2].performTextInput("60")
        campos()[3].performTextInput("3,5")
        // The form's only toggle marks the food as liquid.
        ui.onNode(isToggleable()).tocar()
        pulsar("Create food")
        esperarLlegada("api/movil/anadir", "crearAlimento")
        val cuerpo = ultima("crearAlimento")
        // "3,5" is sent as 3.5, and kcal as the number 60.0.
        assertEquals(listOf("60.0", "3.5", "true"), listOf(cuerpo.s("kcal"), cuerpo.s("proteina"), cuerpo.s("liquido")))
        // The new food opens in the quantity sheet; closing it reloads the panel.
        pulsar("Descartar alimento personalizado")
        pulsar("🥤 Drinks")
        hay("100 ml · 60 kcal")
    }

    @Test fun sinKcalElAlimentoNoSeCreaYSeVeElMotivo() {
        abrirPanel("More")
        pulsar("Add new")
        ui.waitUntil(10_000) { campos().fetchSemanticsNodes().size >= 8 }
        campos()[0].performTextInput("Kéfir")
        pulsar("Create food")
        hay("The kcal per 100 g are missing.")
        // The request still goes out with kcal as JSON null, and no such food appears among the
        // drinks.
        assertEquals("null", ultima("crearAlimento")["kcal"].toString())
        pulsar("🥤 Drinks")
        assertTrue(no("Kéfir"))
    }

    @Test fun unAlimentoPropioSeEditaConComaDecimal() {
        // The custom food is created through the server before the app starts.
        antes("api/movil/anadir", "accion" to "crearAlimento", "nombre" to "Kéfir", "marca" to "", "kcal" to 60,
            "proteina" to 3.5, "hidratos" to 4, "grasa" to 3, "fibra" to null, "porcion" to 0, "liquido" to true)
        abrirPanel("More")
        pulsar("＋ Kéfir")
        pulsar("Editar alimento")
        esperarLlegada("api/movil/anadir", "verAlimento")
        // The edit form is ready once a text field holds the stored kcal, "60".
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction() and hasText("60")).fetchSemanticsNodes().isNotEmpty() }
        // Not numbers: nothing is sent.
        ui.onNode(hasSetTextAction() and hasText("60")).performTextReplacement("abc")
        pulsar("Save")
        hay("Kcal, protein, carbs and fat must be numbers.")
        assertTrue(llegadas("api/movil/anadir", "editarAlimento").isEmpty())
        // A decimal comma is accepted on edit: "52,5" is sent as "52.5".
        ui.onNode(hasSetTextAction() and hasText("abc")).performTextReplacement("52,5")
        pulsar("Save")
        esperarLlegada("api/movil/anadir", "editarAlimento")
        assertEquals("52.5", ultima("editarAlimento").s("kcal"))
    }
}
