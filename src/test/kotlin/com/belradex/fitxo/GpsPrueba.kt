package com.belradex.fitxo

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.belradex.fitxo.dispositivos.RelojFitxo
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What the GPS tests share: a clean recorder, the phone's permissions, its GPS and the recording service. */
object GpsPrueba {
    const val CUENTA = "prueba@fitxo.test"

    /** Nothing recorded, no route loaded, no tab remembered and no watch near. */
    fun limpiar(c: Context) {
        CorrerMemoria.vista.clear()
        GpsGrabadora.olvidar(c)
        GpsGrabadora.cargarRuta(null, emptyList())
        RelojArranque.cerrarEspejo()
        RelojFitxo.reiniciar()
    }

    fun permisos(c: Context) = shadowOf(c as Application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )

    /** The recording service the app asked Android to start, running. */
    fun servicio(c: Context): ServiceController<GpsServicio> {
        val pedido = shadowOf(c as Application).nextStartedService
        check(pedido?.component?.className == GpsServicio::class.java.name) { "GpsServicio was not started" }
        return Robolectric.buildService(GpsServicio::class.java, pedido).create().startCommand(0, 1)
    }

    /** The phone's GPS gives [n] fixes going north, 10 m and 3 s apart, from fix [desde]. */
    fun correr(c: Context, n: Int, precision: Float = 5f, desde: Int = 0) {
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

    /** Start on the Record tab, then the 3-2-1 countdown (on Compose's clock), once the profile set the units. */
    fun PruebaFitXO.empezarGps() {
        esperarLlegada("api/movil/gps", "planes")
        pulsar("Start")
        hay("3")
        ui.mainClock.advanceTimeBy(3_500)
        ui.waitUntil(10_000) { GpsGrabadora.estado() == EstadoGps.GRABANDO }
    }

    /** An outing uploaded earlier (from another phone), the way the app uploads one. */
    fun subida(metros: Double, segundos: Int, tipo: String = "correr", inicio: String = java.time.Instant.now().toString()) = runBlocking {
        val splits = (1..(metros / 1000).toInt()).map { segundos * 1000 / metros }
        Red.post("api/movil/gps", GpsGrabadora.aJson(mapOf(
            "tipo" to tipo, "inicio" to inicio, "fin" to inicio, "segundos" to segundos, "pausaS" to 0,
            "distanciaM" to metros, "desnivelM" to 0, "splits" to splits,
            "puntos" to listOf(listOf(40.4, -3.7, 0, 0), listOf(40.4 + metros / 111_000, -3.7, 0, segundos)),
        )) as kotlinx.serialization.json.JsonObject).s("sesionId")!!
    }
}
