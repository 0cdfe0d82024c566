package com.belradex.fitxo

import android.Manifest
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Skiing: recording a day, the leaderboard and the statistics (issue 39). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EsquiGrabacionTest : PruebaFitXO() {
    @Before fun sinCache() = olvidarEsqui()
    private fun desde(enlace: String) {
        arrancar("prueba@fitxo.test", "/entrenar/esqui"); pulsar("Sierra Nevada"); pulsar(enlace)
    }

    @Test fun grabarUnDiaYSubirlo() {
        shadowOf(c as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        desde("Record")
        pulsar("Start")
        val t = System.currentTimeMillis()
        // Down Río, from the fused-location feed the service gives the recorder.
        for (i in 0..5) EsquiGrabacionMovil.lectura(c, EsquiGrabacionLectura(37.0950 - i * 0.0006, -3.3985, 5.0, t + i * 20_000L, 2600.0 - i * 40, 3.0, 8.0, 1.0))
        pulsar("End")
        esperarLlegada("api/movil/gps", "actividad")
        hay("Saved in FitXO: Skiing.")
    }

    @Test fun clasificacionSinDias() {
        desde("Leaderboard")
        hay("No ski days yet.")
        hay("Invite your friends")
    }

    @Test fun estadisticasSinDias() {
        desde("Stats")
        hay("No runs worked out yet.")
    }
}
