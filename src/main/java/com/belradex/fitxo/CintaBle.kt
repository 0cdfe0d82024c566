package com.belradex.fitxo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * La cinta del gimnasio, por Bluetooth Low Energy.
 *
 * Habla el estándar FTMS (Fitness Machine Service, 0x1826): suscripción a la Treadmill Data
 * (0x2ACD) para oír velocidad, distancia y desnivel, y lectura de la Fitness Machine Feature
 * (0x2ACC) al conectar para saber qué mide esa máquina. Tres detalles que la hacen fiable:
 *  - **Determina la máquina antes de confiar en ella**: cada candidato que parece una cinta se
 *    conecta, se busca su FTMS, y solo si tiene Treadmill Data se da por válido. Si no, se
 *    descarta y se sigue buscando.
 *  - **Recuerda la pareja**: la dirección confirmada se guarda, y la siguiente vez se conecta
 *    directo a ella (Direct Connect) además de escanear.
 *  - **Reconecta sola**: si a mitad de salida se cae el enlace, vuelve a buscarla.
 *
 * [empezar] arranca el ciclo y [parar] lo acaba. Toda llamada cae en el hilo principal
 * para tocar su estado sin carreras.
 */
class CintaBle(
    private val c: Context,
    private val alLeer: (FtmsCinta.Lectura) -> Unit,
    private val alCambiar: (Estado) -> Unit,
) {

    enum class Estado { BUSCANDO, CONECTANDO, CONECTADA, SIN_CONEXION }

    var estado = Estado.BUSCANDO
        private set

    /** Mientras sea cierto se busca y se mantiene la cinta; [parar] lo baja. */
    private var activa = false

    /** Se ha conectado alguna vez (para distinguir el primer intento de una reconexión). */
    private var conectadaUnaVez = false

    private var gatt: BluetoothGatt? = null

    /** Direcciones ya probadas y descartadas (no son la cinta); no se vuelven a conectar en esta salida. */
    private val descartados = mutableSetOf<String>()

    private var escaneando = false

    /** Cuántas lecturas han llegado; solo la primera se anota. */
    private var lecturas = 0

    private val principal = Handler(Looper.getMainLooper())

    private val adaptador: BluetoothAdapter?
        get() = c.getSystemService(Context.BLUETOOTH_SERVICE)?.let { (it as? BluetoothManager)?.adapter }

    private val prefs get() = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    /** Se prende el ciclo. */
    fun empezar() {
        if (activa) return
        if (!tienePermiso(c)) {
            anotar("sin permiso de Bluetooth")
            poner(Estado.SIN_CONEXION)
            return
        }
        val a = adaptador
        if (a == null || !a.isEnabled) {
            anotar("el Bluetooth está apagado")
            poner(Estado.SIN_CONEXION)
            return
        }
        activa = true
        // Per-session state is reset: the count, the first-connection flag and the discarded
        // addresses.
        lecturas = 0
        conectadaUnaVez = false
        descartados.clear()
        poner(Estado.BUSCANDO)
        anotar("empiezo a buscar la Technogym (FTMS 0x1826)")
        // Pareja ya conocida → Direct Connect, sin esperar al escaneo.
        prefs.getString(CLAVE_DIRECCION, null)?.let { dir ->
            runCatching { a.getRemoteDevice(dir) }.getOrNull()?.let { conectar(it, directo = true) }
        }
        buscar()
    }

    /** Se suelta la cinta (acabó la salida). Borrón y cuenta nueva. */
    fun parar() {
        if (!activa) return
        activa = false
        // Pending retries and posted callbacks are dropped, so nothing reconnects after stopping.
        principal.removeCallbacksAndMessages(null)
        pararBusqueda()
        // Wrapped so that a permission revoked mid-session cannot throw here.
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null
        anotar("suelto la cinta (fin de la salida)")
    }

    private fun poner(e: Estado) {
        // Listeners hear only real changes.
        if (e == estado) return
        estado = e
        alCambiar(e)
    }

    private fun anotar(t: String) {
        Log.i(TAG, "cinta BT: $t")
    }

    private fun buscar() {
        if (!activa || escaneando) return
        val escaner = adaptador?.bluetoothLeScanner ?: return
        val ajustes = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // The flag is true only if startScan did not throw.
        escaneando = runCatching { escaner.startScan(null, ajustes, busqueda); true }.getOrDefault(false)
    }

    private fun pararBusqueda() {
        if (!escaneando) return
        escaneando = false
        runCatching { adaptador?.bluetoothLeScanner?.stopScan(busqueda) }
    }

    private fun descubierto(r: ScanResult) {
        // Results that arrive while a connection is under way or up are ignored.
        if (!activa || estado == Estado.CONECTADA || estado == Estado.CONECTANDO) return
        val d = r.device
        if (d.address in descartados) return
        // The remembered device may also turn up in the scan while its direct connect is pending.
        if (d.address == gatt?.device?.address) return // el de ahora, que ya está en maniobras
        // The name from the advertisement is preferred. Reading it from the device can throw
        // without the connect permission.
        val nombre = r.scanRecord?.deviceName ?: runCatching { d.name }.getOrNull()
        val anuncios = r.scanRecord?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
        // Solo se conecta a lo que parece una cinta.
        if (!FtmsCinta.pareceCinta(nombre, anuncios)) return
        anotar("encontrada «${nombre ?: "sin nombre"}» (${r.rssi} dBm)")
        pararBusqueda()
        conectar(d, directo = false)
    }

    private fun conectar(d: BluetoothDevice, directo: Boolean) {
        // Only one connection is held at a time, so the previous one is released before opening
        // another.
        runCatching { gatt?.close() }
        // After the first successful session, any new attempt counts as lost. The first try at the
        // remembered address stays BUSCANDO because it may wait indefinitely.
        poner(if (conectadaUnaVez) Estado.SIN_CONEXION else if (directo) Estado.BUSCANDO else Estado.CONECTANDO)
        // The second argument is autoConnect. The remembered address and retries wait in the
        // background until the device shows up, while a scanned device is connected at once.
        gatt = runCatching { d.connectGatt(c, directo, llamadas, BluetoothDevice.TRANSPORT_LE) }.getOrNull()
    }

    private fun perdida(g: BluetoothGatt, motivo: String) {
        if (!activa) return
        anotar("desconectada ($motivo); vuelvo a intentarlo")
        poner(if (conectadaUnaVez || lecturas > 0) Estado.SIN_CONEXION else Estado.BUSCANDO)
        val d = g.device
        runCatching { g.close() }
        // Cleared only if nothing newer has replaced it; otherwise a later connection would be
        // forgotten.
        if (gatt === g) gatt = null
        // Reintento al cabo de 1,5 s, si nadie ha conectado entretanto.
        principal.postDelayed({ if (activa && gatt == null) { conectar(d, directo = true); buscar() } }, 1500)
    }

    private val busqueda = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Scan and GATT callbacks arrive off the main thread, so state is only touched after
            // posting here.
            principal.post { descubierto(result) }
        }
        override fun onScanFailed(errorCode: Int) {
            // The flag is reset so a later buscar can start the scan again.
            principal.post { escaneando = false; anotar("la búsqueda falla ($errorCode)") }
        }
    }

    private val llamadas = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuevo: Int) {
            principal.post {
                if (!activa) return@post
                when (nuevo) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        anotar("conectada a «${runCatching { g.device.name }.getOrNull() ?: "sin nombre"}»; " +
                            "busco el servicio FTMS")
                        pararBusqueda()
                        g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> perdida(g, "estado $status")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            principal.post {
                if (!activa) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { perdida(g, "servicios $status"); return@post }
                val treadmill = g.getService(SERVICIO)?.getCharacteristic(DATOS)
                if (treadmill == null) {
                    // Determina antes de confiar: no es una Treadmill Data → se descarta esta y se sigue.
                    anotar("«${runCatching { g.device.name }.getOrNull() ?: "sin nombre"}» no tiene FTMS " +
                        "con Treadmill Data: la descarto y sigo buscando")
                    // A discarded address is skipped by the scan until the next empezar.
                    descartados += g.device.address
                    runCatching { g.disconnect(); g.close() }
                    if (gatt === g) gatt = null
                    poner(if (conectadaUnaVez) Estado.SIN_CONEXION else Estado.BUSCANDO)
                    buscar()
                    return@post
                }
                g.setCharacteristicNotification(treadmill, true)
                val renotificar = treadmill.getDescriptor(CCCD) ?: return@post
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(renotificar, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        renotificar.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(renotificar)
                    }
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Ya promete datos; ahora nos cuenta de qué es capaz la máquina.
            principal.post {
                // Android runs one GATT operation at a time, so the Feature read waits until the
                // descriptor write has finished.
                g.getService(SERVICIO)?.getCharacteristic(FUNCIONES)?.let { g.readCharacteristic(it) }
            }
        }

        // onChanged/onRead han cambiado de firma entre versiones; se acepta por los dos caminos.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, valor: ByteArray) =
            llega(g, ch.uuid, valor)

        @Deprecated("Android 12 y anteriores")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // From API 33 on, the ByteArray overload delivers the value, and this guard keeps a
            // reading from being passed twice. The bytes are copied here because llega reads them
            // later on the main thread, and later callbacks reuse the characteristic's value
            // field.
            if (Build.VERSION.SDK_INT < 33) ch.value?.let { llega(g, ch.uuid, it.copyOf()) }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic, valor: ByteArray, status: Int,
        ) = llega(g, ch.uuid, valor)

        @Deprecated("Android 12 y anteriores")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // Same guard and copy as for notifications, applied to the Feature read.
            if (Build.VERSION.SDK_INT < 33) ch.value?.let { llega(g, ch.uuid, it.copyOf()) }
        }
    }

    private fun llega(g: BluetoothGatt, u: UUID, valor: ByteArray) {
        principal.post {
            if (!activa) return@post
            // UUID.toString() gives lowercase hex, so lowercasing keeps the match with the
            // lowercase constants below whatever form the UUID arrives in.
            when (u.toString().lowercase()) {
                DATOS.toString() -> {
                    val lectura = FtmsCinta.leer(valor) ?: return@post
                    // The post-increment makes this true only for the first reading of the
                    // session. Only then is the address saved, so a device must actually deliver
                    // Treadmill Data before it is remembered.
                    if (lecturas++ == 0) {
                        anotar("primera lectura: ${lectura.velocidad ?: "—"} km/h, " +
                            "${lectura.distanciaTotal?.toInt() ?: "—"} m, " +
                            "${lectura.inclinacion ?: "—"} %")
                        // Esta da Treadmill Data: se guarda su dirección para el Direct Connect.
                        prefs.edit().putString(CLAVE_DIRECCION, g.device.address).apply()
                    }
                    // CONECTADA is reached only when data arrives, not on STATE_CONNECTED. A
                    // connected device that never sends readings stays in the previous state.
                    if (estado != Estado.CONECTADA) {
                        if (conectadaUnaVez) anotar("reconectada")
                        conectadaUnaVez = true
                        poner(Estado.CONECTADA)
                    }
                    alLeer(lectura)
                }
                FUNCIONES.toString() -> anotar("la máquina mide: ${FtmsCinta.funcionesTexto(valor)}")
            }
        }
    }

    companion object {

        private const val TAG = "FitXO"
        private val SERVICIO = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb")
        private val DATOS = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb")
        private val FUNCIONES = UUID.fromString("00002acc-0000-1000-8000-00805f9b34fb")
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** La dirección de la cinta confirmada (Treadmill Data), para Direct Connect la siguiente vez. */
        const val CLAVE_DIRECCION = "gps.cinta.technogym.direccion"

        /** Permisos a pedir: los de Bluetooth desde Android 12, la ubicación antes. */
        fun permisos(): Array<String> = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        fun tienePermiso(c: Context): Boolean =
            permisos().all { ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED }
    }
}
