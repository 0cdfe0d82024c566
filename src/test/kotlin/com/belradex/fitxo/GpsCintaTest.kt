/*
 * Records treadmill runs without GPS. The distance comes from Podometro's step readings or from a
 * CintaFtms machine over Bluetooth, and it can be corrected on the end screen. Both tests read
 * GpsGrabadora.g for the live distance and destroy the service controller that GpsPrueba.servicio
 * gave them. The first test also checks that the upload carries both the corrected and the
 * measured distance.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.GpsPrueba.CUENTA
import com.belradex.fitxo.GpsPrueba.empezarGps
import com.belradex.fitxo.dispositivos.CintaFtms
import com.belradex.fitxo.dispositivos.Podometro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GPS sports: the treadmill, from the phone's steps or an FTMS machine, and the distance corrected. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GpsCintaTest : PruebaFitXO() {
    @Before fun limpio() = GpsPrueba.limpiar(c)

    @Test fun cintaConLosPasosYDistanciaCorregida() {
        GpsPrueba.permisos(c)
        Podometro.instalar(c)
        arrancar(CUENTA, "/entrenar/gps/correr")
        pulsar("Treadmill (no GPS)")
        empezarGps()
        val srv = GpsPrueba.servicio(c)
        // Two step readings 300 apart. The distance follows from the steps between them, hence the
        // loose 200 to 400 m range below.
        Podometro.pasos(c, 1000.0)
        Podometro.pasos(c, 1300.0)
        val medida = GpsGrabadora.g!!.distancia
        assertTrue(medida in 200.0..400.0)
        pulsar("Pause"); pulsar("End")
        srv.destroy()
        hay("Distance on the treadmill's display (km)")
        val campo = ui.onNode(hasSetTextAction())
        // Less than 10 m away: ignored.
        campo.performTextInput(String.format(java.util.Locale.US, "%.3f", (medida + 5) / 1000))
        assertEquals(medida, GpsGrabadora.g!!.distancia, 0.0)
        campo.performTextClearance()
        // 1.2 km lies far past 10 m from the measured 200 to 400 m, so it replaces the distance.
        campo.performTextInput("1.2")
        assertEquals(1200.0, GpsGrabadora.g!!.distancia, 0.1)
        pulsar("Save")
        esperarLlegada("api/movil/gps")
        ui.waitUntil(10_000) { GpsGrabadora.g == null }
        // The upload is the last gps request with no accion field, which sets it apart from
        // requests such as planes.
        val subida = llegadas("api/movil/gps").last { it.json["accion"] == null }.json
        assertEquals("true", subida["cinta"].toString())
        assertEquals(1200.0, subida.d("distanciaM")!!, 0.1)
        // distanciaMedidaM keeps what the steps gave, within 1 m.
        assertEquals(medida, subida.d("distanciaMedidaM")!!, 1.0)
    }

    @Test fun cintaTechnogymPorBluetooth() {
        GpsPrueba.permisos(c)
        val maquina = CintaFtms(c).also { it.anunciar() }
        arrancar(CUENTA, "/entrenar/gps/correr")
        pulsar("Treadmill (no GPS)")
        pulsar("Technogym treadmill (Bluetooth)")
        empezarGps()
        val srv = GpsPrueba.servicio(c)
        // Once the app is linked to the machine, 36 s at 10 km/h.
        ui.waitUntil(10_000) { runCatching { maquina.correr(10.0, 1) }.isSuccess }
        maquina.correr(10.0, 35)
        hay("Technogym: connected")
        // Counted from the machine's first total: 35 s of it.
        assertEquals(97.2, GpsGrabadora.g!!.distancia, 1.0)
        // 97.2 m shown in km with two decimals is 0.10.
        hay("0.10")
        // The link drops: back to the steps.
        maquina.apagar()
        hay("Technogym: not connected: steps distance")
        srv.destroy()
    }
}
