package com.belradex.fitxo

import android.content.Context
import android.health.connect.datatypes.StepsRecord
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.belradex.fitxo.saludconectada.SaludConectada
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SaludTest {
    @get:Rule val ui = createEmptyComposeRule()

    // S7 + S1–S3: al abrir la app se sube lo que hay en Health Connect y las páginas y sus pies lo muestran.
    @Test fun alAbrirSubeHealthConnectYLaSaludLoMuestra() {
        AppPrueba.preparar()
        val ahora = Instant.now()
        SaludConectada.registros.clear()
        SaludConectada.registros += StepsRecord.Builder(SaludConectada.metadatos("p1"), ahora.minusSeconds(3600), ahora.minusSeconds(60), 9120).build()
        SaludConectada.conceder(AppPrueba.contexto, "android.permission.health.READ_STEPS")
        AppPrueba.abrir()
        AppPrueba.esperar()
        assertTrue(Servidor.recibidas.any { it.camino == "api/apple/ingest" })
        ui.tocar("Progress"); ui.tocar("Health")
        ui.tocar("Activity")
        ui.ver("9,120")
    }

    // S1: un enlace /salud?pagina=<id> abre esa página y la recuerda.
    @Test fun enlaceAbreLaPaginaYLaRecuerda() {
        AppPrueba.preparar()
        AppPrueba.abrir("salud?pagina=corazon")
        ui.waitForIdle()
        ui.ver("Resting heart rate")
        assertEquals("corazon", AppPrueba.contexto.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("salud.pagina", null))
    }

    // S1: sin servidor y sin caché sale el error; «Reintentar» vuelve a pedir.
    @Test fun sinServidorErrorYReintentar() {
        AppPrueba.preparar()
        Servidor.parar()
        AppPrueba.abrir()
        ui.waitForIdle()
        Servidor.iniciar()
        Sesion.guardar(AppPrueba.contexto, Servidor.abrirSesion(AppPrueba.CORREO))
        ui.tocar("Try again")
        ui.ver("Vitality")
        assertTrue(Servidor.recibidas.any { it.camino == "api/movil/pantalla-salud-paginas" })
    }

    // S4: la cara baja pregunta el motivo; los dos se guardan y la página recargada los muestra.
    @Test fun checkInDeComoTeSientes() {
        AppPrueba.preparar()
        AppPrueba.abrir()
        ui.waitForIdle()
        ui.tocar("Vitality")
        ui.tocar("So-so")
        ui.tocar("Tired")
        val guardadas = Servidor.recibidas.filter { it.camino == "api/movil/pantalla" && it.json.texto("accion") == "sensacion.guardar" }
            .map { it.json["campos"] as JsonObject }
        assertEquals(listOf("2" to "", "2" to "cansado"), guardadas.map { it.texto("valor") to it.texto("motivo") })
        ui.ver("Today, rest and sleep well come first.")
    }

    // S4: «Cómo se calcula» abre su explicación.
    @Test fun comoSeCalculaAbreSuHoja() {
        AppPrueba.preparar()
        AppPrueba.abrir("salud/radar")
        ui.waitForIdle()
        ui.tocar("How it's calculated")
        ui.ver("Worked out from what your watch measures and how you feel.")
    }
}
