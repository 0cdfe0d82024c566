/*
 * Robolectric Compose tests of the Friends wall. Each test opens the tab through muro(), drives
 * the screen by visible text, icons and touch gestures, and then checks which requests the
 * in-process Servidor recorded, using llegadas, esperarLlegada or Servidor.recibidas. The server
 * seed and the helpers (hay, pulsar, bajarA, no) come from PruebaFitXO and AmigosPrueba. The class
 * Config fixes a 411×891 dp screen, and one test overrides it.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** La pestaña Amigos y la galería de sus entradas. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosMuroTest : PruebaFitXO() {
    /**
     * muro() waits for both the header and the seeded entry, so every later tap runs against a
     * wall that has loaded rather than an empty list.
     */
    private fun muro() { abrirAmigos(); hay("Add friends"); hay("Vuelta al Retiro") }
    /**
     * The match is by substring among clickable nodes because a reaction chip shows its count next
     * to its emoji. The first match is scrolled into view before it is clicked.
     */
    private fun tocar(texto: String) { ui.onAllNodes(hasClickAction() and hasText(texto, substring = true)).onFirst().performScrollTo().performClick() }

    @Test fun elMuroReaccionaAplaudeCambiaDeVistaYPagina() {
        muro()
        hay("Marta Gil")
        // This matches a node whose text holds both the emoji and " 1", which is the chip after
        // exactly one reaction.
        val fuerza = hasText("💪") and hasText(" 1")
        tocar("💪"); ui.waitUntil(10_000) { ui.onAllNodes(fuerza).fetchSemanticsNodes().isNotEmpty() }
        // A second tap on the same emoji undoes the reaction. The wait ends only once two
        // "reaccionar" requests have arrived and the chip no longer shows " 1".
        tocar("💪"); ui.waitUntil(10_000) { llegadas("api/movil/amigos", "reaccionar").size == 2 && ui.onAllNodes(fuerza).fetchSemanticsNodes().isEmpty() }
        // toString on the JSON value keeps its quotes, which is why the expected text is
        // "\"fuerza\"".
        assertEquals("\"fuerza\"", llegadas("api/movil/amigos", "reaccionar")[0].json["tipo"].toString())
        tocar("👏"); hay("👏 1"); esperarLlegada("api/movil/amigos", "aplaudir")
        bajarA("Fuerza en casa")
        // Scrolling down to an older entry must load another page. The last "amigos"-view request
        // therefore carries an "antes" cursor.
        assertNotNull(Servidor.recibidas.last { it.camino == "api/movil/amigos" && it.consulta["vista"] == "amigos" }.consulta["antes"])
        // After paging, the older entry must appear once, not twice.
        assertEquals(1, ui.onAllNodesWithText("Fuerza en casa").fetchSemanticsNodes().size)
        bajarA("Community"); pulsar("Community")
        bajarA("Playa de la Malvarrosa")
        // Switching to Community has to request vista=comunidad at least once.
        assertTrue(Servidor.recibidas.any { it.consulta["vista"] == "comunidad" })
    }

    @Test fun ocultarYDeshacerDejaLaEntradaYMandaMostrar() {
        muro()
        pulsarIcono("More options"); pulsar("Hide from feed")
        hay("Undo"); esperarLlegada("api/movil/amigos", "ocultar")
        pulsar("Undo"); esperarLlegada("api/movil/amigos", "mostrar")
        // Moves the test clock ahead 5 s after Undo, and the entry must still be on the wall.
        ui.mainClock.advanceTimeBy(5_000)
        hay("Vuelta al Retiro")
    }

    // At 411 dp the name dialog's text field never lets Compose get idle under Robolectric.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun guardarLaRutaPideNombreYAvisa() {
        muro()
        pulsarIcono("More options"); pulsar("Guardar la ruta")
        hay("Create route"); pulsar("Save")
        hay("Route saved")
        // Save is pressed without typing, so the name sent is the entry's title, "Vuelta al
        // Retiro".
        assertEquals("\"Vuelta al Retiro\"", llegadas("api/movil/amigos", "guardar")[0].json["nombre"].toString())
    }

    @Test fun anadirUnaSugerenciaPideAntesLasNormas() {
        muro()
        bajarA("Discover people"); pulsar("Add")
        hay("Normas de la comunidad"); pulsar("Accept and continue")
        // The community rules have to be accepted first. Both the friend request and the rules
        // acceptance must then reach the server.
        esperarLlegada("api/movil/amigos", "solicitar"); esperarLlegada("api/movil/amigos", "normas")
        hay("Pending")
    }

    @Test fun sinCiudadSePreguntaYSePuedeDescartar() {
        // Removing the seeded profile's city makes the tab ask for one. Closing the question still
        // posts to api/movil/ciudad.
        Servidor.usuario(YO)!!.perfil.remove("ciudad")
        abrirAmigos()
        hay("Which city do you train in?")
        pulsarIcono("Close")
        esperarLlegada("api/movil/ciudad")
        ui.waitUntil(10_000) { no("Which city do you train in?") }
    }

    @Test fun bloquearQuitaSusEntradas() {
        muro()
        pulsarIcono("More options"); pulsar("Block Marta Gil")
        // The dialog title ends in "?", so an exact-text match on a clickable node hits only the
        // confirm button.
        hay("Block Marta Gil?"); ui.onAllNodes(hasClickAction() and hasText("Block Marta Gil")).onFirst().performClick()
        esperarLlegada("api/movil/amigos", "bloquear")
        ui.waitUntil(10_000) { no("Vuelta al Retiro") }
    }

    /** Tocar el mapa de una entrada abre la galería; ampliada no se cierra al arrastrar, a 1× sí. */
    @Test fun laGaleriaSeAbreAmpliaYSeCierraArrastrando() {
        muro()
        // The map is taken to be the first clickable node whose parent scrolls and sits inside
        // another scrollable, which is a scrolling strip nested in the wall.
        ui.onAllNodes(hasClickAction() and hasParent(hasScrollAction() and hasAnyAncestor(hasScrollAction()))).onFirst().performClick()
        ui.waitUntil(5_000) { ui.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        val pagina = ui.onAllNodes(isDialog()).onFirst()
        // A double tap zooms the photo in, and one second of test clock lets the zoom settle.
        pagina.performTouchInput { doubleClick() }
        ui.mainClock.advanceTimeBy(1_000)
        pagina.performTouchInput { swipeDown(centerY - 100, centerY + 300) }
        ui.waitForIdle()
        // While zoomed in, the downward drag must not close the gallery dialog.
        assertTrue(ui.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty())
        // A second double tap goes back to 1×, so the same drag now has to close the dialog.
        pagina.performTouchInput { doubleClick() }
        ui.mainClock.advanceTimeBy(1_000)
        pagina.performTouchInput { swipeDown(centerY - 100, centerY + 300) }
        ui.waitUntil(5_000) { ui.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }
}
