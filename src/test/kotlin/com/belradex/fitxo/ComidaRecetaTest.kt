/*
 * Walks the recipe editor through creating a recipe from a food already logged today, saving or
 * refusing to save it, adding a saved recipe to today, sharing, moving it to Foods, deleting it
 * and reading ingredients from text. Starting data is put in through ComidaPrueba before arrancar,
 * so the app finds it on its first load. recetaDesdeElAlimento and recetaGuardada are the two
 * entry paths the tests build on. Destructive actions are checked to send nothing until their
 * dialog is confirmed.
 */
package com.belradex.fitxo

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.YO
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.apuntar
import com.belradex.fitxo.ComidaPrueba.hoy
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The recipe editor: a new recipe from a logged food, saving, adding it today, sharing it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComidaRecetaTest : PruebaFitXO() {
    @Before fun limpiar() = ComidaPrueba.limpiar()

    /** Comida tab → the food's row menu → "Create recipe". */
    private fun recetaDesdeElAlimento() {
        // Logs 80 g of arroz today before the app starts, so the Comida tab opens with exactly one
        // food and that row's menu exists.
        apuntar("arroz", 80)
        arrancar(YO)
        pulsar("Food")
        pulsar("1 food · tap to view")
        // The row arrives with the day's data. fetchSemanticsNode throws until the row exists, and
        // runCatching turns that into a retry for up to ten seconds.
        ui.waitUntil(10_000) { runCatching { ui.onNodeWithContentDescription("More options for Arroz blanco cocido").fetchSemanticsNode() }.isSuccess }
        ui.onNodeWithContentDescription("More options for Arroz blanco cocido").performScrollTo().performClick()
        pulsar("Create recipe")
        esperarLlegada("api/movil/receta")
        // The editor is opened with id nueva and with the row's food and grams in the query, which
        // is how the 80 g reaches the new recipe.
        assertEquals(mapOf("id" to "nueva", "food" to "arroz", "g" to "80"), llegadas("api/movil/receta").last().consulta)
        hay("New recipe")
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction() and hasText("80")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun unaRecetaNuevaDesdeUnAlimentoSeGuarda() {
        recetaDesdeElAlimento()
        pulsar("✓ Save recipe")
        esperarLlegada("api/movil/receta", "guardar")
        val lineas = (llegadas("api/movil/receta", "guardar").last().json["lineas"] as JsonArray).map { it as JsonObject }
        // The saved amount comes back as 80.0 while the opening query had 80, so the editor sends
        // grams as a decimal.
        assertEquals(listOf("arroz" to "80.0"), lineas.map { it.s("foodId") to it.s("gramos") })
        hay("✓ Saved \"Arroz blanco cocido\"")
        // It leaves the editor, and the recipe is offered in the day's meal menu.
        ui.waitUntil(10_000) { no("✓ Save recipe") }
        // Without a food name, this content description belongs to the meal's own menu and not to
        // a food row's.
        ui.onNodeWithContentDescription("More options").performScrollTo().performClick()
        pulsar("Add to a recipe")
        hay("Arroz blanco cocido")
    }

    @Test fun sinCantidadesLaRecetaNoSeGuarda() {
        recetaDesdeElAlimento()
        // With the only amount set to 0, no ingredient has a quantity. The save is refused on the
        // phone and no guardar request is recorded.
        ui.onNode(hasSetTextAction() and hasText("80")).performTextReplacement("0")
        pulsar("✓ Save recipe")
        hay("Enter the amount for at least one ingredient.")
        assertTrue(llegadas("api/movil/receta", "guardar").isEmpty())
    }

    /** A saved recipe, opened from My foods → its ⋯ → Edit. */
    private fun recetaGuardada() {
        // Stores the recipe through the app's client before launch. Its 40 g of avena and 200 of
        // leche are what the share text and today's items are checked against.
        antes("api/movil/receta", "accion" to "guardar", "nombre" to "Desayuno de avena", "nombreAuto" to false,
            "lineas" to JsonArray(listOf(Red.obj("foodId" to "avena", "gramos" to 40), Red.obj("foodId" to "leche", "gramos" to 200))))
        arrancar(YO)
        pulsar("Food")
        pulsar("More")
        esperarLlegada("api/movil/anadir")
        pulsar("···")
        pulsar("Edit")
        hay("Edit recipe")
    }

    @Test fun unaRecetaGuardadaSeApuntaHoyYSeComparte() {
        recetaGuardada()
        pulsar("＋ Add today")
        esperarLlegada("api/movil/receta", "anadirHoy")
        hay("Logged for today.")
        pulsar("OK")
        pulsar("Share")
        // Share starts a chooser. The text to share sits in the intent the chooser wraps under
        // EXTRA_INTENT, and leche is listed in ml.
        actividad!!.onActivity { a ->
            val elegir = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, elegir.action)
            @Suppress("DEPRECATION") val texto = (elegir.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(texto, texto.startsWith("Desayuno de avena\n• Copos de avena · 40 g\n• Leche semidesnatada · 200 ml"))
        }
        // The recipe's foods are in today's meals.
        val dia = runBlocking { Red.get("api/movil/pantalla-comida?fecha=$hoy") }
        assertEquals(listOf("avena" to "40", "leche" to "200"), dia.objs("comidas").flatMap { it.objs("items") }.map { it.s("foodId") to it.s("gramos") })
    }

    @Test fun losIngredientesSeSacanDeUnTexto() {
        arrancar(YO)
        pulsar("Food")
        pulsar("More")
        esperarLlegada("api/movil/anadir")
        pulsar("＋ New recipe")
        esperarLlegada("api/movil/receta")
        hay("New recipe")
        val campos = ui.onAllNodes(hasSetTextAction())
        campos[campos.fetchSemanticsNodes().size - 1].performTextInput("dos huevos y una tostada")
        pulsar("Add")
        esperarLlegada("api/movil/receta", "desdeTexto")
        assertEquals("dos huevos y una tostada", llegadas("api/movil/receta", "desdeTexto").last().json.s("texto"))
        hay("Huevo")
        hay("Pan tostado")
    }

    @Test fun unaRecetaPasaAAlimentos() {
        recetaGuardada()
        pulsar("Move to Foods")
        hay("Move \"Desayuno de avena\" to Foods?")
        // The page button and the dialog's confirm both read Move to Foods; the last clickable one
        // is the dialog's.
        ui.onAllNodes(hasText("Move to Foods") and hasClickAction()).onLast().performClick()
        esperarLlegada("api/movil/receta", "aAlimento")
        hay("My foods and recipes")
        hay("Desayuno de avena")
    }

    @Test fun unaRecetaSeBorraTrasConfirmar() {
        recetaGuardada()
        pulsar("Delete recipe")
        hay("Delete \"Desayuno de avena\"? Anything you've already logged with it stays.")
        // Asking alone sends no borrar request; only the confirm below does.
        assertTrue(llegadas("api/movil/receta", "borrar").isEmpty())
        ui.onAllNodes(hasText("Delete recipe") and hasClickAction()).onLast().performClick()
        esperarLlegada("api/movil/receta", "borrar")
        ui.waitUntil(10_000) { no("Edit recipe") }
        hay("＋ New recipe")
        assertTrue(no("Desayuno de avena"))
    }
}
