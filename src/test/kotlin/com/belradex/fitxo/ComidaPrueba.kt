package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.belradex.fitxo.servidor.Recibida
import com.belradex.fitxo.servidor.Servidor
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue

/** Food screens in tests: what an earlier session stored, waiting for the screen, and what reached the stand-in. */
object ComidaPrueba {
    /** The day and view the Comida tab remembers live for the whole process: each test starts as a fresh app. */
    fun limpiar() { ComidaEstado.fecha = null; ComidaEstado.vista = "comida"; ComidaEstado.ultima.clear() }

    val hoy: String get() = LocalDate.now().toString()
    val ayer: String get() = LocalDate.now().minusDays(1).toString()

    /** A call of the app's own client, as an earlier session would have made it. */
    fun antes(ruta: String, vararg campos: Pair<String, Any?>): JsonObject = runBlocking { Red.post(ruta, Red.obj(*campos)) }

    fun apuntar(foodId: String, gramos: Int, slot: String = "comida", fecha: String = hoy) =
        antes("api/movil/anadir", "accion" to "anadirAlimento", "fecha" to fecha, "slot" to slot, "foodId" to foodId, "gramos" to gramos)

    /** The day as the Comida tab gets it. */
    fun dia(fecha: String): JsonObject = runBlocking { Red.get("api/movil/pantalla-comida?fecha=$fecha") }

    fun enviadas(camino: String, accion: String? = null): List<Recibida> =
        Servidor.recibidas.filter { it.camino == camino && (accion == null || it.json.s("accion") == accion) }

    fun ultima(camino: String, accion: String): JsonObject = enviadas(camino, accion).last().json
}

/** Waits until [cond] holds, letting requests come back and the screen recompose. */
fun ComposeTestRule.hasta(que: String = "", cond: () -> Boolean) {
    repeat(120) {
        if (cond()) return
        // The clock runs by hand (spinners never settle), 100 ms a step.
        mainClock.advanceTimeBy(100)
        AppPrueba.esperar(2)
    }
    if (!cond()) onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(volcar(it)) }
    assertTrue("Sin llegar: $que", cond())
}

/** The texts and descriptions under a node, one per line, indented by depth (for a failing wait). */
private fun volcar(n: SemanticsNode, hondo: Int = 0): String =
    (listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" | "),
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" | ")?.let { "[$it]" },
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "<$it>" },
    ).joinToString(" ").let { if (it.isEmpty()) "" else " ".repeat(hondo) + it + "\n" }) +
        n.children.joinToString("") { volcar(it, hondo + 1) }

fun ComposeTestRule.hay(texto: String, sub: Boolean = false) =
    onAllNodesWithText(texto, substring = sub).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodesWithContentDescription(texto, substring = sub).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.esperarTexto(texto: String, sub: Boolean = false) = hasta(texto) { hay(texto, sub) }

/** Scrolls to a node when it sits in a scrolling column, then taps it (its click action, so a bar floating over it can't take the tap). */
fun SemanticsNodeInteraction.tocar() {
    runCatching { performScrollTo() }
    if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
}

fun ComposeTestRule.tocar(texto: String, sub: Boolean = false) {
    esperarTexto(texto, sub)
    onNodeWithText(texto, substring = sub).tocar()
}

/** The first tappable node to the right of [texto] on its row (a row's own button without a label). */
fun ComposeTestRule.tocarJunto(texto: String) {
    esperarTexto(texto, true)
    val t = onNodeWithText(texto, substring = true).fetchSemanticsNode().boundsInRoot
    val botones = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    val i = botones.indices.filter { n ->
        val b = botones[n].boundsInRoot
        b.left >= t.right && b.top < t.bottom && b.bottom > t.top
    }.minByOrNull { botones[it].boundsInRoot.left } ?: error("Nada que tocar junto a $texto")
    onAllNodes(hasClickAction())[i].tocar()
}

/** Text fields on screen, top to bottom. */
fun ComposeTestRule.campos(): List<SemanticsNode> = onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
