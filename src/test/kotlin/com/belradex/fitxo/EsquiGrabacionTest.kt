package com.belradex.fitxo

import android.Manifest
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belradex.fitxo.servidor.Servidor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Skiing: recording a day, the leaderboard and the statistics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EsquiGrabacionTest : PruebaFitXO() {
    @Before fun sinCache() = olvidarEsqui()

    /** Starts recording and feeds a run down Río, as the service's fused-location feed would. */
    private fun bajarRio(): Long {
        // Granted once on the screen: with it the home would look for the nearest resort first.
        desdeSierraNevada("Record")
        shadowOf(c as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        pulsar("Start")
        val t = System.currentTimeMillis()
        // Every 20 s: where you are is asked from the last minute's points.
        val rio = listOf(37.075 to -3.375, 37.07825 to -3.37875, 37.0815 to -3.3825, 37.08475 to -3.386)
        rio.forEachIndexed { i, (lat, lon) -> EsquiGrabacionMovil.lectura(c, EsquiGrabacionLectura(lat, lon, 5.0, t + i * 20_000L, 3100.0 - i * 100, 3.0, 8.0, 1.0)) }
        return t
    }
    /** Records Río and finishes; gives the session id. */
    private fun grabarRio(): String {
        bajarRio()
        pulsar("End")
        esperarLlegada("api/movil/gps", "actividad")
        hay("Saved in FitXO: Skiing.")
        return EsquiGrabacionMovil.`final`.value!!.sesionId!!
    }

    @Test fun grabarUnDiaYSubirlo() { grabarRio() }

    // A day ended offline stays on the phone; the app schedules the retry, which uploads it once the server is back.
    @Test fun sinRedLoSubeElReintento() {
        bajarRio()
        Servidor.parar()
        try {
            pulsar("End")
            hay("Couldn't save")
        } finally { Servidor.iniciar() }
        // The stand-in comes back from its seed: the same account, signed in again.
        Sesion.guardar(c, Servidor.abrirSesion("prueba@fitxo.test"))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(c).getWorkInfosForUniqueWork("esqui-subir").get().single().state)
        correrTrabajo("esqui-subir")
        esperarLlegada("api/movil/gps", "actividad")
        assertFalse(EsquiGrabacionMovil.hayPendientes(c))
    }

    @Test fun pistaEnDirecto() {
        val t = bajarRio()
        // The foreground service the recording started asks every 20 s where you are.
        val servicio = Robolectric.buildService(EsquiGrabacionServicio::class.java, shadowOf(c as android.app.Application).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        esperarQue { !no("Río") }
        // Away from every run and lift.
        EsquiGrabacionMovil.lectura(c, EsquiGrabacionLectura(37.0650, -3.4050, 5.0, t + 80_000L, 2300.0, 3.0, 8.0, 1.0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        esperarQue { !no("Off-piste") }
        pulsar("End")
        // The day is saved on the recorder's own scope: the test ends with it, not under it.
        esperarLlegada("api/movil/gps", "actividad")
        hay("Saved in FitXO: Skiing.")
        servicio.destroy()
    }

    @Test fun fichaDelDiaEnLaSesion() {
        val id = grabarRio()
        enlace("fitos://entrenar/sesion/$id")
        hay("Río (red)")
        hay("Watch the replay")
    }

    @Test fun repeticion3D() {
        grabarRio()
        pulsar("Watch the replay")
        hay("Plano 3D")
        assertTrue(llegadas("api/movil/sesion").isNotEmpty())
    }

    @Test fun clasificacionSinDias() {
        desdeSierraNevada("Leaderboard")
        hay("No ski days yet.")
        hay("Invite your friends")
    }

    @Test fun estadisticasSinDias() {
        desdeSierraNevada("Stats")
        hay("No runs worked out yet.")
    }
}
