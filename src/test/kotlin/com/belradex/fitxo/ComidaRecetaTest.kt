package com.belradex.fitxo

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.apuntar
import com.belradex.fitxo.ComidaPrueba.enviadas
import com.belradex.fitxo.ComidaPrueba.hoy
import com.belradex.fitxo.ComidaPrueba.ultima
import com.belradex.fitxo.servidor.Servidor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The recipe editor: a new recipe from a logged food, saving, adding it today, sharing it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ComidaRecetaTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Before fun limpiar() { ComidaPrueba.limpiar(); ui.mainClock.autoAdvance = false }

    /** Comida tab → the food's row menu → "Create recipe". */
    private fun recetaDesdeElAlimento() {
        apuntar("arroz", 80)
        AppPrueba.abrir()
        ui.tocar("Food")
        ui.tocar("1 food · tap to view", true)
        ui.esperarTexto("More options for Arroz blanco cocido")
        ui.onNodeWithContentDescription("More options for Arroz blanco cocido").tocar()
        ui.tocar("Create recipe")
        ui.hasta("borrador") { Servidor.recibidas.any { it.metodo == "GET" && it.camino == "api/movil/receta" } }
        val q = Servidor.recibidas.last { it.camino == "api/movil/receta" }.consulta
        assertEquals(mapOf("id" to "nueva", "food" to "arroz", "g" to "80"), q)
        ui.esperarTexto("New recipe")
        ui.hasta("línea") { ui.onAllNodes(hasSetTextAction() and hasText("80")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun unaRecetaNuevaDesdeUnAlimentoSeGuarda() {
        AppPrueba.preparar()
        recetaDesdeElAlimento()
        ui.tocar("✓ Save recipe")
        ui.hasta("guardada") { enviadas("api/movil/receta", "guardar").isNotEmpty() }
        val lineas = (ultima("api/movil/receta", "guardar")["lineas"] as JsonArray).map { it as JsonObject }
        assertEquals(listOf("arroz" to "80.0"), lineas.map { it.s("foodId") to it.s("gramos") })
        ui.esperarTexto("✓ Saved \"Arroz blanco cocido\"")
        // It leaves the editor, and the recipe is offered in the day's meal menu.
        ui.hasta("fuera") { !ui.hay("✓ Save recipe") }
        ui.onNodeWithContentDescription("More options").tocar()
        ui.tocar("Add to a recipe")
        ui.esperarTexto("Arroz blanco cocido")
    }

    @Test fun sinCantidadesLaRecetaNoSeGuarda() {
        AppPrueba.preparar()
        recetaDesdeElAlimento()
        ui.onNode(hasSetTextAction() and hasText("80")).performTextReplacement("0")
        ui.tocar("✓ Save recipe")
        ui.esperarTexto("Enter the amount for at least one ingredient.")
        assertTrue(enviadas("api/movil/receta", "guardar").isEmpty())
    }

    @Test fun unaRecetaGuardadaSeApuntaHoyYSeComparte() {
        AppPrueba.preparar()
        antes("api/movil/receta", "accion" to "guardar", "nombre" to "Desayuno de avena", "nombreAuto" to false,
            "lineas" to JsonArray(listOf(Red.obj("foodId" to "avena", "gramos" to 40), Red.obj("foodId" to "leche", "gramos" to 200))))
        val escena = AppPrueba.abrir()
        ui.tocar("Food")
        ui.tocar("More")
        ui.hasta("panel") { Servidor.recibidas.any { it.metodo == "GET" && it.camino == "api/movil/anadir" } }
        ui.tocar("···")
        ui.tocar("Edit")
        ui.esperarTexto("Edit recipe")
        ui.tocar("＋ Add today")
        ui.hasta("apuntada") { enviadas("api/movil/receta", "anadirHoy").isNotEmpty() }
        ui.esperarTexto("Logged for today.")
        ui.onNode(hasText("OK") and hasClickAction()).tocar()
        ui.tocar("Share")
        escena.onActivity { a ->
            val elegir = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, elegir.action)
            @Suppress("DEPRECATION") val texto = (elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(texto, texto.startsWith("Desayuno de avena\n• Copos de avena · 40 g\n• Leche semidesnatada · 200 ml"))
        }
        // The recipe's foods are in today's meals.
        val items = ComidaPrueba.dia(hoy).objs("comidas").flatMap { it.objs("items") }.map { it.s("foodId") to it.s("gramos") }
        assertEquals(listOf("avena" to "40", "leche" to "200"), items)
    }
}
