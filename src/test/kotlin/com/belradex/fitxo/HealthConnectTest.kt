package com.belradex.fitxo

import android.content.Context
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belradex.fitxo.saludconectada.SaludConectada
import com.belradex.fitxo.servidor.texto
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HealthConnectTest : PruebaFitXO() {
    private val yo = "prueba@fitxo.test"
    private fun ingests() = llegadas("api/apple/ingest")
    private fun muestras(i: Int) = (ingests()[i].json["samples"] as JsonArray).map { it as JsonObject }

    private fun unPeso() {
        SaludConectada.registros.clear()
        SaludConectada.registros += WeightRecord.Builder(SaludConectada.metadatos("w1"), Instant.now().minusSeconds(3600), Mass.fromGrams(72456.0)).build()
        SaludConectada.conceder(c, "android.permission.health.READ_WEIGHT")
    }

    // «Sincronizar ahora» sube los últimos días y dice cuántos datos envió.
    @Test fun sincronizarAhoraSubeYLoCuenta() {
        unPeso()
        arrancar(yo, "ajustes/health-connect")
        hay("Sync now")
        val antes = ingests().size
        pulsar("Sync now")
        hay("1 data points sent")
        val m = muestras(antes).single()
        assertEquals(listOf("weight_body_mass", "72.46", "kg"), listOf(m.texto("kind"), m.texto("value"), m.texto("unit")))
    }

    // «Conectar» pide los permisos de lectura con el de segundo plano; al volver con ellos se sube lo leído.
    @Test fun conectarPidePermisosYSube() {
        unPeso()
        c.packageManager.revokeRuntimePermission(c.packageName, "android.permission.health.READ_WEIGHT", android.os.Process.myUserHandle())
        arrancar(yo, "ajustes/health-connect")
        hay("0 of ")
        pulsar("Connect")
        var pedida: ShadowActivity.PermissionsRequest? = null
        ui.waitUntil(10_000) { actividad!!.onActivity { pedida = shadowOf(it).lastRequestedPermission }; pedida != null }
        val p = pedida!!
        assertTrue(HealthConnectLector.PERMISO_FONDO in p.requestedPermissions && "android.permission.health.READ_WEIGHT" in p.requestedPermissions)
        // The user grants them on Health Connect's screen and comes back.
        SaludConectada.conceder(c, "android.permission.health.READ_WEIGHT", HealthConnectLector.PERMISO_FONDO)
        actividad!!.onActivity { it.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size)) }
        esperarLlegada("api/apple/ingest")
        hay("1 of ")
    }

    // Sin consentimiento no se lee ni se manda nada; al aceptarlo se envía y la marca se quita.
    @Test fun sinConsentimientoNoSubeHastaAceptar() {
        unPeso()
        arrancar(yo, "autorizar-salud")
        val prefs = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("consentimientoSaludFalta", true).commit()
        hay("Sync now")
        val antes = ingests().size
        pulsar("Sync now")
        Thread.sleep(500)
        assertEquals(antes, ingests().size)
        pulsar("I agree")
        esperarLlegada("api/movil/salud-consentimiento")
        ui.waitUntil(10_000) { ingests().size == antes + 1 }
        assertFalse(prefs.getBoolean("consentimientoSaludFalta", true))
    }

    // Al abrir la app se sube lo de Health Connect y la app programa el trabajo de cada hora, que sube
    // solo con el permiso de lectura en segundo plano.
    @Test fun alAbrirSubeYElTrabajoDeFondoTambien() {
        unPeso()
        arrancar(yo)
        esperarLlegada("api/apple/ingest")
        assertEquals("weight_body_mass", muestras(0).single().texto("kind"))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(c).getWorkInfosForUniqueWork("fitxo-health-connect").get().single().state)
        // Each run comes an hour after the last, as WorkManager starts it once the period is up.
        fun unaHoraDespues() {
            c.getSharedPreferences("fitxo_health_connect", Context.MODE_PRIVATE).edit().putLong("ultimaSync", System.currentTimeMillis() - 3_600_000).commit()
            correrTrabajo("fitxo-health-connect")
        }
        unaHoraDespues()
        assertEquals(1, ingests().size)
        SaludConectada.conceder(c, HealthConnectLector.PERMISO_FONDO)
        unaHoraDespues()
        ui.waitUntil(10_000) { ingests().size == 2 }
        assertEquals("72.46", muestras(1).single().texto("value"))
    }
}
