package com.belradex.fitxo

import android.content.Context
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.belradex.fitxo.saludconectada.SaludConectada
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.texto
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HealthConnectTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun ingests() = Servidor.recibidas.filter { it.camino == "api/apple/ingest" }

    private fun unPeso() {
        SaludConectada.registros.clear()
        SaludConectada.registros += WeightRecord.Builder(SaludConectada.metadatos("w1"), Instant.now().minusSeconds(3600), Mass.fromGrams(72456.0)).build()
        SaludConectada.conceder(AppPrueba.contexto, "android.permission.health.READ_WEIGHT")
    }

    // S6: «Sincronizar ahora» sube los últimos días y dice cuántos datos envió.
    @Test fun sincronizarAhoraSubeYLoCuenta() {
        AppPrueba.preparar()
        unPeso()
        AppPrueba.abrir("ajustes/health-connect")
        val antes = ingests().size
        ui.tocar("Sync now")
        ui.ver("1 data points sent")
        val m = (ingests().drop(antes).single().json["samples"] as JsonArray).single() as JsonObject
        assertEquals(listOf("weight_body_mass", "72.46", "kg"), listOf(m.texto("kind"), m.texto("value"), m.texto("unit")))
    }

    // S6: sin consentimiento no se lee ni se manda nada; al aceptarlo se envía y la marca se quita.
    @Test fun sinConsentimientoNoSubeHastaAceptar() {
        AppPrueba.preparar()
        unPeso()
        AppPrueba.abrir("autorizar-salud")
        val prefs = AppPrueba.contexto.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("consentimientoSaludFalta", true).commit()
        val antes = ingests().size
        ui.tocar("Sync now")
        assertEquals(antes, ingests().size)
        ui.tocar("I agree")
        assertTrue(Servidor.recibidas.any { it.camino == "api/movil/salud-consentimiento" })
        assertFalse(prefs.getBoolean("consentimientoSaludFalta", true))
        assertEquals(antes + 1, ingests().size)
    }
}
