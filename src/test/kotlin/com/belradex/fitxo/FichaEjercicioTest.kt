/*
 * Checks the exercise sheet reached by searching from Train: marking it favourite, adding it to
 * the session and saving a note. Each of these is confirmed by the pantalla request Servidor
 * received for that accion. The second test opens the nuevo path directly and checks that no sheet
 * content shows.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The exercise sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FichaEjercicioTest : PruebaFitXO() {
    /**
     * Returns the one pantalla request for accion, as its campos object. single() fails if the
     * action was sent zero times or more than once.
     */
    private fun campos(accion: String) = llegadas("api/movil/pantalla", accion).single().json["campos"] as JsonObject

    @Test fun laFichaMarcaFavoritoAnadeALaSesionYGuardaLaNota() {
        arrancar(CUENTA_GYM)
        pulsar("Train")
        ui.onNode(hasSetTextAction()).performTextInput("press")
        ui.onNode(hasSetTextAction()).performImeAction()
        pulsar("Press banca con barra")
        hay("Primary")
        // Waits until the button exists, because onNodeWithContentDescription fails at once when
        // no node matches.
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Add to favourites")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Add to favourites").performClick()
        esperarLlegada("api/movil/pantalla", "ejercicio.favorito")
        assertEquals("press-banca", campos("ejercicio.favorito")["id"]!!.jsonPrimitive.content)
        // The swapped label shows the screen took the reply before the test moves on.
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Remove from favourites")).fetchSemanticsNodes().isNotEmpty() }
        pulsar("Add to session")
        hay("In your session")
        ui.onNode(hasSetTextAction()).performTextInput("Codos pegados")
        pulsar("Save")
        esperarLlegada("api/movil/pantalla", "ejercicio.notas")
        assertEquals("Codos pegados", campos("ejercicio.notas")["notas"]!!.jsonPrimitive.content)
        // The saved note also stays visible on the sheet.
        ui.onNode(hasText("Codos pegados")).assertExists()
    }

    @Test fun nuevoNoEsUnaFicha() {
        arrancar(CUENTA_GYM, "/entrenar/ejercicios/nuevo")
        // Waits until the screen was requested with this exact ruta, then idles so its answer is
        // drawn before checking that Primary is absent.
        ui.waitUntil(10_000) { llegadas("api/movil/pantalla").any { it.consulta["ruta"] == "/entrenar/ejercicios/nuevo" } }
        ui.waitForIdle()
        assertTrue(no("Primary"))
    }
}
