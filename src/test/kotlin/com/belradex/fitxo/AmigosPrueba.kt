package com.belradex.fitxo

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.belradex.fitxo.servidor.Recibida
import com.belradex.fitxo.servidor.Servidor

/** Lo común de las pruebas de Amigos: esperar a un texto, entrar en la pestaña, ver lo que llegó al servidor. */
object AmigosPrueba {
    fun hay(ui: ComposeTestRule, texto: String, parte: Boolean = false) =
        ui.onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty()

    /** Espera (dejando volver las peticiones) a que se vea [texto]; la respuesta del servidor llega en otro hilo. */
    fun esperarA(ui: ComposeTestRule, texto: String, parte: Boolean = false): SemanticsNodeInteraction {
        repeat(80) {
            if (hay(ui, texto, parte)) return ui.onAllNodesWithText(texto, substring = parte).onFirst()
            AppPrueba.esperar(2)
        }
        throw AssertionError("No aparece «$texto»")
    }

    fun esperarQue(condicion: () -> Boolean) {
        repeat(80) { if (condicion()) return; AppPrueba.esperar(2) }
        throw AssertionError("No se cumple la espera")
    }

    fun tocar(ui: ComposeTestRule, texto: String, parte: Boolean = false) {
        esperarA(ui, texto, parte).performClick()
        AppPrueba.esperar()
    }

    /** Como [tocar], pero antes trae a la vista el elemento de la lista. */
    fun tocarEnLista(ui: ComposeTestRule, texto: String) {
        esperarA(ui, texto).performScrollTo().performClick()
        AppPrueba.esperar()
    }

    fun tocarDescripcion(ui: ComposeTestRule, d: String) {
        esperarQue { ui.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithContentDescription(d).onFirst().performClick()
        AppPrueba.esperar()
    }

    /** La pestaña Amigos (la última «Friends» es la de la barra); si se abre sola una solicitud, se vuelve. */
    fun entrar(ui: ComposeTestRule) {
        esperarA(ui, "Friends")
        ui.onAllNodesWithText("Friends").onLast().performClick()
        esperarA(ui, "Add friends")
        AppPrueba.esperar(10)
        if (hay(ui, "FRIEND REQUEST")) { tocar(ui, "Not now"); if (hay(ui, "FRIEND REQUEST")) tocar(ui, "Not now") }
        esperarA(ui, "Add friends")
    }

    /** Baja por la lista hasta [texto]. */
    fun bajarA(ui: ComposeTestRule, texto: String) {
        esperarQue { ui.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto))
        AppPrueba.esperar()
    }

    fun llamadas(metodo: String, camino: String): List<Recibida> = Servidor.recibidas.filter { it.metodo == metodo && it.camino == camino }

    fun accion(nombre: String): Recibida? = llamadas("POST", "api/movil/amigos").lastOrNull { it.json["accion"]?.toString()?.trim('"') == nombre }
}
