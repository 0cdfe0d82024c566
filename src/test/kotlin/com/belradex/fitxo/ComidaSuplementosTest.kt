package com.belradex.fitxo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.enviadas
import com.belradex.fitxo.ComidaPrueba.ultima
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** My supplements: the form, importing from a product page, archiving and reactivating. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ComidaSuplementosTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Before fun limpiar() { ComidaPrueba.limpiar(); ui.mainClock.autoAdvance = false }

    /** Comida tab → Supplements → one of its two buttons → the list loaded. */
    private fun abrir(boton: String) {
        AppPrueba.abrir()
        ui.tocar("Food")
        ui.tocar("Supplements")
        ui.tocar(boton)
        ui.hasta("lista") { Servidor.recibidas.any { it.metodo == "GET" && it.camino == "api/movil/suplementos" } }
    }

    @Test fun unSuplementoNuevoSaleEnLaListaYEnElDia() {
        AppPrueba.preparar()
        abrir("＋ Add")
        ui.esperarTexto("New supplement")
        ui.hasta("ficha") { ui.campos().size >= 2 }
        // The name field comes after the product link.
        val nombre = ui.onAllNodes(hasSetTextAction())[1]
        nombre.performTextInput("O")
        ui.onNode(hasText("Add") and hasClickAction()).assertIsNotEnabled()
        nombre.performTextInput("mega 3")
        ui.onNode(hasText("Add") and hasClickAction()).assertIsEnabled().tocar()
        ui.hasta("creado") { enviadas("api/movil/suplementos", "crear").isNotEmpty() }
        assertEquals("Omega 3", ultima("api/movil/suplementos", "crear").s("nombre"))
        ui.hasta("fuera la ficha") { !ui.hay("New supplement") }
        ui.esperarTexto("Omega 3", true)
        // Back on the day it is pending: 0 of 1 taken.
        ui.onNodeWithContentDescription("Back").tocar()
        ui.esperarTexto("0/1")
        ui.esperarTexto("Omega 3", true)
    }

    @Test fun unaPaginaDeProductoRellenaLaFicha() {
        AppPrueba.preparar()
        abrir("＋ Add")
        ui.hasta("ficha") { ui.campos().size >= 2 }
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("https://www.hsnstore.com/creatina-monohidrato")
        ui.tocar("Get details and photo")
        ui.hasta("importado") { enviadas("api/movil/suplementos", "importarUrl").isNotEmpty() }
        ui.esperarTexto("Check the import")
        ui.esperarTexto("Creatina monohidrato", true)
    }

    @Test fun unSuplementoArchivadoSeReactiva() {
        AppPrueba.preparar()
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Magnesio", "momento" to "noche")
        abrir("My supplements")
        ui.tocar("Magnesio", true)
        ui.esperarTexto("Edit supplement")
        ui.tocar("📦 Archive")
        ui.hasta("archivado") { enviadas("api/movil/suplementos", "archivar").isNotEmpty() }
        ui.esperarTexto("📦 Archived (1)", true)
        ui.tocar("show")
        ui.tocar("Reactivate")
        ui.hasta("reactivado") { enviadas("api/movil/suplementos", "reactivar").isNotEmpty() }
        ui.hasta("en la lista") { !ui.hay("📦 Archived (1)", true) }
        ui.esperarTexto("Magnesio", true)
    }
}
