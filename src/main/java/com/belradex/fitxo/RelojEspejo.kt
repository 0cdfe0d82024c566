package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * El móvil muestra lo que el reloj graba en vivo.
 *
 * Pide por la capacidad del reloj la DIFERENCIA del recorrido (la cola
 * desde dónde va lo ya visto) y la cuelga del punto exacto donde se quedó.
 * Con cualquier duda, la ruta se queda como estaba.
 */
object RelojEspejo {

    /** Lo que el reloj manda en vivo, ya leído. */
    data class Vivo(
        val id: Long?,
        val total: Int,
        val enMarcha: Boolean,
        val pos: Pair<Double, Double>?,
        val gps: Int?,
    )

    /** El recorrido de una carrera del reloj, identificado por su id. */
    data class Ruta(val id: Long = 0, val puntos: List<Pair<Double, Double>> = emptyList()) {
        /** Suma la cola recibida si encaja; si no, deja todo como estaba. */
        fun aplicar(idNuevo: Long, total: Int, ruta: JsonObject?): Ruta {
            // A different id means another race, so nothing from the old route carries over.
            val base = if (idNuevo != id) Ruta(id = idNuevo) else this
            // If the watch reports fewer points than are held, the held route cannot be its
            // prefix, so it restarts from empty.
            val limpio = if (total < base.puntos.size) Ruta(id = idNuevo) else base

            val desde = (ruta?.get("desde") as? JsonPrimitive)?.intOrNull ?: return limpio
            val pts = ruta["pts"] as? JsonArray ?: return limpio
            val nuevos = buildList {
                for (elem in pts) {
                    // Any malformed pair discards the whole tail rather than appending part of it.
                    val par = elem as? JsonArray ?: return limpio
                    val lat = (par.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: return limpio
                    val lon = (par.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: return limpio
                    // The size is checked after reading, so a pair with extra elements is still
                    // rejected.
                    if (par.size != 2 || !lat.isFinite() || !lon.isFinite()) return limpio
                    add(lat to lon)
                }
            }
            // A start beyond the known points would leave a gap in the route, so it is rejected; a
            // start at exactly the current size appends everything.
            if (desde !in 0..limpio.puntos.size) return limpio

            // Se saltan los puntos que ya se tenían; si no queda
            // ninguno nuevo, nada cambia.
            val hueco = limpio.puntos.size - desde
            if (hueco >= nuevos.size) return limpio
            return limpio.copy(puntos = limpio.puntos + nuevos.drop(hueco))
        }

        /**
         * Never negative when the watch reports fewer points than are held.
         */
        fun faltan(total: Int): Int = (total - puntos.size).coerceAtLeast(0)
    }

    val ruta = MutableStateFlow(Ruta())

    /** Evita pedir dos veces a la vez, o de nuevo desde el mismo punto. */
    private var pidiendo = false
    /**
     * -1 never matches a real size, so the first request is never blocked.
     */
    private var puntosAlPedir = -1
    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later ones.
     */
    private val alcance by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    private fun JsonObject.leerLado(clave: String): JsonPrimitive? = this[clave] as? JsonPrimitive

    /**
     * Missing "n" counts as 0, gps is clamped to 0..3, and pos needs both coordinates numeric.
     */
    fun leer(v: JsonObject?): Vivo? {
        if (v == null) return null
        val estado = v.leerLado("estado")?.contentOrNull
        val p = (v["pos"] as? JsonArray)?.let { a ->
            val la = (a.getOrNull(0) as? JsonPrimitive)?.doubleOrNull
            val lo = (a.getOrNull(1) as? JsonPrimitive)?.doubleOrNull
            if (la != null && lo != null) la to lo else null
        }
        return Vivo(
            id = v.leerLado("id")?.longOrNull,
            total = v.leerLado("n")?.intOrNull ?: 0,
            enMarcha = estado == "grabando" || estado == "pausado" || estado == "preparando",
            pos = p,
            gps = v.leerLado("gps")?.intOrNull?.coerceIn(0, 3),
        )
    }

    /** Verde con la señal plena; naranja por debajo. */
    fun colorRayitas(n: Int): Color =
        Color(if (n >= 3) 0xFF34C759 else 0xFFFF9500)

    /** Se llama cada vez que llega lo vivo. Si va atrasado, lo pide aparte. */
    @Synchronized
    fun recibido(c: Context?, v: JsonObject?) {
        val vivo = leer(v) ?: return
        val id = vivo.id ?: return
        val cola = v?.get("ruta") as? JsonObject
        val nueva = ruta.value.aplicar(id, vivo.total, cola)
        ruta.value = nueva

        // Con la carrera en marcha y puntos por llegar, se pide lo que falta.
        if (c != null && vivo.enMarcha && nueva.faltan(vivo.total) > 0 && !pidiendo &&
            puntosAlPedir != nueva.puntos.size
        ) {
            // The application context keeps the request from holding on to a screen's context.
            pedir(c.applicationContext, nueva.puntos.size)
        }
    }

    /** Borra la ruta para que la siguiente carrera empiece de cero. */
    @Synchronized
    fun olvidar() {
        ruta.value = Ruta()
        // Without this reset, the next race could not ask again from the same point count.
        puntosAlPedir = -1
    }

    private fun pedir(c: Context, desde: Int) {
        // Set before launching so calls arriving meanwhile do not start a second request.
        pidiendo = true
        // Recording the start point blocks a retry from the same count, even after a failed
        // request, until the route grows or olvidar resets it.
        puntosAlPedir = desde
        alcance.launch {
            val resp = runCatching {
                val info = Wearable.getCapabilityClient(c)
                    .getCapability("fitxo_reloj", CapabilityClient.FILTER_REACHABLE)
                    .await()
                // With no reachable watch the request counts as failed.
                val nodo = info.nodes.firstOrNull()?.id ?: return@runCatching null
                // After 8 seconds with no answer the result is null, as on failure.
                withTimeoutOrNull(8_000) {
                    val carga = buildJsonObject { put("desde", desde) }.toString().toByteArray()
                    Wearable.getMessageClient(c).sendRequest(nodo, RUTA_PIDE_VIVO, carga).await()
                }
            }.getOrNull()

            // Cleared whatever the outcome, so a failure or timeout does not block later requests.
            synchronized(RelojEspejo) { pidiendo = false }
            if (resp == null) return@launch
            val nuevo = runCatching {
                // Only a reply holding a "vivo" object is used; anything else is dropped.
                Red.json.parseToJsonElement(String(resp)).jsonObject["vivo"] as? JsonObject
            }.getOrNull() ?: return@launch

            RelojEnlace.vivo.value = nuevo
            // Feeding the answer back can start another request if the watch is still ahead, since
            // the point count has changed.
            recibido(c, nuevo) // por si entre medias el reloj avanzó
        }
    }

    const val RUTA_PIDE_VIVO = "/fitxo/pideVivo"

    /** El recorrido vivo del reloj, en cuanto tiene dos puntos o más. */
    @Composable
    fun lineas(tipo: String): List<LineaMapa> {
        val estadoActual by RelojArranque.estado.collectAsState()
        val r by ruta.collectAsState()
        // A line needs at least two points.
        if (estadoActual !is RelojArranque.Estado.EnReloj || r.puntos.size < 2) return emptyList()
        return listOf(LineaMapa(r.puntos, colorDeporteGps(tipo), 6f))
    }

    /** Posición del reloj: la viva si llega; si no, el último punto de la ruta. */
    @Composable
    fun posicion(): Pair<Double, Double>? {
        val estadoActual by RelojArranque.estado.collectAsState()
        val r by ruta.collectAsState()
        val v by RelojEnlace.vivo.collectAsState()
        if (estadoActual !is RelojArranque.Estado.EnReloj) return null
        return v?.let(RelojEspejo::leer)?.pos ?: r.puntos.lastOrNull()
    }

    /** Tres rayitas con la etiqueta; nada si no hay nivel. */
    @Composable
    fun Rayitas(n: Int?, inglés: Boolean, etiqueta: String = "GPS") {
        n ?: return
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                etiqueta,
                color = Tinta.grisTexto, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                for (i in 1..3) {
                    // Bars are 8, 12 and 16 dp tall; the first n are coloured.
                    Row(Modifier.width(4.dp).height((4 + i * 4).dp).clip(RoundedCornerShape(1.dp)).background(if (i <= n) colorRayitas(n) else Color(0xFFCCCCCC))) {}
                }
            }
            if (n == 0) Text(if (inglés) "no signal" else "sin señal", color = Tinta.grisTexto, fontSize = 11.sp)
        }
    }

    /** Lo que se ve ANTES de la carrera: la señal del GPS del reloj,
     *  consultada cada diez segundos. */
    @Composable
    fun SenalAntes(inglés: Boolean) {
        val c = LocalContext.current
        var nivel by remember { mutableStateOf<Int?>(null) }
        var mirado by remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            while (true) {
                nivel = RelojSenal.nivel(c)
                mirado = true
                // Muere con la pantalla: no consulta por gusto.
                delay(10_000)
            }
        }
        // Nothing is shown until the first query ends, so the hint does not flash before the level
        // arrives.
        if (!mirado) return

        if (nivel != null) {
            Rayitas(nivel, inglés, etiqueta = if (inglés) "Watch GPS" else "GPS del reloj")
        } else {
            Text(
                if (inglés) "Open FitXO on your watch to see its GPS." else "Abre FitXO en el reloj para ver su GPS.",
                color = Tinta.grisTexto, fontSize = 12.sp,
            )
        }
    }
}
