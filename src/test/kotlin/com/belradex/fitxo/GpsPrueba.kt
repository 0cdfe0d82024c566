package com.belradex.fitxo

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.belradex.fitxo.dispositivos.RelojFitxo
import com.belradex.fitxo.servidor.Servidor
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the GPS tests share: a clean recorder, the phone's permissions, the GPS and the recording service. */
object GpsPrueba {
    private val c get() = AppPrueba.contexto

    /** Signed in, in Spanish, with nothing recorded and no watch near. Returns the bearer key. */
    fun preparar(): String {
        val clave = AppPrueba.preparar()!!
        Idioma.guardar(c, "es")
        GpsGrabadora.olvidar(c)
        RelojArranque.cerrarEspejo()
        RelojFitxo.reiniciar()
        return clave
    }

    fun permisos() = shadowOf(AppPrueba.contexto as android.app.Application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )

    /** The recording service the app asked Android to start, running. */
    fun servicio(): ServiceController<GpsServicio> {
        val pedido = shadowOf(AppPrueba.contexto as android.app.Application).nextStartedService
        check(pedido?.component?.className == GpsServicio::class.java.name) { "no se pidió GpsServicio" }
        return Robolectric.buildService(GpsServicio::class.java, pedido).create().startCommand(0, 1)
    }

    /** The phone's GPS gives [n] fixes going north, 10 m and 3 s apart, from [desde]. */
    fun correr(n: Int, precision: Float = 5f, desde: Int = 0) {
        val lm = c.getSystemService(LocationManager::class.java)
        val t0 = System.currentTimeMillis()
        for (i in desde until desde + n) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 40.4 + i * 0.00009; longitude = -3.7; accuracy = precision; speed = 3f
                time = t0 + (i - desde) * 3000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** A call to the stand-in server as the signed-in user (to leave earlier state, as another device would). */
    fun llamar(clave: String, metodo: String, camino: String, cuerpo: String? = null): String {
        val x = URL("${Servidor.base}/$camino").openConnection() as HttpURLConnection
        x.requestMethod = metodo
        x.setRequestProperty("Authorization", "Bearer $clave")
        if (cuerpo != null) { x.doOutput = true; x.outputStream.use { it.write(cuerpo.toByteArray()) } }
        return (if (x.responseCode < 400) x.inputStream else x.errorStream).bufferedReader().readText()
    }
}
