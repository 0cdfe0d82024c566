package com.belradex.fitxo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun sinSesionMuestraEntrar() {
        AppPrueba.preparar(dentro = false)
        AppPrueba.abrir()
        ui.onNodeWithText("Sign in to your account").assertExists()
    }

    @Test fun conSesionAbreLasPestanasYLlamaConLaClave() {
        val clave = AppPrueba.preparar()
        AppPrueba.abrir()
        ui.waitForIdle()
        ui.onNodeWithText("Health").assertExists()
        ui.onNodeWithText("Friends").assertExists()
        val llamada = Servidor.recibidas.first { it.camino.startsWith("api/movil/") }
        assertEquals("Bearer $clave", llamada.cabecera("Authorization"))
        assertEquals("1.1.2", llamada.cabecera("X-FitOS-Version"))
        assertTrue(llamada.cabecera("X-FitOS-Idioma-App") != null)
    }

    @Test fun unaClaveRevocadaDevuelveAEntrar() {
        Servidor.revocar(AppPrueba.preparar()!!)
        AppPrueba.abrir()
        ui.waitForIdle()
        AppPrueba.esperar()
        ui.onNodeWithText("Sign in to your account").assertExists()
        assertTrue(Servidor.recibidas.any { it.camino.startsWith("api/movil/") })
    }
}
