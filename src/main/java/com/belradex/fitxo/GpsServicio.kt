package com.belradex.fitxo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * El servicio en primer plano de la grabación GPS: la notificación, las lecturas de posición,
 * el tic de cada segundo, el pulso y, en la cinta, los pasos del móvil y la máquina por Bluetooth.
 * Todo lo que mide va a [GpsGrabadora], que es quien lleva la sesión.
 */
class GpsServicio : Service() {
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var cliente: FusedLocationProviderClient? = null
    private var callback: UbicacionMapaGpsCallback? = null
    private var pasos: SensorEventListener? = null
    private var maquina: CintaBle? = null
    private var enMarcha = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(this, ID, notificacion(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Se llama otra vez al seguir tras una pausa: lo que ya corre no se duplica.
        if (enMarcha) return START_STICKY
        enMarcha = true
        val g = GpsGrabadora.g
        if (g?.cinta == true) cinta() else posiciones()
        alcance.launch {
            while (true) {
                GpsGrabadora.tic(this@GpsServicio)
                delay(1_000)
            }
        }
        alcance.launch {
            while (true) {
                GpsGrabadora.ponerPulso(GpsPulso.ahora(this@GpsServicio))
                delay(5_000)
            }
        }
        return START_STICKY
    }

    /** Las lecturas del GPS, una por segundo. */
    private fun posiciones() {
        val c = LocationServices.getFusedLocationProviderClient(this)
        val cb = UbicacionMapaGpsCallback(this)
        val peticion = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000).build()
        // Sin permiso de ubicación no llega nada, pero la grabación sigue contando el tiempo.
        try {
            c.requestLocationUpdates(peticion, cb, Looper.getMainLooper())
            cliente = c; callback = cb
        } catch (e: SecurityException) {
        }
    }

    /** En la cinta: el cuentapasos del móvil y, si se eligió, la máquina por Bluetooth. */
    private fun cinta() {
        val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { sensor ->
            val l = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    GpsGrabadora.pasos(this@GpsServicio, e.values[0].toDouble())
                }
                override fun onAccuracyChanged(s: Sensor?, precision: Int) {}
            }
            sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            pasos = l
        }
        if (GpsGrabadora.technogym(this)) {
            val m = CintaBle(this, { GpsGrabadora.maquina(this, it) }, { GpsGrabadora.cintaEstado(it) })
            maquina = m
            GpsGrabadora.cintaEstado(m.estado)
            m.empezar()
        }
    }

    override fun onDestroy() {
        callback?.let { cb -> runCatching { cliente?.removeLocationUpdates(cb) } }
        pasos?.let { (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) }
        maquina?.let { it.parar(); GpsGrabadora.cintaEstado(null) }
        alcance.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ID = 7301
        private const val CANAL = "gps"

        /** Arranca (o vuelve a pintar) el servicio de la grabación. */
        fun arrancar(c: Context) {
            ContextCompat.startForegroundService(c, Intent(c, GpsServicio::class.java))
        }

        /** La notificación, con el tiempo y la distancia de ahora. */
        fun repintar(c: Context) {
            if (GpsGrabadora.g == null || AvisosPush.faltaPermiso(c)) return
            c.getSystemService(NotificationManager::class.java)?.notify(ID, notificacion(c))
        }

        fun parar(c: Context) {
            c.stopService(Intent(c, GpsServicio::class.java))
        }

        /** Una posición del sistema como lectura de la grabación. */
        fun lectura(l: Location): LecturaGps = LecturaGps(
            l.latitude, l.longitude, l.accuracy.toDouble(), l.time,
            if (l.hasAltitude()) l.altitude else null,
            if (l.hasVerticalAccuracy()) l.verticalAccuracyMeters.toDouble() else null,
            if (l.hasSpeed()) l.speed.toDouble() else -1.0,
        )

        private fun notificacion(c: Context): android.app.Notification {
            val en = Idioma.en(c)
            c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CANAL, if (en) "Recording" else "Grabación", NotificationManager.IMPORTANCE_LOW),
            )
            val g = GpsGrabadora.g
            val tipo = g?.deporte ?: "correr"
            val texto = g?.let {
                it.km() + " " + it.unidades.etiquetaDistancia + " · " + CifrasGps.reloj(it.segundos) +
                    if (it.estado == EstadoGps.PAUSADO) (if (en) " · PAUSED" else " · EN PAUSA") else ""
            } ?: ""
            // Tocarla vuelve a la pantalla del deporte.
            val abrir = PendingIntent.getActivity(
                c, 0,
                Intent(c, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("ruta", "/entrenar/gps/$tipo"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                .setColor(colorDeporteGps(tipo).toArgb())
                .setContentTitle(nombreDeporteGps(tipo, en))
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(abrir)
                .build()
        }
    }
}
