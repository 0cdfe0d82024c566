package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belradex.fitxo.servidor.Recibida
import com.belradex.fitxo.servidor.Servidor

// Helpers of the Entrenar tests: wait until a text shows, tap it, and the calls that reached the stand-in.

/** Waits (letting the requests come back) until [texto] is on screen; fails if it never is. */
internal fun ComposeTestRule.ver(texto: String, parte: Boolean = false): SemanticsNodeInteraction {
    repeat(80) {
        if (onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty()) return onAllNodesWithText(texto, substring = parte)[0]
        AppPrueba.esperar(2); waitForIdle()
    }
    throw AssertionError("No aparece «$texto»")
}

internal fun ComposeTestRule.noVer(texto: String, parte: Boolean = false) =
    check(onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isEmpty()) { "Sigue a la vista «$texto»" }

internal fun SemanticsNodeInteraction.pulsar(ui: ComposeTestRule) {
    runCatching { performScrollTo() }
    performClick()
    AppPrueba.esperar(); ui.waitForIdle()
}

/** Taps the [n]-th node showing [texto]. */
internal fun ComposeTestRule.tocar(texto: String, n: Int = 0) { ver(texto); onAllNodesWithText(texto)[n].pulsar(this) }

internal fun ComposeTestRule.tocarIcono(descripcion: String, n: Int = 0) {
    repeat(40) { if (onAllNodesWithContentDescription(descripcion).fetchSemanticsNodes().size > n) return@repeat; AppPrueba.esperar(2) }
    onAllNodesWithContentDescription(descripcion)[n].pulsar(this)
}

/** Buttons drawn as a bare icon (no text, no description), left to right, in the row of [texto]. */
internal fun ComposeTestRule.iconosEnLaFila(texto: String, n: Int = 0): List<SemanticsNodeInteraction> {
    ver(texto)
    val fila = onAllNodesWithText(texto)[n].fetchSemanticsNode()
    val y = fila.boundsInRoot.center.y
    val sinNombre = SemanticsMatcher("icono sin nombre") {
        it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.config.getOrNull(SemanticsProperties.EditableText) == null
    }
    val todos = onAllNodes(sinNombre)
    val nodos = todos.fetchSemanticsNodes().withIndex().filter { (_, x) -> x.root == fila.root && x.boundsInRoot.top <= y && y <= x.boundsInRoot.bottom }
    return nodos.sortedBy { it.value.boundsInRoot.left }.map { todos[it.index] }
}

internal fun SemanticsNodeInteraction.izquierda() = fetchSemanticsNode().boundsInRoot.left

/** What reached the stand-in, in order. */
internal fun llamadas(camino: String, metodo: String = "POST"): List<Recibida> =
    Servidor.recibidas.filter { it.metodo == metodo && it.camino == camino }

internal fun accion(nombre: String) = llamadas("api/movil/pantalla").filter { it.json["accion"]?.toString()?.trim('"') == nombre }

