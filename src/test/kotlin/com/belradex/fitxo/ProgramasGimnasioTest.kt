package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The programmes library (G10) and my gym with its assistant (G11), issue 25. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgramasGimnasioTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun arriba(texto: String) = ui.ver(texto).fetchSemanticsNode().boundsInRoot.top

    @Test fun losProgramasVanPorSeccionesYUnaRutinaSeEmpieza() {
        AppPrueba.preparar(); AppPrueba.abrir()
        ui.tocar("Train")
        ui.iconosEnLaFila("Search")[2].pulsar(ui)   // el botón de planes
        ui.ver("FOR YOU")
        ui.ver("Fuerza 5x5")
        ui.tocar("All levels")
        // Secciones en el orden del servidor; lo que no cae en ninguna, al final.
        assertTrue(arriba("Músculo") < arriba("Hipertrofia torso-pierna"))
        assertTrue(arriba("Empuje, tirón, pierna") < arriba("More programmes"))
        assertTrue(arriba("More programmes") < arriba("Salud después de los 50"))
        ui.tocar("Start")
        ui.ver("Press banca con barra")
        assertEquals("r1", llamadas("api/movil/pantalla-entrenar").single().json["templateId"]!!.jsonPrimitive.content)
    }

    @Test fun unObjetivoQueNoExisteSeQuita() {
        AppPrueba.preparar(); AppPrueba.abrir("/entrenar/programas-gym?objetivo=inexistente")
        ui.ver("Fuerza 5x5")
        ui.ver("Salud después de los 50")
        assertTrue(AppPrueba.contexto.filesDir.resolve("programas-gym.json").exists())
    }

    @Test fun elAsistenteGuardaCadaGrupoYLosPesosSeComprueban() {
        AppPrueba.preparar(); AppPrueba.abrir()
        ui.tocar("Train"); ui.tocar("Gym")
        ui.tocar("Set up")
        ui.ver("1/4 · Pecho")
        ui.tocar("Banco plano"); ui.tocar("Contractora")
        ui.tocar("Next")
        val grupo = llamadas("api/movil/gimnasio").single().json
        assertEquals("pecho", grupo["grupo"]!!.jsonPrimitive.content)
        assertEquals(listOf("banco", "contractora"), (grupo["marcados"] as JsonArray).map { it.jsonPrimitive.content })
        ui.tocar("Next"); ui.tocar("Next"); ui.tocar("Finish")
        ui.ver("«Gimnasio del barrio»: 2 items")
        ui.tocar("See the equipment")
        ui.tocar("Pecho")
        ui.tocar("Banco plano")
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("0,1")
        ui.tocar("Save")
        ui.ver("Invalid weight", parte = true)
        ui.tocar("Banco plano")
        ui.onAllNodes(hasSetTextAction())[0].performTextClearance()
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("20 22,5")
        ui.tocar("Save")
        val pesos = llamadas("api/movil/gimnasio").single { it.json["accion"]?.jsonPrimitive?.content == "pesos" }.json
        assertEquals(listOf("20.0", "22.5"), (pesos["pesos"] as JsonArray).map { it.jsonPrimitive.content })
        ui.ver("20 kg · 22,5 kg", parte = true)
        assertEquals(1, ui.onAllNodesWithText("Banco plano").fetchSemanticsNodes().size)
    }
}
