/*
 * Robolectric UI tests for settings, notices, importing, connected services, document links and
 * the welcome screen. Each test starts the app signed in on a route, drives it through
 * PruebaFitXO's helpers, and checks three things: the requests the Servidor recorded, the
 * server-side state, and the toasts or intents the app produced. Intents are read from
 * Robolectric's shadows, because the app may start activities from either the activity or the
 * application.
 */
package com.belradex.fitxo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.servidor.Servidor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AjustesTest : PruebaFitXO() {
    /**
     * The activity's started activities are checked before the application's. Both calls take the
     * intent out of Robolectric's queue, so each intent is returned only once.
     */
    private fun siguiente(): Intent? {
        var i: Intent? = null
        actividad!!.onActivity { a -> i = shadowOf(a).nextStartedActivity ?: shadowOf(a.application).nextStartedActivity }
        return i
    }
    /**
     * Polls for up to 10 s. The !! cannot fail, because waitUntil throws on timeout before
     * returning.
     */
    private fun esperarIntent(): Intent {
        var i: Intent? = null
        ui.waitUntil(10_000) { i = siguiente(); i != null }
        return i!!
    }

    /**
     * Changes the password, then checks that a wrong current password leaves the stored one
     * unchanged.
     */
    @Test fun pantallaGenericaFilasFormularioYAccion() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes")
        hay("Settings")
        hay("prueba@fitxo.test")
        pulsar("Security")
        hay("Current password")
        campo("Current password").performTextInput("Prueba123!")
        campo("New password").performTextInput("Nueva1234!")
        pulsar("Change password")
        esperarLlegada("api/movil/pantalla", "clave.cambiar")
        // The stored password on the server is checked, not just the screen.
        ui.waitUntil(10_000) { Servidor.usuario("prueba@fitxo.test")!!.password == "Nueva1234!" }
        ui.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Password changed." }
        // A wrong current password is refused and shown.
        campo("Current password").performTextInput("mala")
        campo("New password").performTextInput("Otra12345!")
        pulsar("Change password")
        ui.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "That isn't your current password." }
        assertEquals("Nueva1234!", Servidor.usuario("prueba@fitxo.test")!!.password)
    }

    /**
     * Marking all notices as read removes every unread dot; a notice can take a typed message, and
     * a notice with a route opens it.
     */
    @Test fun avisosMarcarLeidosYEscribir() {
        arrancar("prueba@fitxo.test", ruta = "/avisos")
        hay("● Completa tu perfil")
        pulsar("Mark all as read")
        ui.waitUntil(10_000) { no("●") }
        // This notice opens a message box, and the sent text shows after the notice's title.
        pulsar("A ski resort is missing")
        campo("Message").performTextInput("Sierra de Béjar")
        pulsar("Send")
        hay("A ski resort is missing: Sierra de Béjar")
        // The notice with a route opens it.
        pulsar("Completa tu perfil")
        hay("My profile")
    }

    /**
     * Picking a file goes through ACTION_OPEN_DOCUMENT with a file Uri as the result; an empty
     * file is reported and never uploaded.
     */
    @Test fun importarUnFicheroYElVacioNoSeManda() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mis-datos")
        hay("Choose the file")
        fun elegir(f: File) {
            pulsar("Choose")
            var pedida: Intent? = null
            actividad!!.onActivity { a ->
                val s = shadowOf(a).nextStartedActivityForResult
                pedida = s.intent
                // Answers the pending picker request as if the user had chosen f.
                shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedida!!.action)
        }
        elegir(File(c.cacheDir, "vacio.csv").apply { writeText("") })
        hay("The file is empty.")
        assertTrue(llegadas("api/importar").isEmpty())
        elegir(File(c.cacheDir, "strava.csv").apply { writeText("fecha,km\n2026-01-02,10\n") })
        hay("strava.csv")
        // The upload carries the file name in X-Nombre and is sent on choosing, before Import is
        // pressed.
        assertEquals("strava.csv", llegadas("api/importar").single().cabecera("X-Nombre"))
        pulsar("Import")
        hay("✓ strava.csv")
    }

    /**
     * Connecting opens /oauth/strava with a state value; only a return link carrying that same
     * state is accepted and sent on.
     */
    @Test fun conectarUnServicioYVolverConElCodigo() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/ia")
        // A return link of another state is refused, with a notice when no screen waits for it.
        enlace("fitos://conectar/strava?code=abc&state=otro")
        esperarQue { ShadowToast.getTextOfLatestToast() == "The connection expired. Try again." }
        pulsar("Connect Strava")
        val url = esperarIntent().data!!
        assertEquals("/oauth/strava", url.path)
        val estado = url.getQueryParameter("state")!!
        enlace("fitos://conectar/strava?code=abc&state=$estado")
        hay("Strava · connected ✓")
        // The JSON string's toString keeps its quotes, so they are trimmed before comparing.
        assertEquals(estado, llegadas("api/movil/conectar").last().json["state"]!!.toString().trim('"'))
    }

    /**
     * Downloading data opens a content Uri as JSON, the app link opens a share chooser with the
     * public /app address, and an unknown API path shows its HTTP status.
     */
    @Test fun documentoEnlaceDeLaAppYFallo() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mis-datos")
        pulsar("Download my data")
        val ver = esperarIntent()
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("content", ver.data!!.scheme)
        assertEquals("application/json", ver.type)
        enlace("fitos://app")
        val compartir = esperarIntent()
        assertEquals(Intent.ACTION_CHOOSER, compartir.action)
        assertEquals(Servidor.base + "/app", (compartir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        enlace("fitos://api/movil/no-existe")
        esperarQue { ShadowToast.getTextOfLatestToast() == "Error 404" }
    }

    /**
     * After registration the welcome greets the user by name; Start leaves it for the main screen.
     */
    @Test fun bienvenidaYEmpezar() {
        arrancar("prueba@fitxo.test", ruta = "/bienvenida?de=registro")
        hay("Hi, Ana Prueba")
        pulsar("Start")
        ui.waitUntil(10_000) { no("Hi, Ana Prueba") }
        hay("Friends")
        // assertFalse(no(...)) checks that Health is on screen.
        assertFalse(no("Health"))
    }
}
