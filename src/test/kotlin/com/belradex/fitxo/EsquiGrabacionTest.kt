package com.belradex.fitxo

import android.Manifest
import org.junit.Assert.assertTrue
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

    /** Records a run down Río, fed as the service's fused-location feed would; gives the session id. */
    private fun grabarRio(): String {
        // Granted once on the screen: with it the home would look for the nearest resort first.
        desde("Record")
        shadowOf(c as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        pulsar("Start")
        val t = System.currentTimeMillis()
        val rio = listOf(37.075 to -3.375, 37.07825 to -3.37875, 37.0815 to -3.3825, 37.08475 to -3.386)
        rio.forEachIndexed { i, (lat, lon) -> EsquiGrabacionMovil.lectura(c, EsquiGrabacionLectura(lat, lon, 5.0, t + i * 60_000L, 3100.0 - i * 100, 3.0, 8.0, 1.0)) }
        pulsar("End")
        esperarLlegada("api/movil/gps", "actividad")
        hay("Saved in FitXO: Skiing.")
        return EsquiGrabacionMovil.`final`.value!!.sesionId!!
    }

    @Test fun grabarUnDiaYSubirlo() { grabarRio() }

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
        desde("Leaderboard")
        hay("No ski days yet.")
        hay("Invite your friends")
    }

    @Test fun estadisticasSinDias() {
        desde("Stats")
        hay("No runs worked out yet.")
    }
}
