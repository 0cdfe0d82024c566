/*
 * Robolectric tests for the prompt that follows a recent workout, asking for a photo and offering
 * a share sheet. They check the requests recorded by Servidor and a preference that keeps the
 * prompt from coming back.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Tras entrenar, la app ofrece una foto y la hoja de compartir el entreno. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosCompartirTest : PruebaFitXO() {
    /**
     * Only share-image requests, in the order they were received.
     */
    private fun imagenes() = Servidor.recibidas.filter { it.camino == "api/movil/compartir-imagen" }

    @Test fun ahoraNoSeRecuerdaYNoSeVuelveAPreguntar() {
        entrenoReciente("s1", "Carrera de hoy")
        arrancar(YO)
        hay("Add a photo?"); hay("Carrera de hoy")
        pulsar("Not now")
        esperarLlegada("api/movil/foto-pendiente", "descartar")
        // Dismissed workout ids are kept as a comma-separated list in the "fitxo" preferences.
        assertTrue(c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("fotoEntreno.preguntadas", "")!!.split(",").contains("s1"))
        // Recreating the activity shows that the refusal outlasts the screen.
        actividad!!.recreate()
        ui.waitForIdle()
        assertTrue(no("Add a photo?"))
    }

    @Test fun compartirCambiaDeFormatoYLoPoneEnElMuroDeAmigos() {
        entrenoReciente("s1", "Carrera de hoy")
        arrancar(YO)
        pulsar("Add photo")
        esperarQue { imagenes().isNotEmpty() }
        // The first image is requested as "historia"; choosing Post asks for a "post" one.
        assertEquals("historia", imagenes()[0].consulta["formato"])
        pulsar("Post")
        esperarQue { imagenes().any { it.consulta["formato"] == "post" } }
        pulsar("Add to feed"); pulsar("Only my friends")
        esperarLlegada("api/movil/amigos", "muro")
        // The visibility value is a JSON string, so toString includes its quotes.
        assertEquals("\"amigos\"", llegadas("api/movil/amigos", "muro")[0].json["valor"].toString())
        hay("On the feed")
    }
}
