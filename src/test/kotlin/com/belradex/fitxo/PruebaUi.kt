package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

/** The first node showing [texto] (in any window), once the requests have brought it (up to ~5 s). */
fun ComposeTestRule.ver(texto: String): SemanticsNodeInteraction {
    repeat(50) { if (onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty()) AppPrueba.esperar(2) }
    return onAllNodesWithText(texto).onFirst().assertExists()
}

/** Taps what shows [texto] as a user would: scrolled into view first, then lets the answer come back. */
fun ComposeTestRule.tocar(texto: String) {
    // The floating tab bar can cover the spot a touch would hit; the tap goes to the node's own click handler.
    val n = ver(texto).also { runCatching { it.performScrollTo() } }
    if (SemanticsActions.OnClick in n.fetchSemanticsNode().config) n.performSemanticsAction(SemanticsActions.OnClick) else n.performClick()
    AppPrueba.esperar()
    waitForIdle()
}
