package com.belradex.fitxo

import android.content.Context
import android.os.Looper
import com.belradex.fitxo.servidor.texto
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The screen's timer reads System.currentTimeMillis(): instrumenting its class hands that to Robolectric's clock.
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.belradex.fitxo.GpsMeditarKt"])
class MeditarTest : PruebaFitXO() {
    private val yo = "prueba@fitxo.test"
    private fun guardadas() = llegadas("api/movil/pantalla", "meditacion.guardar").map { it.json["campos"] as JsonObject }

    // With the session running the screen never idles: the compose clock moves by hand, one tick of the timer.
    private fun tocar(texto: String) { pulsar(texto); paso() }
    private fun paso() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ui.mainClock.advanceTimeBy(500) }
    private fun empezar() {
        arrancar(yo, "entrenar/meditar")
        hay("Start · 5 min")
        ui.mainClock.autoAdvance = false
        tocar("Start · 5 min")
    }

    // El modo y los minutos elegidos se recuerdan al volver a la pantalla.
    @Test fun elModoYLosMinutosSeRecuerdan() {
        val pantalla = arrancar(yo, "entrenar/meditar")
        pulsar("Stress")
        pulsar("3 min")
        pantalla.close()
        val prefs = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        assertEquals("estres" to 3, prefs.getString("respira.tipo", null) to prefs.getInt("respira.minutos.estres", 0))
        arrancar(yo, "entrenar/meditar")
        hay("Start · 3 min")
    }

    // Una sesión de un minuto o más se guarda y se muestra al terminar.
    @Test fun unMinutoSeGuarda() {
        empezar()
        // A minute passes on Robolectric's clock, which the main looper moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        paso()
        tocar("Finish")
        repeat(40) { if (guardadas().isEmpty()) { Thread.sleep(50); paso() } }
        assertEquals("61", guardadas().single().texto("segundos"))
        ui.mainClock.autoAdvance = true
        hay("1 min")
    }

    // Una sesión de menos de un minuto no se guarda y se avisa.
    @Test fun menosDeUnMinutoNoSeGuarda() {
        empezar()
        tocar("Finish")
        hay("Sessions under a minute aren't saved.")
        assertTrue(guardadas().isEmpty())
    }
}
