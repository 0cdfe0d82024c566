/*
 * Drives the profile settings screen on a phone-sized Robolectric screen, signed in as the seeded
 * account, and checks both what is shown and what Servidor stored and received. Each test opens a
 * settings route through arrancar and acts on fields and buttons by their text. Before asserting,
 * it waits for the request named by its accion to arrive. It then reads the saved profile back
 * from the server's user record, not from the screen. Servidor's users and its recibidas log are
 * the shared state, reset by the base class before every test.
 */
package com.belradex.fitxo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.servidor.Servidor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PerfilTest : PruebaFitXO() {
    /**
     * Reads key [k] from the user record kept by Servidor, so assertions see what saving wrote;
     * the !! fails the test at once if the seeded account is missing.
     */
    private fun perfil(k: String) = Servidor.usuario("prueba@fitxo.test")!!.perfil[k]

    @Test fun cambiaNombreYUnidadesYSeGuarda() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes")
        pulsar("My profile")
        hay("Personal details".uppercase())
        campo("Full name").performTextClearance()
        campo("Full name").performTextInput("Ana Pérez")
        pulsar("lb")
        // Waiting for the units request also idles the main looper, so the tap's request has run
        // before the height label is checked.
        esperarLlegada("api/movil/pantalla", "unidades.guardar")
        // With pounds the height goes in feet and inches.
        hay("Height (ft)")
        pulsar("Save changes")
        hay("Saved.")
        assertEquals(JsonPrimitive("Ana Pérez"), perfil("nombre"))
        assertEquals("lb", ((perfil("unidades") as JsonObject)["peso"] as JsonPrimitive).content)
        // Actions in arrival order; toString on a JsonPrimitive keeps its quotes, hence the trim.
        val orden = Servidor.recibidas.mapNotNull { it.json["accion"]?.toString()?.trim('"') }
        // The units are stored before the profile itself is saved.
        assertTrue(orden.indexOf("unidades.guardar") < orden.indexOf("perfil.guardar"))
        // The units the watch and the GPS read follow the profile.
        ui.waitUntil(10_000) { c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("reloj.unidades", null) == "lb,km" }
    }

    @Test fun unNombreDeUnaLetraNoSeManda() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mi-perfil")
        hay("Ana Prueba")
        campo("Full name").performTextClearance()
        // A one-letter name is rejected with the empty-name message, so no perfil.guardar request
        // may arrive.
        campo("Full name").performTextInput("A")
        pulsar("Save changes")
        hay("Your name can't be empty.")
        assertTrue(llegadas("api/movil/pantalla", "perfil.guardar").isEmpty())
    }

    @Test fun salirConCambiosPreguntaYCerrarSesion() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mi-perfil")
        hay("Ana Prueba")
        campo("Your nickname").performTextInput("x")
        // The typed nickname must be settled as an unsaved change before the back press, or no
        // prompt would appear.
        ui.waitForIdle()
        actividad!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        hay("You have unsaved changes")
        pulsar("Stay here")
        pulsar("Log out")
        hay("Log out on this phone?")
        // The dialog's button is the second "Log out".
        ui.onAllNodes(hasText("Log out") and hasClickAction())[1].performClick()
        hay("Sign in to your account")
    }
    @Test fun idiomaDeLaAppPasaAEspanol() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mi-perfil")
        hay("Ana Prueba")
        // The first "Español" is the app's language (the second, the voice's).
        pulsar("Español")
        esperarLlegada("api/movil/pantalla", "idioma.guardar")
        hay("Mi perfil"); hay("Guardar cambios")
        assertEquals(JsonPrimitive("es"), perfil("idiomaApp"))
        assertEquals("es", Idioma.actual(c))
    }

    @Test fun fotoDeLaGaleriaDeLaCamaraYQuitarla() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mi-perfil")
        hay("Ana Prueba")
        // Answers the latest activity started for a result with RESULT_OK and [datos], as a picker
        // or the camera would; nextStartedActivityForResult takes that activity off the shadow's
        // list.
        fun devolver(datos: Intent) = actividad!!.onActivity { a ->
            val s = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, datos)
        }
        // A real 40×40 PNG in the cache dir gives the gallery answer a readable file URI.
        val png = File(c.cacheDir, "yo.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pulsar("Change photo"); pulsar("Choose photo")
        devolver(Intent().setData(Uri.fromFile(png)))
        ui.waitUntil(10_000) { perfil("foto") == JsonPrimitive(true) }
        // With a photo the options are three; the camera's picture replaces it.
        pulsarIcono("Your photo. Tap to change or remove it")
        pulsar("Take photo")
        // The camera answers with a bitmap in the "data" extra instead of a URI.
        devolver(Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)))
        // Two perfil.foto uploads: the gallery one, then the camera one that replaces it.
        ui.waitUntil(10_000) { llegadas("api/movil/pantalla", "perfil.foto").size == 2 }
        pulsarIcono("Your photo. Tap to change or remove it")
        pulsar("Remove photo")
        esperarLlegada("api/movil/pantalla", "perfil.fotoQuitar")
        hay("Change photo")
        assertEquals(JsonPrimitive(false), perfil("foto"))
    }
}
