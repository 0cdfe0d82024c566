package com.belradex.fitxo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Entrenar tab, the workout history, Fitness and Yoga (issue 22). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EntrenarTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun aEntrenar() { AppPrueba.preparar(); AppPrueba.abrir(); ui.tocar("Train") }

    @Test fun losDeportesSeOrdenanYLosProntoAvisan() {
        aEntrenar()
        ui.tocar("Natación")
        ui.ver("Natación is coming later.")
        ui.tocar("OK")
        // La rejilla es el primer botón de la fila del buscador.
        ui.iconosEnLaFila("Search")[0].pulsar(ui)
        ui.ver("My sports")
        ui.onAllNodes(isToggleable())[0].assertIsNotEnabled()   // Gym no se puede apagar
        ui.iconosEnLaFila("Yoga", 1)[0].pulsar(ui)               // sube Yoga por encima de Correr
        ui.tocar("Save")
        val ids = (llamadas("api/movil/modos").single().json["deportes"] as JsonArray).map { (it as JsonObject)["id"]!!.jsonPrimitive.content }
        assertEquals(listOf("gym", "fitness", "yoga", "correr", "esqui", "todos", "natacion"), ids)
        assertTrue(ui.ver("Yoga").fetchSemanticsNode().boundsInRoot.top < ui.ver("Correr").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test fun elAvisoDelPlanSeDejaYElBuscadorAbreEjercicios() {
        aEntrenar()
        ui.ver("Semana 2 de tu plan", parte = true)
        ui.tocar("Leave the plan")
        ui.tocar("Leave the plan", 1)
        assertEquals(1, accion("plan.dejar").size)
        ui.noVer("Semana 2 de tu plan", parte = true)
        ui.onNode(hasSetTextAction()).performTextInput("press")
        ui.onNode(hasSetTextAction()).performImeAction()
        ui.ver("Press banca con barra")
        assertTrue(llamadas("api/movil/pantalla", "GET").any { it.consulta["ruta"] == "/entrenar/ejercicios?q=press" })
    }

    @Test fun elHistorialPaginaDe30YAbreElEntreno() {
        AppPrueba.preparar()
        Servidor.usuario(AppPrueba.CORREO)!!.datos["entrenos"] = (1..35).map { i ->
            obj("id" to "e$i", "fecha" to java.time.Instant.parse("2025-03-01T10:00:00Z").minusSeconds(i * 86_400L).toString(),
                "nombre" to "Salida $i", "deporte" to if (i % 2 == 0) "bici" else "correr", "duracionMin" to 30)
        }.toMutableList()
        AppPrueba.abrir(); ui.tocar("Train")
        ui.iconosEnLaFila("Search")[1].pulsar(ui)
        ui.ver("Salida 1")
        assertFalse(llamadas("api/movil/historial", "GET").single().consulta.containsKey("antes"))
        ui.onNode(hasScrollToIndexAction()).performScrollToIndex(31)
        ui.ver("Salida 30")
        AppPrueba.esperar()
        assertEquals("e30", llamadas("api/movil/historial", "GET").last().consulta["antes"])
        ui.onNode(hasScrollToIndexAction()).performScrollToIndex(37)
        ui.ver("Salida 35")
        assertEquals(1, ui.onAllNodesWithText("Salida 35").fetchSemanticsNodes().size)
        ui.tocar("Salida 35")
        assertTrue(llamadas("api/movil/sesion", "GET").any { it.consulta["id"] == "e35" })
    }

    @Test fun fitnessFiltraYRecuerdaLosFiltros() {
        aEntrenar()
        ui.tocar("Fitness")
        ui.tocar("Filters")
        ui.tocar("Principiante")
        ui.tocar("No jumping")
        ui.tocar("See 3 workouts")
        ui.ver("Principiante · No jumping")
        val prefs = AppPrueba.contexto.getSharedPreferences("fitxo", 0)
        assertEquals("principiante", prefs.getString("fit.nivel", null))
        assertTrue(prefs.getBoolean("fit.sinSaltos", false))
        // Sin ningún entreno que cumpla, el botón no aplica nada.
        ui.tocar("Filters · 2")
        ui.tocar("Avanzado")
        ui.ver("No workouts with these filters").assertIsNotEnabled()
    }

    @Test fun yogaFiltraPorCategoria() {
        aEntrenar()
        ui.tocar("Yoga")
        ui.ver("Vinyasa")
        ui.tocar("Suave")
        ui.ver("Yoga para dormir")
        ui.noVer("Vinyasa")
        assertEquals("yoga", llamadas("api/movil/pantalla-core", "GET").single().consulta["d"])
    }
}

/** The rules and the harmless mistakes of the same screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EntrenarReglasTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun unDeporteConMayusculasNoFiltraElHistorial() {
        AppPrueba.preparar()
        AppPrueba.abrir("/entrenar/historial?deporte=Bici")
        ui.ver("Carrera matinal")
        assertFalse(llamadas("api/movil/historial", "GET").single().consulta.containsKey("deporte"))
    }

    @Test fun coreIgnoraLaConsultaDeLaRuta() {
        AppPrueba.preparar()
        AppPrueba.abrir("/entrenar/core?x=1")
        ui.ver("Plancha y más")
        assertEquals("core", llamadas("api/movil/pantalla-core", "GET").single().consulta["d"])
    }

    @Test fun fitnessQuitaTildesYLeeLasDuraciones() {
        val d = obj("duraciones" to JsonArray(listOf(obj("id" to "corto", "min" to 0, "max" to 15))),
            "entrenos" to JsonArray(listOf(obj("id" to "a", "titulo" to "Glúteos", "minutos" to 10), obj("id" to "b", "titulo" to "Piernas", "minutos" to 40))))
        assertEquals(listOf("a"), FitnessLogica.lista(d, FiltrosFitness(duracion = "corto"), "").map { it.s("id") })
        assertEquals(listOf("a"), FitnessLogica.lista(d, FiltrosFitness(), "gluteos").map { it.s("id") })
    }
}
