package com.belradex.fitxo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.belradex.fitxo.AmigosPrueba.accion
import com.belradex.fitxo.AmigosPrueba.bajarA
import com.belradex.fitxo.AmigosPrueba.entrar
import com.belradex.fitxo.AmigosPrueba.esperarA
import com.belradex.fitxo.AmigosPrueba.esperarQue
import com.belradex.fitxo.AmigosPrueba.hay
import com.belradex.fitxo.AmigosPrueba.llamadas
import com.belradex.fitxo.AmigosPrueba.tocar
import com.belradex.fitxo.AmigosPrueba.tocarEnLista
import com.belradex.fitxo.AmigosPrueba.tocarDescripcion
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
//@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AmigosMuroTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun abrirMuro() {
        AppPrueba.preparar()
        AppPrueba.abrir()
        entrar(ui)
        esperarA(ui, "Vuelta al Retiro")
    }

    @Test fun elMuroMuestraLoDeLosAmigosReaccionaYPaginaSinRepetir() {
        abrirMuro()
        assertTrue(hay(ui, "Marta Gil"))
        // «Fuerza» dos veces: se pone y se quita, y el servidor lo recibe las dos.
        tocarEnLista(ui, "💪")
        esperarA(ui, " 1")
        assertEquals("\"fuerza\"", accion("reaccionar")!!.json["tipo"].toString())
        tocarEnLista(ui, "💪")
        esperarQue { llamadas("POST", "api/movil/amigos").count { it.json["accion"].toString() == "\"reaccionar\"" } == 2 }
        esperarQue { !hay(ui, " 1") }
        // Al final de la primera página se pide la siguiente con su cursor y se añade sin repetir.
        bajarA(ui, "Fuerza en casa")
        val pagina = llamadas("GET", "api/movil/amigos").last { it.consulta["vista"] == "amigos" }
        assertNotNull(pagina.consulta["antes"])
        assertEquals(1, ui.onAllNodesWithText("Fuerza en casa").fetchSemanticsNodes().size)
    }

    @Test fun ocultarYDeshacerDejaLaEntradaYMandaMostrar() {
        abrirMuro()
        tocarDescripcion(ui, "More options")
        tocar(ui, "Hide from feed")
        esperarA(ui, "Undo")
        assertEquals("ocultar", accion("ocultar")?.json?.get("accion")?.toString()?.trim('"'))
        tocar(ui, "Undo")
        esperarQue { accion("mostrar") != null }
        AppPrueba.esperar(90)
        assertTrue(hay(ui, "Vuelta al Retiro"))
    }

    @Test fun guardarLaRutaPideNombreYAvisa() {
        abrirMuro()
        tocarDescripcion(ui, "More options")
        tocar(ui, "Guardar la ruta")
        esperarA(ui, "Create route")
        tocar(ui, "Save")
        esperarA(ui, "Route saved")
        assertEquals("\"Vuelta al Retiro\"", accion("guardar")!!.json["nombre"].toString())
    }

    @Test fun anadirUnaSugerenciaPideAntesLasNormas() {
        abrirMuro()
        bajarA(ui, "Discover people")
        tocar(ui, "Add")
        esperarA(ui, "Normas de la comunidad")
        tocar(ui, "Accept and continue")
        esperarQue { accion("solicitar") != null && accion("normas") != null }
        esperarA(ui, "Pending")
    }

    @Test fun sinCiudadSePreguntaYSePuedeDescartar() {
        AppPrueba.preparar()
        Servidor.usuario(AppPrueba.CORREO)!!.perfil.remove("ciudad")
        AppPrueba.abrir()
        entrar(ui)
        esperarA(ui, "Which city do you train in?")
        tocarDescripcion(ui, "Close")
        esperarQue { llamadas("POST", "api/movil/ciudad").isNotEmpty() }
        assertFalse(hay(ui, "Which city do you train in?"))
    }

    @Test fun bloquearQuitaSusEntradas() {
        abrirMuro()
        tocarDescripcion(ui, "More options")
        tocar(ui, "Block Marta Gil")
        esperarA(ui, "Block Marta Gil?")
        tocar(ui, "Block Marta Gil")
        esperarQue { accion("bloquear") != null }
        esperarQue { !hay(ui, "Vuelta al Retiro") }
    }
}
