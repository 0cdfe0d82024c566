/*
 * Robolectric Compose tests of the Food tab for one day. They cover moving between days, the kcal
 * summary, meal and row menus, supplements and the weekly menu. Data is seeded through
 * ComidaPrueba (apuntar, antes) before the app starts, the screen is driven by text, content
 * descriptions and row geometry, and the tests check the actions sent to
 * api/movil/pantalla-comida. Unlabelled row buttons are found by position in tocarJunto.
 */
package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.belradex.fitxo.ComidaPrueba.YO
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.apuntar
import com.belradex.fitxo.ComidaPrueba.ayer
import com.belradex.fitxo.ComidaPrueba.hoy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Comida tab: the day, its summary, meals and their menus, supplements of the day, the weekly menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComidaDiaTest : PruebaFitXO() {
    /**
     * ComidaPrueba.limpiar() runs before every test in this class.
     */
    @Before fun limpiar() = ComidaPrueba.limpiar()

    private fun abrirComida() {
        arrancar(YO)
        pulsar("Food")
        hay("Today")
    }
    /**
     * ultima() returns the JSON body of the latest request to that path with that action.
     */
    private fun ultima(camino: String, accion: String) = llegadas(camino, accion).last().json

    @Test fun elDiaVaAtrasYVuelveAHoy() {
        apuntar("arroz", 100, fecha = ayer)
        abrirComida()
        // The first load sends no query at all, and today is implied.
        assertTrue(llegadas("api/movil/pantalla-comida").first().consulta.isEmpty())
        // On today, "Next day" is disabled.
        ui.onNodeWithContentDescription("Next day").assertIsNotEnabled()
        ui.onNodeWithContentDescription("Previous day").performClick()
        hay("Yesterday")
        assertEquals(ayer, llegadas("api/movil/pantalla-comida").last().consulta["fecha"])
        // 100 g of rice on yesterday's date shows as 130 kcal against the 2.000 kcal target.
        hay("130 / 2.000 kcal")
        ui.onNodeWithContentDescription("Next day").assertIsEnabled().performClick()
        hay("Today")
        assertEquals(hoy, llegadas("api/movil/pantalla-comida").last().consulta["fecha"])
    }

    @Test fun unEnlaceAbreElDiaYLaVistaPedidos() {
        suplemento("Omega 3")
        arrancar(YO, "/comida?fecha=$ayer&vista=suplementos")
        hay("Yesterday")
        hay("0/1")
        assertEquals(ayer, llegadas("api/movil/pantalla-comida").last().consulta["fecha"])
    }

    @Test fun elResumenSumaLosAlimentosDelDia() {
        apuntar("arroz", 100)
        apuntar("tomate", 100, slot = "cena")
        abrirComida()
        // 130 + 18 = 148 kcal, and 148 / 2000 = 7.4 %, which is shown as "7 %".
        hay("148 / 2.000 kcal")
        hay("7 %")
        // One meal per slot: lunch and dinner, one food each.
        assertEquals(2, ui.onAllNodesWithText("1 food · tap to view", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun losGramosDeUnAlimentoSeCambianDesdeSuMenu() {
        apuntar("arroz", 150)
        abrirComida()
        pulsar("1 food · tap to view")
        // 150 g of rice at 1.3 kcal/g gives 195 kcal.
        hay("150 g · 195 kcal · 4 g")
        ui.onNodeWithContentDescription("More options for Arroz blanco cocido").performClick()
        pulsar("Edit")
        hay("Amount")
        ui.onNodeWithContentDescription("+").performClick()
        // The "+" button steps 150 g up to 160 g, and 160 × 1.3 = 208 kcal.
        hay("160")
        pulsar("Save")
        hay("160 g · 208 kcal · 4 g")
        val cuerpo = ultima("api/movil/pantalla-comida", "gramos")
        assertEquals("160", cuerpo.s("gramos"))
        assertEquals(hoy, cuerpo.s("fecha"))
        assertTrue(cuerpo.s("itemId") != null)
    }

    /** Opens the row menu of [nombre], first unfolding its meal if it is folded. */
    private fun menuDe(nombre: String) {
        val d = "More options for $nombre"
        // Waits until either a folded meal ("tap to view") or the row's menu button is present.
        // The meal is unfolded only in the first case.
        ui.waitUntil(10_000) { !no("tap to view") || ui.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() }
        if (!no("tap to view")) pulsar("tap to view")
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription(d).performScrollTo().performClick()
    }

    @Test fun unAlimentoSeMueveDeComidaYSeMarcaFavorito() {
        apuntar("arroz", 150)
        abrirComida()
        menuDe("Arroz blanco cocido")
        pulsar("Move to…")
        pulsar("Dinner")
        esperarLlegada("api/movil/pantalla-comida", "moverItem")
        assertEquals("cena", ultima("api/movil/pantalla-comida", "moverItem").s("slot"))
        // After the move, no lunch header remains and the food sits under Dinner, sent as slot
        // "cena".
        ui.waitUntil(10_000) { no("LUNCH") }
        hay("🌙 DINNER")
        menuDe("Arroz blanco cocido")
        pulsar("Add to favourites")
        esperarLlegada("api/movil/pantalla-comida", "favorito")
        // The favourite request sends poner=true, and the menu then offers removal.
        assertEquals("true", ultima("api/movil/pantalla-comida", "favorito").s("poner"))
        menuDe("Arroz blanco cocido")
        hay("Remove from favourites")
    }

    @Test fun borrarUnaComidaPideConfirmacion() {
        apuntar("arroz", 150)
        abrirComida()
        // The exact description "More options" picks the meal's menu, not a row's "More options
        // for …".
        ui.onNodeWithContentDescription("More options").performScrollTo().performClick()
        pulsar("Delete this meal")
        hay("Delete \"Lunch\" and all its foods?")
        // Nothing is sent until the delete is confirmed.
        assertTrue(llegadas("api/movil/pantalla-comida", "borrarComida").isEmpty())
        ui.onNode(hasText("Delete") and hasClickAction()).performClick()
        hay("Nada registrado hoy todavía.")
        // Lunch is the slot "comida", so the deleted meal id is m-<today>-comida.
        assertEquals("m-$hoy-comida", ultima("api/movil/pantalla-comida", "borrarComida").s("mealId"))
    }

    /** The row's own round button (it has no label): the first tappable node right of [texto]. */
    private fun tocarJunto(texto: String) {
        hay(texto)
        // Finds the text's bounds, then the clickable nodes that start at or right of its right
        // edge and overlap it vertically. The leftmost of these is clicked, and if none qualifies,
        // minBy throws.
        val t = ui.onNode(hasText(texto, substring = true)).fetchSemanticsNode().boundsInRoot
        val b = ui.onAllNodes(hasClickAction())
        b[b.fetchSemanticsNodes().withIndex().filter { (_, n) -> n.boundsInRoot.left >= t.right && n.boundsInRoot.top < t.bottom && n.boundsInRoot.bottom > t.top }
            .minBy { it.value.boundsInRoot.left }.index].performClick()
    }
    /**
     * The supplement is created through the server before the app starts. It is taken in the
     * morning, and repeatable only if asked.
     */
    private fun suplemento(nombre: String, repetible: Boolean = false) = antes("api/movil/suplementos", "accion" to "crear",
        "nombre" to nombre, "dosis" to "1 cápsula", "momento" to "manana", "repetible" to repetible)

    @Test fun unSuplementoSeTomaYSeDeshace() {
        suplemento("Omega 3"); suplemento("Magnesio")
        abrirComida()
        pulsar("Supplements")
        hay("PENDING")
        hay("0/2")
        tocarJunto("Omega 3 · 1 cápsula")
        hay("1/2")
        hay("✓ Omega 3 · 1 cápsula")
        esperarLlegada("api/movil/pantalla-comida", "suplemento")
        // Exactly one "mas" request for today is recorded after the first tap.
        assertEquals(listOf("mas" to hoy), llegadas("api/movil/pantalla-comida", "suplemento").map { it.json.s("op") to it.json.s("fecha") })
        // Taken and not repeatable: only "−", which puts it back as pending.
        assertTrue(no("Another dose of Omega 3"))
        tocarJunto("✓ Omega 3")
        hay("0/2")
        ui.waitUntil(10_000) { llegadas("api/movil/pantalla-comida", "suplemento").size == 2 }
        assertEquals("menos", ultima("api/movil/pantalla-comida", "suplemento").s("op"))
    }

    @Test fun unRepetibleAdmiteOtraTomaYMasDeCincoSeDesplieganATodos() {
        suplemento("Creatina", repetible = true)
        listOf("A", "B", "C", "D", "E").forEach { suplemento("Vitamina $it") }
        abrirComida()
        pulsar("Supplements")
        // Six supplements are more than five, so the list folds behind "Show all (6)".
        pulsar("Show all (6)")
        hay("Vitamina E")
        tocarJunto("Creatina · 1 cápsula")
        hay("1/6")
        ui.onNodeWithContentDescription("Another dose of Creatina").performClick()
        // A repeatable supplement takes a second dose, shown as "2 doses", and both requests are
        // "mas".
        hay("2 doses")
        ui.waitUntil(10_000) { llegadas("api/movil/pantalla-comida", "suplemento").size == 2 }
        assertEquals(listOf("mas", "mas"), llegadas("api/movil/pantalla-comida", "suplemento").map { it.json.s("op") })
    }

    @Test fun elMenuSemanalLlegaPorLaPantallaGenerica() {
        apuntar("arroz", 100)
        abrirComida()
        pulsar("Weekly menu")
        esperarLlegada("api/movil/pantalla")
        // The weekly menu loads through the generic screen endpoint, with the route keyed by lunes
        // equal to the test's hoy.
        assertEquals("/comida/menu?lunes=$hoy", llegadas("api/movil/pantalla").last().consulta["ruta"])
        hay("See the day")
        hay("Arroz blanco cocido")
    }

    @Test fun unAlimentoSeReplicaEnOtroDiaYSeCopiaAMisAlimentos() {
        apuntar("arroz", 100)
        abrirComida()
        menuDe("Arroz blanco cocido")
        pulsar("Copy to…")
        pulsar("Previous day")
        pulsar("Dinner")
        esperarLlegada("api/movil/pantalla-comida", "replicarItem")
        val cuerpo = ultima("api/movil/pantalla-comida", "replicarItem")
        // The copy goes to yesterday's dinner.
        assertEquals(listOf("cena", ayer), listOf(cuerpo.s("slot"), cuerpo.s("destinoFecha")))
        menuDe("Arroz blanco cocido")
        pulsar("Copy to My foods")
        hay("“Arroz blanco cocido” is in My foods.")
        pulsar("OK")
        ui.waitUntil(10_000) { no("is in My foods") }
        // The copy is on the day before, in its dinner.
        ui.onNodeWithContentDescription("Previous day").performSemanticsAction(SemanticsActions.OnClick)
        hay("Yesterday")
        hay("🌙 DINNER")
        // Yesterday's dinner holds the copied 100 g of rice, which is 130 kcal.
        hay("130 / 2.000 kcal")
    }
}
