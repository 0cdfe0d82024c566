package com.belradex.fitxo

import android.content.Context
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.saludconectada.SaludConectada
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SaludTest : PruebaFitXO() {
    private val yo = "prueba@fitxo.test"
    private fun salud(k: String) = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString(k, null)
    private fun guardadas(accion: String) = llegadas("api/movil/pantalla", accion).map { it.json["campos"] as JsonObject }

    /** Pasos y pulso en reposo de hoy en Health Connect; al abrir la app se suben y la pestaña se vuelve a cargar. */
    private fun conDatosDelReloj() {
        // Within today, also just after midnight.
        val ahora = Instant.now()
        val hoy = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()
        SaludConectada.registros.clear()
        SaludConectada.registros += StepsRecord.Builder(SaludConectada.metadatos("p1"), maxOf(hoy, ahora.minusSeconds(3600)), ahora, 9120).build()
        SaludConectada.registros += RestingHeartRateRecord.Builder(SaludConectada.metadatos("r1"), maxOf(hoy, ahora.minusSeconds(600)), 58).build()
        SaludConectada.conceder(c, "android.permission.health.READ_STEPS", "android.permission.health.READ_RESTING_HEART_RATE")
        arrancar(yo)
        esperarLlegada("api/apple/ingest")
        pulsar("Progress"); pulsar("Health")
    }

    // La pestaña carga sus páginas; una pastilla abre la suya y queda recordada.
    @Test fun laPestanaCargaSusPaginasYRecuerdaLaElegida() {
        arrancar(yo)
        esperarLlegada("api/movil/pantalla-salud-paginas")
        pulsar("Longevity")
        hay("What matters most in the long run")
        assertEquals("longevidad", salud("salud.pagina"))
    }

    // Un enlace /salud?pagina=<id> abre esa página.
    @Test fun enlaceAbreLaPagina() {
        arrancar(yo, "salud?pagina=corazon")
        hay("Resting heart rate")
        assertEquals("corazon", salud("salud.pagina"))
    }

    // Sin servidor y sin caché sale el error; «Reintentar» vuelve a pedir.
    @Test fun sinServidorErrorYReintentar() {
        Servidor.parar()
        arrancar(yo)
        Servidor.iniciar()
        Sesion.guardar(c, Servidor.abrirSesion(yo))
        pulsar("Try again")
        hay("Vitality")
        esperarLlegada("api/movil/pantalla-salud-paginas")
    }

    // Cada página se dibuja según lo que trae: anillos y barras en Actividad, titular y enlaces en Longevidad.
    @Test fun cadaPaginaDibujaLoQueTrae() {
        conDatosDelReloj()
        pulsar("Activity")
        hay("MOVE"); hay("Steps, 7 days")
        pulsar("Longevity")
        hay("Sleep, steps and resting heart rate over recent weeks.")
        pulsar("Waist plan")
        hay("Brisk walk")
    }

    // Los pies de cada página muestran el recuadro del reloj (pasos de hoy, pulso en reposo).
    @Test fun losPiesMuestranLoDelReloj() {
        conDatosDelReloj()
        esperarLlegada("api/movil/pantalla-salud")
        pulsar("Activity")
        hay("9,120")
        pulsar("Heart")
        hay("at rest"); hay("58")
    }

    // La página de VO2máx apunta una prueba; un valor imposible se rechaza y la prueba válida sale en sus fuentes.
    @Test fun vo2ApuntaUnaPrueba() {
        arrancar(yo, "salud?pagina=vo2max")
        pulsar("Log a test")
        hay("VO2 max")
        campo("VO2 max").performTextReplacement("abc")
        pulsar("Save")
        ui.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Enter a VO2 max between 10 and 90." }
        campo("VO2 max").performTextReplacement("48,5")
        pulsar("Save")
        hay("Last test"); hay("48.5")
        assertEquals(listOf("abc", "48,5"), guardadas("vo2.prueba").map { it.texto("v") })
    }

    // La cara baja pregunta el motivo; los dos se guardan y la página recargada los muestra.
    @Test fun checkInDeComoTeSientes() {
        arrancar(yo, "salud/radar")
        pulsar("So-so")
        pulsar("Tired")
        ui.waitUntil(10_000) { guardadas("sensacion.guardar").size == 2 }
        assertEquals(listOf("2" to "", "2" to "cansado"), guardadas("sensacion.guardar").map { it.texto("valor") to it.texto("motivo") })
        hay("Today, rest and sleep well come first.")
    }

    // La tarjeta de un eje abre su página.
    @Test fun losEjesAbrenSuPagina() {
        conDatosDelReloj()
        pulsar("Vitality")
        pulsar("9,120 steps")
        hay("Steps, 7 days")
    }

    // «Cómo se calcula» abre su explicación.
    @Test fun comoSeCalculaAbreSuHoja() {
        arrancar(yo, "salud/radar")
        pulsar("How it's calculated")
        hay("Worked out from what your watch measures and how you feel.")
    }
}
