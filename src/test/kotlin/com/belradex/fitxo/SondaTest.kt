package com.belradex.fitxo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belradex.fitxo.servidor.Servidor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SondaTest : PruebaFitXO() {
    @Test fun sonda() {
        arrancar("prueba@fitxo.test", ruta = "/ajustes/mis-datos")
        hay("Choose the file")
        pulsar("Choose")
        val f = File(c.cacheDir, "strava.csv").apply { writeText("fecha,km\n") }
        actividad!!.onActivity { a ->
            val s = shadowOf(a).nextStartedActivityForResult
            println("SONDA pedida " + s?.intent)
            shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        ui.mainClock.autoAdvance = false
        repeat(30) { Thread.sleep(100); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }
        println("SONDA recibidas " + Servidor.recibidas)
        ui.mainClock.autoAdvance = true
        println("SONDA pantalla " + pantalla())
        pulsar("Download my data")
        repeat(30) { Thread.sleep(100); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }
        actividad!!.onActivity { a -> println("SONDA inicios " + shadowOf(a).nextStartedActivity + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) }
        enlace("fitos://app")
        repeat(30) { Thread.sleep(100); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }
        actividad!!.onActivity { a -> println("SONDA inicios2 " + shadowOf(a).nextStartedActivity + " " + shadowOf(a.application).nextStartedActivity + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) }
        println("SONDA pantalla2 " + pantalla())
    }
}
