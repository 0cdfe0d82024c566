// Stand-ins for the treadmill: an FTMS machine (Technogym) played through Robolectric's Bluetooth
// shadows — it shows up in a BLE scan, accepts the GATT connection, offers the Fitness Machine
// service (0x1826) with Treadmill Data (0x2ACD) and notifies speed and total distance — and the
// phone's step counter through ShadowSensorManager. Not part of the app.
package com.belradex.fitxo.dispositivos

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import java.util.UUID
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** Una cinta FTMS a tiro de Bluetooth. [anunciar] antes de que la app empiece a buscar. */
class CintaFtms(private val c: Context, val nombre: String = "Technogym MyRun", val direccion: String = "C0:FF:EE:18:26:01") {
    private var gatt: BluetoothGatt? = null
    private val datos = BluetoothGattCharacteristic(uuid("2acd"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    /** Metros que lleva la máquina. */
    var metros = 0.0
        private set

    fun anunciar() {
        val adaptador = c.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adaptador).setEnabled(true)
        val d = adaptador.getRemoteDevice(direccion)
        shadowOf(d).setName(nombre)
        val servicio = BluetoothGattService(uuid("1826"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        datos.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        servicio.addCharacteristic(datos)
        // Lo que mide: velocidad, distancia total e inclinación.
        servicio.addCharacteristic(BluetoothGattCharacteristic(uuid("2acc"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            .apply { value = byteArrayOf(0x0C, 0x00, 0x00, 0x00, 0, 0, 0, 0) })
        // Al conectarse la app: servicios a la vista y el enlace arriba.
        shadowOf(d).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(servicio)
            shadowOf(g).allowCharacteristicNotification(datos)
            shadowOf(g).gattCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
        shadowOf(adaptador.bluetoothLeScanner).addScanResult(ScanResult(d, null, -58, System.nanoTime()))
    }

    /** Corre [segundos] a [kmh] y lo notifica (Treadmill Data: velocidad y distancia total). */
    fun correr(kmh: Double, segundos: Int) {
        val g = gatt ?: error("La app no se ha conectado a la cinta")
        metros += kmh / 3.6 * segundos
        val v = (kmh * 100).roundToInt()
        val m = metros.roundToInt()
        val bytes = byteArrayOf(0x04, 0x00, v.toByte(), (v shr 8).toByte(), m.toByte(), (m shr 8).toByte(), (m shr 16).toByte())
        shadowOf(g).gattCallback.onCharacteristicChanged(g, datos, bytes)
    }

    /** Se cae el enlace. */
    fun apagar() {
        gatt?.let { shadowOf(it).gattCallback.onConnectionStateChange(it, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }

    private fun uuid(corto: String) = UUID.fromString("0000$corto-0000-1000-8000-00805f9b34fb")
}

/** El cuentapasos del móvil (TYPE_STEP_COUNTER): [instalar] antes de grabar, luego [pasos]. */
object Podometro {
    fun instalar(c: Context) {
        shadowOf(c.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
    }

    /** Los pasos acumulados desde que arrancó el móvil. */
    fun pasos(c: Context, total: Double) {
        val sm = c.getSystemService(SensorManager::class.java)!!
        val e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(total.toFloat())).build()
        shadowOf(sm).sendSensorEventToListeners(e)
    }
}
