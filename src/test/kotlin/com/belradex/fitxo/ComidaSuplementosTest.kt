/*
 * Exercises the supplement screens under the Comida tab: creating one, importing details from a
 * product page, archiving and reactivating, the web link and photo removal, permanent deletion and
 * a gallery photo. abrir is the common entry. It launches, opens Supplements, taps either Add or
 * My supplements and waits for the api/movil/suplementos load. Supplements a test needs beforehand
 * are created through ComidaPrueba.antes before launch. Each action is checked by the accion
 * recorded in its request.
 */
package com.belradex.fitxo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.ComidaPrueba.YO
import com.belradex.fitxo.ComidaPrueba.antes
import com.belradex.fitxo.ComidaPrueba.elegirFotos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** My supplements: the form, importing from a product page, archiving and reactivating. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComidaSuplementosTest : PruebaFitXO() {
    /**
     * Resets the remembered Comida day and view, which otherwise outlive a test in the same
     * process.
     */
    @Before fun limpiar() = ComidaPrueba.limpiar()

    /** Comida tab → Supplements → one of its two buttons → the list loaded. */
    private fun abrir(boton: String) {
        arrancar(YO)
        pulsar("Food")
        pulsar("Supplements")
        pulsar(boton)
        esperarLlegada("api/movil/suplementos")
    }
    private fun campos() = ui.onAllNodes(hasSetTextAction())

    @Test fun unSuplementoNuevoSaleEnLaListaYEnElDia() {
        abrir("＋ Add")
        hay("New supplement")
        // The form's text fields appear with the list. Index 0 is the product link and index 1 is
        // the name.
        ui.waitUntil(10_000) { campos().fetchSemanticsNodes().size >= 2 }
        // The name field comes after the product link; one letter keeps "Add" off.
        campos()[1].performTextInput("O")
        ui.onNode(hasText("Add") and hasClickAction()).assertIsNotEnabled()
        // Appended to the O already there, the name becomes Omega 3, which the crear body must
        // carry.
        campos()[1].performTextInput("mega 3")
        // The click is sent as the node's semantic action instead of as a touch.
        ui.onNode(hasText("Add") and hasClickAction()).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        esperarLlegada("api/movil/suplementos", "crear")
        assertEquals("Omega 3", llegadas("api/movil/suplementos", "crear").last().json.s("nombre"))
        ui.waitUntil(10_000) { no("New supplement") }
        hay("Omega 3")
        // Back on the day it is pending: 0 of 1 taken.
        ui.onNodeWithContentDescription("Back").performClick()
        // The new supplement counts as one due and none taken on the day.
        hay("0/1")
    }

    @Test fun unaPaginaDeProductoRellenaLaFicha() {
        abrir("＋ Add")
        ui.waitUntil(10_000) { campos().fetchSemanticsNodes().size >= 2 }
        // The link goes into the first field. The import fills the form, so the name appears
        // without being typed.
        campos()[0].performTextInput("https://www.hsnstore.com/creatina-monohidrato")
        pulsar("Get details and photo")
        esperarLlegada("api/movil/suplementos", "importarUrl")
        hay("Check the import")
        hay("Creatina monohidrato")
    }

    @Test fun unSuplementoArchivadoSeReactiva() {
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Magnesio", "momento" to "noche")
        abrir("My supplements")
        pulsar("Magnesio")
        hay("Edit supplement")
        pulsar("📦 Archive")
        esperarLlegada("api/movil/suplementos", "archivar")
        // Archiving moves it to the archived group, whose header counts one.
        hay("📦 ARCHIVED (1)")
        pulsar("show")
        pulsar("Reactivate")
        esperarLlegada("api/movil/suplementos", "reactivar")
        ui.waitUntil(10_000) { no("📦 ARCHIVED (1)") }
        hay("Magnesio")
    }

    @Test fun unSuplementoImportadoSeVeEnLaWebYPierdeSuFoto() {
        // Created by import, the supplement has a product link and a photo, which the two buttons
        // below act on.
        antes("api/movil/suplementos", "accion" to "importarUrl", "url" to "https://www.hsnstore.com/creatina-monohidrato")
        abrir("My supplements")
        pulsar("Creatina monohidrato")
        pulsar("view on the web")
        actividad!!.onActivity { a ->
            val i = shadowOf(a).nextStartedActivity
            // The web button opens the product URL with a plain ACTION_VIEW intent.
            assertEquals(listOf(Intent.ACTION_VIEW, "https://www.hsnstore.com/creatina-monohidrato"), listOf(i.action, i.dataString))
        }
        pulsar("remove photo")
        esperarLlegada("api/movil/suplementos", "quitarFoto")
        ui.waitUntil(10_000) { no("remove photo") }
    }

    @Test fun eliminarDelTodoPideConfirmacion() {
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Magnesio", "momento" to "noche")
        abrir("My supplements")
        pulsar("Magnesio")
        pulsar("🗑 Delete permanently")
        hay("Delete permanently?")
        // The first tap only asks; no eliminar request is sent before the dialog's Delete is
        // pressed.
        assertTrue(llegadas("api/movil/suplementos", "eliminar").isEmpty())
        ui.onNode(hasText("Delete") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        esperarLlegada("api/movil/suplementos", "eliminar")
        ui.waitUntil(10_000) { no("Magnesio") }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun unaFotoDeLaGaleriaSeSubeAlSuplemento() {
        antes("api/movil/suplementos", "accion" to "crear", "nombre" to "Magnesio", "momento" to "noche")
        abrir("My supplements")
        pulsar("Magnesio")
        pulsar("🖼️ Library")
        // One picked picture means one upload to api/movil/foto, then a foto request that attaches
        // it.
        elegirFotos(1)
        esperarLlegada("api/movil/suplementos", "foto")
        assertEquals(llegadas("api/movil/foto").size, 1)
        hay("remove photo")
    }
}
