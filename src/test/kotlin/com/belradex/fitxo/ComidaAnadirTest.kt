package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.ayer
import com.belradex.fitxo.ComidaPrueba.enviadas
import com.belradex.fitxo.ComidaPrueba.ultima
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding food to a meal: search and quantity, creating a food, drinks, editing a food. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ComidaAnadirTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Before fun limpiar() { ComidaPrueba.limpiar(); ui.mainClock.autoAdvance = false }

    /** Comida tab → one of its add buttons → the add panel loaded. */
    private fun abrirPanel(boton: String) {
        AppPrueba.abrir()
        ui.tocar("Food")
        ui.tocar(boton)
        ui.hasta("panel") { Servidor.recibidas.any { it.metodo == "GET" && it.camino == "api/movil/anadir" } }
    }

    private fun crearKefir() = antes(
        "api/movil/anadir", "accion" to "crearAlimento", "nombre" to "Kéfir", "marca" to "", "kcal" to 60,
        "proteina" to 3.5, "hidratos" to 4, "grasa" to 3, "fibra" to null, "porcion" to 0, "liquido" to true,
    )

    @Test fun unAlimentoBuscadoSeApuntaEnElDiaElegido() {
        AppPrueba.preparar()
        abrirPanel("Add food")
        ui.onNodeWithContentDescription("Previous day").tocar()
        ui.hasta("ayer") { Servidor.recibidas.any { it.camino == "api/movil/anadir" && it.consulta["fecha"] == ayer } }
        ui.tocar("Search")
        val campo = ui.onNode(hasSetTextAction())
        campo.performTextInput("a")
        ui.mainClock.advanceTimeBy(1000)
        AppPrueba.esperar()
        // One letter sends nothing.
        assertTrue(enviadas("api/movil/anadir", "buscar").isEmpty())
        campo.performTextInput("r")
        ui.mainClock.advanceTimeBy(400)
        ui.hasta("búsqueda") { enviadas("api/movil/anadir", "buscar").isNotEmpty() }
        assertEquals("ar", ultima("api/movil/anadir", "buscar").s("q"))
        ui.tocar("＋ Arroz blanco cocido", true)
        ui.onNode(hasText("Add") and hasClickAction()).tocar()
        ui.hasta("apuntado") { enviadas("api/movil/anadir", "anadirAlimento").isNotEmpty() }
        val cuerpo = ultima("api/movil/anadir", "anadirAlimento")
        assertEquals(ayer, cuerpo.s("fecha"))
        assertEquals("arroz", cuerpo.s("foodId"))
        assertEquals("100", cuerpo.s("gramos"))
        assertTrue(cuerpo.s("slot") != null)
        // Back on the Comida tab, on that day, with the food in its meal.
        ui.esperarTexto("Yesterday")
        ui.esperarTexto("1 food · tap to view", true)
        assertEquals(ayer, enviadas("api/movil/pantalla-comida").last().consulta["fecha"])
    }

    @Test fun unVasoDeAguaSumaLiquidos() {
        AppPrueba.preparar()
        abrirPanel("Add drink")
        ui.tocar("💧 Add water · 250 ml")
        ui.esperarTexto("250 ml of water added.")
        assertEquals("250", ultima("api/movil/pantalla-comida", "agua").s("ml"))
    }

    @Test fun unAlimentoNuevoLiquidoSaleEnBebidas() {
        AppPrueba.preparar()
        abrirPanel("More")
        ui.tocar("Add new")
        ui.hasta("formulario") { ui.campos().size >= 8 }
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Kéfir")
        ui.onAllNodes(hasSetTextAction())[2].performTextInput("60")
        ui.onAllNodes(hasSetTextAction())[3].performTextInput("3,5")
        ui.onNode(isToggleable()).tocar()
        ui.tocar("Create food")
        ui.hasta("creado") { enviadas("api/movil/anadir", "crearAlimento").isNotEmpty() }
        val cuerpo = ultima("api/movil/anadir", "crearAlimento")
        assertEquals("60.0", cuerpo.s("kcal"))
        assertEquals("3.5", cuerpo.s("proteina"))
        assertEquals("true", cuerpo.s("liquido"))
        // The new food opens in the quantity sheet; closing it reloads the panel.
        ui.tocar("Descartar alimento personalizado")
        ui.tocar("🥤 Drinks")
        ui.esperarTexto("100 ml · 60 kcal", true)
    }

    @Test fun sinKcalElAlimentoNoSeCreaYSeVeElMotivo() {
        AppPrueba.preparar()
        abrirPanel("More")
        ui.tocar("Add new")
        ui.hasta("formulario") { ui.campos().size >= 8 }
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Kéfir")
        ui.tocar("Create food")
        ui.esperarTexto("The kcal per 100 g are missing.")
        assertEquals("null", ultima("api/movil/anadir", "crearAlimento")["kcal"].toString())
        ui.tocar("🥤 Drinks")
        assertTrue(!ui.hay("Kéfir", true))
    }

    @Test fun unAlimentoPropioSeEditaConComaDecimal() {
        AppPrueba.preparar()
        crearKefir()
        abrirPanel("More")
        ui.tocar("＋ Kéfir", true)
        ui.tocar("Editar alimento")
        ui.hasta("detalle") { enviadas("api/movil/anadir", "verAlimento").isNotEmpty() && ui.hay("60") }
        val kcal = ui.onNode(hasSetTextAction() and hasText("60"))
        // Not numbers: nothing is sent.
        kcal.performTextReplacement("abc")
        ui.tocar("Save")
        ui.esperarTexto("Kcal, protein, carbs and fat must be numbers.")
        assertTrue(enviadas("api/movil/anadir", "editarAlimento").isEmpty())
        ui.onNode(hasSetTextAction() and hasText("abc")).performTextReplacement("52,5")
        ui.tocar("Save")
        ui.hasta("editado") { enviadas("api/movil/anadir", "editarAlimento").isNotEmpty() }
        assertEquals("52.5", ultima("api/movil/anadir", "editarAlimento").s("kcal"))
    }
}
