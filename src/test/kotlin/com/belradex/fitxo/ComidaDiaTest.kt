package com.belradex.fitxo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.apuntar
import com.belradex.fitxo.ComidaPrueba.ayer
import com.belradex.fitxo.ComidaPrueba.enviadas
import com.belradex.fitxo.ComidaPrueba.hoy
import com.belradex.fitxo.ComidaPrueba.ultima
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Comida tab: the day, its summary, meals and their menus, supplements of the day, the weekly menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ComidaDiaTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Before fun limpiar() { ComidaPrueba.limpiar(); ui.mainClock.autoAdvance = false }

    private fun abrirComida() {
        AppPrueba.abrir()
        ui.tocar("Food")
        ui.hasta("día") { enviadas("api/movil/pantalla-comida").isNotEmpty() && ui.hay("Today") }
    }

    @Test fun elDiaVaAtrasYVuelveAHoy() {
        AppPrueba.preparar()
        apuntar("arroz", 100, fecha = ayer)
        abrirComida()
        assertTrue(enviadas("api/movil/pantalla-comida").first().consulta.isEmpty())
        ui.onNodeWithContentDescription("Next day").assertIsNotEnabled()

        ui.onNodeWithContentDescription("Previous day").tocar()
        ui.esperarTexto("Yesterday")
        assertEquals(ayer, enviadas("api/movil/pantalla-comida").last().consulta["fecha"])
        ui.esperarTexto("130 / 2.000 kcal", true)
        ui.onNodeWithContentDescription("Next day").assertIsEnabled().tocar()
        ui.esperarTexto("Today")
        assertEquals(hoy, enviadas("api/movil/pantalla-comida").last().consulta["fecha"])
    }

    @Test fun elResumenSumaLosAlimentosDelDia() {
        AppPrueba.preparar()
        apuntar("arroz", 100)
        apuntar("tomate", 100, slot = "cena")
        abrirComida()
        ui.esperarTexto("148 / 2.000 kcal", true)
        ui.esperarTexto("7 %")
        // One meal per slot: lunch and dinner, one food each.
        assertEquals(2, ui.onAllNodesWithText("1 food · tap to view", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun losGramosDeUnAlimentoSeCambianDesdeSuMenu() {
        AppPrueba.preparar()
        apuntar("arroz", 150)
        abrirComida()
        ui.tocar("1 food · tap to view", true)
        ui.esperarTexto("150 g · 195 kcal · 4 g", true)
        ui.onNodeWithContentDescription("More options for Arroz blanco cocido").tocar()
        ui.tocar("Edit")
        ui.esperarTexto("Amount")
        ui.esperarTexto("150")
        ui.onNodeWithContentDescription("+").tocar()
        ui.esperarTexto("160")
        ui.tocar("Save")
        ui.esperarTexto("160 g · 208 kcal · 4 g", true)
        val cuerpo = ultima("api/movil/pantalla-comida", "gramos")
        assertEquals("160", cuerpo.s("gramos"))
        assertEquals(hoy, cuerpo.s("fecha"))
        assertTrue(cuerpo.s("itemId") != null)
    }

    @Test fun borrarUnaComidaPideConfirmacion() {
        AppPrueba.preparar()
        apuntar("arroz", 150)
        abrirComida()
        ui.onNodeWithContentDescription("More options").tocar()
        ui.tocar("Delete this meal")
        ui.esperarTexto("Delete \"Lunch\" and all its foods?")
        assertTrue(enviadas("api/movil/pantalla-comida", "borrarComida").isEmpty())
        ui.onNodeWithText("Delete").tocar()
        ui.esperarTexto("Nada registrado hoy todavía.")
        assertEquals("m-$hoy-comida", ultima("api/movil/pantalla-comida", "borrarComida").s("mealId"))
    }

    @Test fun unSuplementoPendienteSeMarcaComoTomado() {
        AppPrueba.preparar()
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Omega 3", "dosis" to "1 cápsula", "momento" to "manana")
        abrirComida()
        ui.tocar("Supplements")
        ui.esperarTexto("PENDING")
        ui.esperarTexto("0/1")
        ui.tocarJunto("Omega 3 · 1 cápsula")
        ui.esperarTexto("1/1")
        ui.esperarTexto("✓ Omega 3 · 1 cápsula", true)
        val cuerpo = ultima("api/movil/pantalla-comida", "suplemento")
        assertEquals("mas", cuerpo.s("op"))
        assertEquals(hoy, cuerpo.s("fecha"))
    }

    @Test fun unaTomaDeMasSoloSiElSuplementoEsRepetible() {
        AppPrueba.preparar()
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Creatina", "momento" to "manana")
        abrirComida()
        ui.tocar("Supplements")
        ui.tocarJunto("Creatina")
        ui.esperarTexto("1/1")
        // Taken and not repeatable: its row offers only "−", and "−" puts it back as pending.
        assertEquals(1, enviadas("api/movil/pantalla-comida", "suplemento").size)
        ui.tocarJunto("✓ Creatina")
        ui.esperarTexto("0/1")
        assertEquals("menos", ultima("api/movil/pantalla-comida", "suplemento").s("op"))
    }

    @Test fun elMenuSemanalLlegaPorLaPantallaGenerica() {
        AppPrueba.preparar()
        apuntar("arroz", 100)
        abrirComida()
        ui.tocar("Weekly menu")
        ui.hasta("menú") { enviadas("api/movil/pantalla").any { it.consulta["ruta"] == "/comida/menu?lunes=$hoy" } }
        ui.esperarTexto("See the day", true)
        ui.esperarTexto("Arroz blanco cocido", true)
    }
}
