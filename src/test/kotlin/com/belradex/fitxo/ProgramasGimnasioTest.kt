package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The programmes library and my gym with its assistant. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgramasGimnasioTest : PruebaFitXO() {
    /**
     * Keeps only the POSTs, so the GETs that load the gym never count; the single() calls below
     * rely on this.
     */
    private fun gimnasio(accion: String? = null) = llegadas("api/movil/gimnasio", accion).filter { it.metodo == "POST" }

    @Test fun losProgramasVanPorSeccionesYUnaRutinaSeEmpieza() {
        arrancar(CUENTA_GYM, "/entrenar/programas-gym")
        hay("FOR YOU")
        hay("Fuerza 5x5")
        pulsar("All levels")
        // Secciones en el orden del servidor; lo que no cae en ninguna, al final.
        hay("More programmes")
        val t = pantalla()
        // Position in the screen's text list of each name's last occurrence; the check needs every
        // name found and the positions in ascending order.
        val orden = listOf("Músculo", "Hipertrofia torso-pierna", "Empuje, tirón, pierna", "More programmes", "Salud después de los 50").map { t.lastIndexOf(it) }
        assertTrue(t.toString(), orden.all { it >= 0 } && orden == orden.sorted())
        pulsar("Start")
        hay("Press banca con barra")
        // Starting sends exactly one pantalla-entrenar call, and it carries the routine's
        // templateId.
        assertEquals("r1", llamadas("api/movil/pantalla-entrenar").single().json["templateId"]!!.jsonPrimitive.content)
    }

    @Test fun unObjetivoQueNoExisteSeQuita() {
        // An objetivo the server doesn't know is dropped, so programmes from different sections
        // still show.
        arrancar(CUENTA_GYM, "/entrenar/programas-gym?objetivo=inexistente")
        hay("Fuerza 5x5")
        hay("Salud después de los 50")
        // The loaded library is also written to programas-gym.json in the app's files dir.
        assertTrue(c.filesDir.resolve("programas-gym.json").exists())
    }

    // A text field in a dialog never gets idle under Robolectric with a screen size set (robolectric#8460).
    @Config(qualifiers = "en")
    @Test fun elAsistenteGuardaCadaGrupoYLosPesosSeComprueban() {
        arrancar(CUENTA_GYM)
        pulsar("Train"); pulsar("Gym")
        pulsar("Set up")
        hay("1/4 · Pecho")
        pulsar("Banco plano"); pulsar("Contractora")
        pulsar("Next")
        esperarLlegada("api/movil/gimnasio", "grupo")
        // single() also proves that "Next" sent exactly one POST so far, for the first group only.
        val grupo = gimnasio().single().json
        assertEquals("pecho", grupo["grupo"]!!.jsonPrimitive.content)
        assertEquals(listOf("banco", "contractora"), (grupo["marcados"] as JsonArray).map { it.jsonPrimitive.content })
        // Each step is awaited: until the last one shows, "Finish" only matches "Finish later", which closes the assistant.
        hay("2/4 · Espalda"); pulsar("Next"); hay("3/4 · Pierna"); pulsar("Next"); hay("4/4 · Cardio"); pulsar("Finish")
        hay("«Gimnasio del barrio»: 2 items")
        pulsar("See the equipment")
        pulsar("Pecho")
        pulsar("Banco plano")
        // "0,1" must be turned down as an invalid weight, and nothing is sent.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("0,1")
        pulsar("Save")
        hay("Invalid weight")
        pulsar("Banco plano")
        ui.onAllNodes(hasSetTextAction())[0].performTextClearance()
        // Space-separated values with comma decimals: "20 22,5" is sent as 20.0 and 22.5 and shown
        // as "20 kg · 22.5 kg".
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("20 22,5")
        pulsar("Save")
        esperarLlegada("api/movil/gimnasio", "pesos")
        val pesos = gimnasio("pesos").single().json
        assertEquals(listOf("20.0", "22.5"), (pesos["pesos"] as JsonArray).map { it.jsonPrimitive.content })
        hay("20 kg · 22.5 kg")
        // After saving, exactly one node reads "Banco plano".
        assertEquals(1, ui.onAllNodes(hasText("Banco plano")).fetchSemanticsNodes().size)
    }
}
