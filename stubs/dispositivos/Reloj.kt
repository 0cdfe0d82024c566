// Stand-in for a Wear OS watch running FitXO, which these machines lack. The Play services wearable
// clients the app asks for (Wearable.getCapabilityClient / getMessageClient / getDataClient) are
// shadowed: the watch is reachable when `cerca`, answers the phone's requests (start an outing,
// save one, the live trace) and keeps the messages and data items it gets. What a watch sends on
// its own (the live outing, requests) goes to the listener service the app registers in its
// manifest. Registered in robolectric.properties; not part of the app.
package com.belradex.fitxo.dispositivos

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** El reloj con FitXO: lo que ha recibido del móvil y lo que hace por su cuenta. */
object RelojFitxo {
    /** Al alcance del móvil (si no, no aparece en la capacidad `fitxo_reloj`). */
    @Volatile var cerca = false
    /** Qué contesta a un arranque: "empieza", el motivo de un "no" ("ocupado", "tarde"…), o null = no contesta. */
    @Volatile var responde: String? = "empieza"
    /** Mensajes y peticiones del móvil: (ruta, cuerpo). */
    val recibidos = CopyOnWriteArrayList<Pair<String, String>>()
    /** Items del Data Layer que ha publicado el móvil, por ruta. */
    val datos = mutableMapOf<String, String>()
    /** La salida que graba ahora, y la que tiene guardada para empezarla allí. */
    var salida: JsonObject? = null
    var guardada: JsonObject? = null
    var estado = "parado"
    private val recorrido = mutableListOf<Pair<Double, Double>>()
    private var sesion = 0L

    fun reiniciar() {
        cerca = false; responde = "empieza"; recibidos.clear(); datos.clear()
        salida = null; guardada = null; estado = "parado"; recorrido.clear()
    }

    internal fun peticion(ruta: String, cuerpo: ByteArray): ByteArray {
        val texto = String(cuerpo, Charsets.UTF_8)
        recibidos += ruta to texto
        val j = runCatching { Json.parseToJsonElement(texto).jsonObject }.getOrNull()
        return when (ruta) {
            "/fitxo/salida" -> {
                val s = j?.get("salida") as? JsonObject
                if (s == null) {
                    guardada = j
                    buildJsonObject { put("guardada", j?.texto("id")) }
                } else {
                    val motivo = responde ?: throw IllegalStateException("el reloj no contesta")
                    if (motivo == "empieza") { salida = s; estado = "preparando"; sesion++; recorrido.clear() }
                    buildJsonObject {
                        put("arranque", buildJsonObject {
                            put("id", s.texto("id")); put("estado", if (motivo == "empieza") "empieza" else "no")
                            if (motivo != "empieza") put("motivo", motivo)
                        })
                    }
                }
            }
            "/fitxo/pideVivo" -> buildJsonObject { put("vivo", vivo(0, 0, (j?.get("desde") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)) }
            else -> JsonObject(emptyMap())
        }.toString().toByteArray()
    }

    internal fun mensaje(ruta: String, cuerpo: ByteArray) {
        val texto = String(cuerpo, Charsets.UTF_8)
        recibidos += ruta to texto
        val j = runCatching { Json.parseToJsonElement(texto).jsonObject }.getOrNull() ?: return
        when (ruta) {
            "/fitxo/quitarSalida" -> if (salida?.texto("id") == j.texto("quitarSalida")) { salida = null; estado = "parado" }
            "/fitxo/mando" -> when (j.texto("mando")) {
                "pausar" -> estado = "pausado"
                "seguir" -> estado = "grabando"
                "terminar" -> estado = "fin"
            }
        }
    }

    /** Lo que el reloj lleva grabado, como lo manda en `/fitxo/vivo`; la ruta, desde el punto [desde]. */
    fun vivo(t: Int, m: Int, desde: Int = 0): JsonObject = buildJsonObject {
        put("id", sesion); put("tipo", salida?.texto("deporte")); put("estado", estado)
        put("t", t); put("m", m); put("n", recorrido.size); put("gps", 3)
        recorrido.lastOrNull()?.let { put("pos", JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.second)))) }
        put("ruta", buildJsonObject {
            put("desde", desde)
            put("pts", JsonArray(recorrido.drop(desde).map { JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.second))) }))
        })
    }

    /** El reloj graba: avanza a [t] s y [m] m en (lat, lon) y lo manda en vivo al móvil. */
    fun grabar(c: Context, t: Int, m: Int, lat: Double, lon: Double) {
        estado = if (estado == "preparando") "grabando" else estado
        recorrido += lat to lon
        mandar(c, "/fitxo/vivo", vivo(t, m).toString())
    }

    /** Un mensaje del reloj al móvil, por el servicio que escucha en la app. */
    fun mandar(c: Context, ruta: String, cuerpo: String) {
        servicio(c).onMessageReceived(evento(ruta, cuerpo.toByteArray()))
    }

    /** Una petición del reloj al móvil; su respuesta, o null si la app no la atiende. */
    fun pedir(c: Context, ruta: String, cuerpo: String): String? {
        val t = servicio(c).onRequest("reloj-1", ruta, cuerpo.toByteArray()) ?: return null
        return t.takeIf { it.isSuccessful }?.let { String(it.result, Charsets.UTF_8) }
    }

    private fun servicio(c: Context): WearableListenerService {
        val i = Intent(MessageClient.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://reloj-1/fitxo")).setPackage(c.packageName)
        val nombre = c.packageManager.queryIntentServices(i, 0).first().serviceInfo.name
        return Robolectric.buildService(Class.forName(nombre).asSubclass(Service::class.java)).get() as WearableListenerService
    }

    private fun evento(ruta: String, datos: ByteArray) = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = ruta
        override fun getSourceNodeId() = "reloj-1"
        override fun getData() = datos
    }

    private fun JsonObject.texto(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    internal val nodo = object : Node {
        override fun getDisplayName() = "Reloj de prueba"
        override fun getId() = "reloj-1"
        override fun isNearby() = true
    }
}

@Implements(Wearable::class)
class SombraWearable {
    companion object {
        private val ajustes = GoogleApi.Settings.DEFAULT_SETTINGS
        private fun <T> no(): Task<T> = Tasks.forException(UnsupportedOperationException("no lo hace el reloj de prueba"))

        @JvmStatic @Implementation
        fun getCapabilityClient(c: Context): CapabilityClient = object : CapabilityClient(c, ajustes) {
            override fun getCapability(nombre: String, filtro: Int): Task<CapabilityInfo> = Tasks.forResult(object : CapabilityInfo {
                override fun getName() = nombre
                override fun getNodes() = if (RelojFitxo.cerca && nombre == "fitxo_reloj") setOf(RelojFitxo.nodo) else emptySet()
            })
            override fun addListener(l: OnCapabilityChangedListener, nombre: String): Task<Void> = no()
            override fun addListener(l: OnCapabilityChangedListener, u: Uri, f: Int): Task<Void> = no()
            override fun addLocalCapability(nombre: String): Task<Void> = no()
            override fun getAllCapabilities(f: Int): Task<Map<String, CapabilityInfo>> = no()
            override fun removeListener(l: OnCapabilityChangedListener): Task<Boolean> = no()
            override fun removeListener(l: OnCapabilityChangedListener, nombre: String): Task<Boolean> = no()
            override fun removeLocalCapability(nombre: String): Task<Void> = no()
        }

        @JvmStatic @Implementation
        fun getMessageClient(c: Context): MessageClient = object : MessageClient(c, ajustes) {
            override fun sendMessage(nodo: String, ruta: String, datos: ByteArray?): Task<Int> =
                if (RelojFitxo.cerca) Tasks.forResult(RelojFitxo.mensaje(ruta, datos ?: ByteArray(0)).let { 1 }) else no()
            override fun sendRequest(nodo: String, ruta: String, datos: ByteArray?): Task<ByteArray> =
                if (RelojFitxo.cerca) runCatching { Tasks.forResult(RelojFitxo.peticion(ruta, datos ?: ByteArray(0))) }.getOrElse { Tasks.forException(Exception(it)) } else no()
            override fun addListener(l: OnMessageReceivedListener): Task<Void> = no()
            override fun addListener(l: OnMessageReceivedListener, u: Uri, f: Int): Task<Void> = no()
            override fun addRpcService(s: RpcService, ruta: String): Task<Void> = no()
            override fun addRpcService(s: RpcService, ruta: String, origen: String): Task<Void> = no()
            override fun removeListener(l: OnMessageReceivedListener): Task<Boolean> = no()
            override fun removeRpcService(s: RpcService): Task<Boolean> = no()
        }

        @JvmStatic @Implementation
        fun getDataClient(c: Context): DataClient = object : DataClient(c, ajustes) {
            override fun putDataItem(p: PutDataRequest): Task<DataItem> {
                RelojFitxo.datos[p.uri.path.orEmpty()] = String(p.data ?: ByteArray(0), Charsets.UTF_8)
                return Tasks.forResult(object : DataItem {
                    override fun getUri(): Uri = p.uri
                    override fun getData(): ByteArray? = p.data
                    override fun setData(d: ByteArray?): DataItem = this
                    override fun getAssets(): Map<String, com.google.android.gms.wearable.DataItemAsset> = emptyMap()
                    override fun freeze(): DataItem = this
                    override fun isDataValid() = true
                })
            }
            override fun deleteDataItems(u: Uri): Task<Int> = Tasks.forResult(if (RelojFitxo.datos.remove(u.path.orEmpty()) != null) 1 else 0)
            override fun deleteDataItems(u: Uri, f: Int): Task<Int> = deleteDataItems(u)
            override fun addListener(l: OnDataChangedListener): Task<Void> = no()
            override fun addListener(l: OnDataChangedListener, u: Uri, f: Int): Task<Void> = no()
            override fun getDataItem(u: Uri): Task<DataItem> = no()
            override fun getDataItems(): Task<com.google.android.gms.wearable.DataItemBuffer> = no()
            override fun getDataItems(u: Uri): Task<com.google.android.gms.wearable.DataItemBuffer> = no()
            override fun getDataItems(u: Uri, f: Int): Task<com.google.android.gms.wearable.DataItemBuffer> = no()
            override fun getFdForAsset(a: com.google.android.gms.wearable.Asset): Task<GetFdForAssetResponse> = no()
            override fun getFdForAsset(a: com.google.android.gms.wearable.DataItemAsset): Task<GetFdForAssetResponse> = no()
            override fun removeListener(l: OnDataChangedListener): Task<Boolean> = no()
        }
    }
}
