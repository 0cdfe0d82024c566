package com.belradex.fitxo

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ArranqueTest : PruebaFitXO() {
    private fun atras() = actividad!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun sinSesionElLoginYConSesionLasCincoPestanas() {
        arrancar()
        hay("Sign in to your account")
        actividad!!.close()
        arrancar("prueba@fitxo.test")
        listOf("Health", "Food", "Train", "Progress", "Friends").forEach { hay(it) }
        ui.waitUntil(10_000) { Servidor.recibidas.any { it.cabecera("Authorization") != null } }
        // Every request names its headers.
        val r = Servidor.recibidas.first { it.cabecera("Authorization") != null }
        listOf("X-FitOS-Version", "X-FitOS-Plataforma", "X-FitOS-Android", "X-FitOS-Build", "X-FitOS-Idioma-App")
            .forEach { assertTrue(it, r.cabecera(it) != null) }
    }

    @Test fun pestanasPilaAtrasYRetoque() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes")
        hay("Settings")
        pulsar("Security")
        hay("Change password")
        atras()
        hay("Settings")
        // Re-tapping the active tab empties its stack.
        pulsar("Health")
        ui.waitUntil(10_000) { no("Settings") }
        // A tab root given as a route switches tab.
        enlace("fitos://comida")
        ui.waitUntil(10_000) { no("Change password") && no("Settings") }
        enlace("fitos://ajustes")
        hay("Settings")
    }

    @Test fun enlacesYToquesDeAvisoAbrenSuPantalla() {
        Sesion.guardar(c, Servidor.abrirSesion("prueba@fitxo.test"))
        // A notification tap: the extra "ruta" opens its screen once the tabs are up.
        actividad = ActivityScenario.launch(Intent(c, MainActivity::class.java).putExtra("ruta", "/avisos"))
        hay("Mark all as read")
        actividad!!.close()
        // A route without "/" is ignored: the app opens as usual.
        actividad = ActivityScenario.launch(Intent(c, MainActivity::class.java).putExtra("ruta", "avisos"))
        hay("Friends")
        assertTrue(no("Mark all as read"))
        // Links in capitals work too.
        enlace("FITOS://ajustes/seguridad")
        hay("Change password")
        assertEquals(null, AvisosPush.rutaPendiente.value)
    }
}
