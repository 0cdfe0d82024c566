/*
 * Drives the Entrenar tab, its history, Fitness, Yoga, group classes and deep links, checking the
 * screen against the GET and POST requests Servidor recorded. Requests are read through llamadas
 * and its GET form get, and screen order through the top edge that arriba reports. Bare icon
 * buttons have no text to find them by. iconos locates them by the row of a nearby label, sorted
 * left to right, and tests pick them by index. Past workouts or a class in progress are written
 * straight into Servidor's user or ClaseEnCurso before launch.
 */
package com.belradex.fitxo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Entrenar tab, the workout history, Fitness and Yoga. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EntrenarTest : PruebaFitXO() {
    private fun aEntrenar() { arrancar(CUENTA_GYM); pulsar("Train") }
    private fun get(camino: String) = llamadas(camino, "GET")
    private fun arriba(texto: String) = ui.onAllNodes(hasText(texto))[0].fetchSemanticsNode().boundsInRoot.top

    /** Buttons drawn as a bare icon in the row of the [n]-th [texto], left to right. */
    private fun iconos(texto: String, n: Int = 0): List<androidx.compose.ui.test.SemanticsNodeInteraction> {
        ui.waitUntil(10_000) { ui.onAllNodes(hasText(texto)).fetchSemanticsNodes().size > n }
        val fila = ui.onAllNodes(hasText(texto))[n].fetchSemanticsNode()
        // Matches clickable nodes with no text, content description or editable text, which leaves
        // only the icon-only buttons.
        val sinNombre = SemanticsMatcher("icon") {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.config.getOrNull(SemanticsProperties.EditableText) == null
        }
        val todos = ui.onAllNodes(sinNombre)
        return todos.fetchSemanticsNodes().withIndex().filter { (_, x) -> x.root == fila.root && fila.boundsInRoot.center.y in x.boundsInRoot.top..x.boundsInRoot.bottom }
            .sortedBy { it.value.boundsInRoot.left }.map { todos[it.index] }
    }

    @Test fun losDeportesSeOrdenanYLosProntoAvisan() {
        aEntrenar()
        pulsar("Natación")
        hay("Natación is coming later.")
        pulsar("OK")
        // The first icon in the search row opens My sports.
        iconos("Search")[0].performClick()
        hay("My sports")
        ui.onAllNodes(isToggleable())[0].assertIsNotEnabled()   // Gym no se puede apagar
        // Index 1 picks the Yoga row inside My sports instead of the one on the screen behind it.
        iconos("Yoga", 1)[0].performClick()   // sube Yoga por encima de Correr
        pulsar("Save")
        ui.waitUntil(10_000) { llamadas("api/movil/modos").isNotEmpty() }
        val ids = (llamadas("api/movil/modos").single().json["deportes"] as JsonArray).map { (it as JsonObject)["id"]!!.jsonPrimitive.content }
        assertEquals(listOf("gym", "fitness", "yoga", "correr", "clase", "esqui", "todos", "natacion"), ids)
        ui.waitUntil(10_000) { arriba("Yoga") < arriba("Correr") }
    }

    @Test fun elAvisoDelPlanSeDejaYElBuscadorAbreEjercicios() {
        aEntrenar()
        hay("Semana 2 de tu plan")
        pulsar("Leave the plan")
        hay("Cancel")
        // The dialog's confirm is the last node with that text.
        ui.onAllNodes(hasText("Leave the plan")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        esperarLlegada("api/movil/pantalla", "plan.dejar")
        ui.waitUntil(10_000) { no("Semana 2 de tu plan") }
        ui.onNode(hasSetTextAction()).performTextInput("press")
        ui.onNode(hasSetTextAction()).performImeAction()
        hay("Press banca con barra")
        // The search is a GET of api/movil/pantalla for the exercises route carrying the query q.
        assertTrue(get("api/movil/pantalla").any { it.consulta["ruta"] == "/entrenar/ejercicios?q=press" })
    }

    @Test fun elHistorialPaginaDe30YAbreElEntreno() {
        // Thirty-five workouts, one per day going back and alternating bici and correr. e1 is the
        // newest, so the list runs e1 to e35.
        Servidor.usuario(CUENTA_GYM)!!.datos["entrenos"] = (1..35).map { i ->
            obj("id" to "e$i", "fecha" to java.time.Instant.parse("2025-03-01T10:00:00Z").minusSeconds(i * 86_400L).toString(),
                "nombre" to "Salida $i", "deporte" to if (i % 2 == 0) "bici" else "correr", "duracionMin" to 30)
        }.toMutableList()
        aEntrenar()
        iconos("Search")[1].performClick()
        hay("Salida 1")
        assertFalse(get("api/movil/historial").single().consulta.containsKey("antes"))
        // Scrolling past the first page of 30 asks for the next one. Its antes is e30, the last id
        // already shown.
        ui.onNode(hasScrollToIndexAction()).performScrollToIndex(31)
        ui.waitUntil(10_000) { get("api/movil/historial").size == 2 }
        assertEquals("e30", get("api/movil/historial").last().consulta["antes"])
        // This is retried because index 37 can only be reached once the second page has arrived.
        esperarQue { runCatching { ui.onNode(hasScrollToIndexAction()).performScrollToIndex(37) }.isSuccess }
        hay("Salida 35")
        // Salida 35 appears once, so the two pages do not overlap.
        assertEquals(1, ui.onAllNodes(hasText("Salida 35")).fetchSemanticsNodes().size)
        pulsar("Salida 35")
        // Opening a workout loads it through api/movil/sesion with its id.
        esperarQue { get("api/movil/sesion").any { it.consulta["id"] == "e35" } }
    }

    @Test fun fitnessFiltraYRecuerdaLosFiltros() {
        aEntrenar()
        pulsar("Fitness")
        pulsar("Filters")
        pulsar("Principiante")
        pulsar("No jumping")
        pulsar("See 3 workouts")
        hay("Principiante · No jumping")
        // The chosen filters persist in the fitxo preferences under fit.nivel and fit.sinSaltos.
        val prefs = c.getSharedPreferences("fitxo", 0)
        assertEquals("principiante", prefs.getString("fit.nivel", null))
        assertTrue(prefs.getBoolean("fit.sinSaltos", false))
        // Sin ningún entreno que cumpla, el botón no aplica nada.
        pulsar("Filters · 2")
        pulsar("Avanzado")
        hay("No workouts with these filters")
        // Avanzado with No jumping matches nothing, so the button says so and is disabled.
        ui.onAllNodes(hasText("No workouts with these filters"))[0].assertIsNotEnabled()
    }

    @Test fun yogaFiltraPorCategoria() {
        aEntrenar()
        pulsar("Yoga")
        hay("Vinyasa")
        pulsar("Suave")
        hay("Yoga para dormir")
        assertTrue(no("Vinyasa"))
        // Yoga loads api/movil/pantalla-core once with d=yoga; picking a category sends no further
        // load.
        assertEquals("yoga", get("api/movil/pantalla-core").single().consulta["d"])
    }

    /** A group class: an end before the start sends nothing; good times, or a class started now and finished later, reach the history. */
    @Test fun unaClaseDirigidaLlegaAlHistorial() {
        aEntrenar()
        pulsar("Clase dirigida")
        pulsar("HIIT")
        hay("Tabata, circuit")
        campo("Day").performTextReplacement(java.time.LocalDate.now().minusDays(1).toString())
        campo("Start (").performTextReplacement("10:00")
        // 10:00 to 09:30 is refused on the phone, and nothing reaches api/movil/pantalla-entrenar.
        campo("End").performTextReplacement("09:30")
        pulsar("Save")
        hay("The end time has to be after the start time.")
        assertTrue(llamadas("api/movil/pantalla-entrenar").isEmpty())
        campo("End").performTextReplacement("10:45")
        pulsar("Save")
        hay("Hiit")
        hay("45 min")
        val b = llamadas("api/movil/pantalla-entrenar").single().json
        assertEquals("hiit", b["tipo"]!!.jsonPrimitive.content)
        // 10:00 to 10:45 gives the 45 min shown, and the sent inicio and fin are 45 minutes apart.
        assertEquals(45L, java.time.Duration.between(java.time.Instant.parse(b["inicio"]!!.jsonPrimitive.content),
            java.time.Instant.parse(b["fin"]!!.jsonPrimitive.content)).toMinutes())
        enlace("fitos://entrenar/clase")
        pulsar("Pilates"); pulsar("Start now")
        hay("Class in progress")
        // Fifty minutes later, the app opened again: the class as the phone keeps it, started then.
        actividad!!.close()
        // 50 × 60 000 ms puts the start fifty minutes back, which the finished class then shows as
        // 50 min.
        ClaseEnCurso.poner(c, Red.obj("tipo" to "pilates", "inicio" to System.currentTimeMillis() - 50 * 60_000L))
        arrancar(CUENTA_GYM, "/entrenar/clase")
        hay("Since "); pulsar("Finish")
        esperarQue { llamadas("api/movil/pantalla-entrenar").size == 2 }
        hay("Hiit"); hay("50 min")
        assertEquals("pilates", llamadas("api/movil/pantalla-entrenar").last().json["tipo"]!!.jsonPrimitive.content)
        assertEquals(null, ClaseEnCurso.leer(c))
    }

    /** Harmless mistakes: an uppercase sport in the history link, a query on the core route; the fitness text rules. */
    @Test fun lasRutasMalEscritasYLasReglasDeFitness() {
        arrancar(CUENTA_GYM, "/entrenar/historial?deporte=Bici")
        hay("Carrera matinal")
        // The uppercase Bici is not sent as a filter, so the history loads unfiltered.
        assertFalse(get("api/movil/historial").single().consulta.containsKey("deporte"))
        enlace("fitos://entrenar/core?x=1")
        hay("Plancha y más")
        // The extra x=1 is ignored and the core screen still loads with d=core.
        assertEquals("core", get("api/movil/pantalla-core").single().consulta["d"])
        val d = obj("duraciones" to JsonArray(listOf(obj("id" to "corto", "min" to 0, "max" to 15))),
            "entrenos" to JsonArray(listOf(obj("id" to "a", "titulo" to "Glúteos", "minutos" to 10), obj("id" to "b", "titulo" to "Piernas", "minutos" to 40))))
        // corto spans 0 to 15 minutes, so the 10-minute Glúteos stays and the 40-minute Piernas
        // goes.
        assertEquals(listOf("a"), FitnessLogica.lista(d, FiltrosFitness(duracion = "corto"), "").map { it.s("id") })
        // The search gluteos, typed without the accent, still finds Glúteos.
        assertEquals(listOf("a"), FitnessLogica.lista(d, FiltrosFitness(), "gluteos").map { it.s("id") })
    }
}
