package com.belradex.fitxo

import com.belradex.fitxo.GpsPrueba.CUENTA
import com.belradex.fitxo.GpsPrueba.empezarGps
import com.belradex.fitxo.servidor.Servidor
import android.health.connect.datatypes.HeartRateRecord
import com.belradex.fitxo.saludconectada.SaludConectada
import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GPS sports: the screen, preparing and starting, the recording, finishing and uploading. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GpsGrabarTest : PruebaFitXO() {
    private val copia get() = File(c.filesDir, "gps-salida.json")
    private fun prefs() = c.getSharedPreferences("fitxo", android.content.Context.MODE_PRIVATE)

    @Before fun limpio() = GpsPrueba.limpiar(c)
    /** A run recorded for [segundos] and ended, its service gone, on the screen that saves it. */
    private fun correrYTerminar(segundos: Int) {
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/gps/correr")
        empezarGps()
        val srv = GpsPrueba.servicio(c)
        GpsPrueba.correr(c, segundos)
        pulsar("Pause"); pulsar("End")
        srv.destroy()
    }

    @Test fun laRutaEligeDeporteYPestana() {
        arrancar(CUENTA, "/entrenar/gps/bici")
        hay("Cycling"); hay("Start")
        // bici has no Plans/Times tabs.
        assertTrue(no("Plans"))
        enlace("fitos://entrenar/tiempos")
        hay("Your times"); hay("Running")
        // A path with no sport is running.
        enlace("fitos://entrenar/gps/")
        hay("Running"); hay("Start")
    }

    @Test fun objetivoDeTiempoYEmpezar() {
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/gps/correr")
        pulsar("Goal: none")
        pulsar("Time")
        hay("30 min · at 15:00 I'll tell you to turn around")
        empezarGps()
        assertTrue(copia.exists())
        assertEquals("tiempo", (Red.json.parseToJsonElement(prefs().getString("gps.salida.correr", "")!!) as kotlinx.serialization.json.JsonObject).s("objetivo"))
        GpsPrueba.servicio(c)
    }

    @Test fun salidaGuardadaDeOtroDeporteOPocosMinutos() {
        // Stored for bici under correr: ignored; correr's default (the plan) has no plan running, so it runs free.
        prefs().edit().putString("gps.salida.correr", """{"deporte":"bici","objetivo":"tiempo","minutos":40}""").commit()
        prefs().edit().putString("gps.salida.bici", """{"deporte":"bici","objetivo":"tiempo","minutos":2}""").commit()
        arrancar(CUENTA, "/entrenar/gps/correr")
        hay("No goal: I'll tell you every km")
        // Two minutes is below the minimum and comes back as five.
        enlace("fitos://entrenar/gps/bici")
        hay("5 min · at 2:30 I'll tell you to turn around")
    }

    @Test fun grabarConElGpsDelMovil() {
        GpsPrueba.permisos(c)
        arrancar(CUENTA, "/entrenar/gps/correr")
        empezarGps()
        val srv = GpsPrueba.servicio(c)
        GpsPrueba.correr(c, 112)
        // A fix with 80 m accuracy is not counted and does not move the dot.
        val antes = GpsGrabadora.g!!.distancia
        GpsPrueba.correr(c, 1, precision = 80f, desde = 200)
        val g = GpsGrabadora.g!!
        assertEquals(antes, g.distancia, 0.0)
        assertEquals(listOf(300.0), g.parciales.map { Math.round(it / 10) * 10.0 })
        assertTrue(g.distancia in 1090.0..1120.0)
        assertEquals(40.4 + 111 * 0.00009, GpsGrabadora.posicion.value!!.lat, 1e-6)
        hay("1.1")
        srv.destroy()
    }

    @Test fun terminarYSubir() {
        correrYTerminar(70)
        pulsar("Save")
        esperarLlegada("api/movil/gps")
        ui.waitUntil(10_000) { GpsGrabadora.g == null }
        val subida = llegadas("api/movil/gps").last { it.json["accion"] == null }
        assertEquals("correr", subida.json.s("tipo"))
        assertEquals(690.0, subida.json.d("distanciaM")!!, 10.0)
        assertFalse(copia.exists())
        // The saved outing opens.
        ui.waitUntil(10_000) { no("Running") }
        hay("Run")
    }

    @Test fun sinServidorLaSalidaSeQuedaYSeRecupera() {
        correrYTerminar(30)
        Servidor.parar()
        pulsar("Save")
        hay("No connection: the activity is still saved on your phone. Try again.")
        assertTrue(copia.exists())
        // The app is gone (only its copy on disk is left); opened again on the same sport, it comes back.
        val texto = copia.readText()
        actividad!!.close()
        GpsGrabadora.olvidar(c)
        copia.writeText(texto)
        Servidor.iniciar()
        arrancar(CUENTA, "/entrenar/gps/correr")
        hay("0.29")
        assertEquals(EstadoGps.TERMINADO, GpsGrabadora.estado())
        pulsar("Save")
        ui.waitUntil(10_000) { GpsGrabadora.g == null }
    }
    // A 1 km goal: its capsule follows the run and, once met, says so.
    @Test fun objetivoDeDistanciaSeSigueYSeCumple() {
        GpsPrueba.permisos(c)
        prefs().edit().putString("gps.salida.correr", """{"deporte":"correr","objetivo":"distancia","km":1.0}""").commit()
        arrancar(CUENTA, "/entrenar/gps/correr")
        empezarGps()
        val srv = GpsPrueba.servicio(c)
        hay("GOAL 1 KM"); hay("0.00 km · 0 %")
        GpsPrueba.correr(c, 112)
        hay("GOAL COMPLETE ✓")
        srv.destroy()
    }

    @Test fun elMejorTramoNoSeSaleDeSusPuntos() {
        // 50 m of a 100 m step take 5 s; the window that also spans a 1 m step is not shorter.
        assertEquals(5.0, RecordsEnDirecto.mejorTramo(listOf(0.0 to 0.0, 10.0 to 100.0, 11.0 to 101.0), 50.0)!!, 1e-9)
    }

    // The pulse Health Connect gives during the run, with its zone from the profile's age.
    @Test fun pulsoYSuZona() {
        GpsPrueba.permisos(c)
        SaludConectada.conceder(c, "android.permission.health.READ_HEART_RATE")
        // A test before may have left the pulse reader waiting out its minute without permission.
        GpsPulso::class.java.getDeclaredField("sinPermisoHasta").apply { isAccessible = true }.setLong(null, 0L)
        arrancar(CUENTA, "/entrenar/gps/correr")
        // The zones come with the answer about plans: Start once it is in.
        esperarLlegada("api/movil/gps", "planes")
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        empezarGps()
        val ahora = java.time.Instant.now()
        SaludConectada.registros.clear()
        SaludConectada.registros += HeartRateRecord.Builder(SaludConectada.metadatos("fc1"), ahora.minusSeconds(10), ahora.plusSeconds(60),
            listOf(HeartRateRecord.HeartRateSample(165, ahora))).build()
        val srv = GpsPrueba.servicio(c)
        GpsPrueba.correr(c, 6)
        // Born in 1990, resting 60: zone 4 runs from 159 to 170 ppm.
        hay(" 165"); hay(" Zone 4 · orange")
        srv.destroy()
    }
}
