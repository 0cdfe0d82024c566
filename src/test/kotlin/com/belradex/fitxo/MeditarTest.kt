package com.belradex.fitxo

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MeditarTest {
    @get:Rule val ui = createEmptyComposeRule()

    // With the session running the screen never idles: the compose clock moves by hand.
    private fun pulsar(texto: String) { ui.tocar(texto); ui.mainClock.advanceTimeBy(500); AppPrueba.esperar() }
    private fun guardadas() = Servidor.recibidas.filter { it.camino == "api/movil/pantalla" && it.json.texto("accion") == "meditacion.guardar" }

    // S13: el modo y los minutos elegidos se recuerdan al volver a la pantalla.
    @Test fun elModoYLosMinutosSeRecuerdan() {
        AppPrueba.preparar()
        val pantalla = AppPrueba.abrir("entrenar/meditar")
        ui.tocar("Stress")
        ui.tocar("3 min")
        pantalla.close()
        val prefs = AppPrueba.contexto.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        assertEquals("estres" to 3, prefs.getString("respira.tipo", null) to prefs.getInt("respira.minutos.estres", 0))
        AppPrueba.abrir("entrenar/meditar")
        ui.ver("Start · 3 min")
    }

    // S13: una sesión de menos de un minuto no se guarda y se avisa.
    @Test fun menosDeUnMinutoNoSeGuarda() {
        AppPrueba.preparar()
        AppPrueba.abrir("entrenar/meditar")
        ui.ver("Start · 5 min")
        ui.mainClock.autoAdvance = false
        pulsar("Start · 5 min")
        pulsar("Finish")
        ui.ver("Sessions under a minute aren't saved.")
        assertTrue(guardadas().isEmpty())
    }
}
