package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The exercise sheet (G12), issue 26. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FichaEjercicioTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun laFichaMarcaFavoritoAnadeALaSesionYGuardaLaNota() {
        AppPrueba.preparar(); AppPrueba.abrir()
        ui.tocar("Train")
        ui.onNode(hasSetTextAction()).performTextInput("press")
        ui.onNode(hasSetTextAction()).performImeAction()
        ui.tocar("Press banca con barra")
        ui.ver("Primary")
        ui.tocarIcono("Add to favourites")
        assertEquals("press-banca", (accion("ejercicio.favorito").single().json["campos"] as JsonObject)["id"]!!.jsonPrimitive.content)
        ui.onNodeWithContentDescription("Remove from favourites").assertExists()
        ui.tocar("Add to session")
        ui.ver("In your session")
        ui.onNode(hasSetTextAction()).performTextInput("Codos pegados")
        ui.tocar("Save")
        assertEquals("Codos pegados", (accion("ejercicio.notas").single().json["campos"] as JsonObject)["notas"]!!.jsonPrimitive.content)
        ui.onNode(hasText("Codos pegados")).assertExists()
    }

    @Test fun nuevoNoEsUnaFicha() {
        AppPrueba.preparar(); AppPrueba.abrir("/entrenar/ejercicios/nuevo")
        AppPrueba.esperar()
        ui.noVer("Primary")
        assertTrue(llamadas("api/movil/pantalla", "GET").any { it.consulta["ruta"] == "/entrenar/ejercicios/nuevo" })
    }
}
