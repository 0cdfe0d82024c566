/*
 * Lets the phone start a workout on a paired watch and then mirror it live, or fall back to
 * recording on the phone. `pedir` builds a JSON "salida" with `salida`, sets `estado` to
 * `Esperando` and runs `RelojArranquePedir` on the object's own scope. `grabarConMovil` and
 * `cancelar` return `estado` to `Nada`, tell the watch to drop the salida and record its id.
 * `alReloj` sends a salida without starting it and waits for the watch to confirm. `mensaje` and
 * `atender` handle messages that arrive from the watch. The composables only read the shared flows
 * `estado`, `relojCerca`, `aviso` and `ultimaAlReloj`, and react when they change.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import java.util.UUID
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Arranque de entrenos en el reloj desde el móvil: se le manda la salida al reloj y se
 * espera su respuesta; si no contesta, graba el móvil.
 */
object RelojArranque {

    /**
     * Current phase of a start request. `pedir` only begins one from `Nada`. `grabarConMovil` and
     * `cancelar` only act from `Esperando`. `Capa` draws the waiting overlay for `Esperando` and
     * the live mirror for `EnReloj`. `cerrarEspejo` puts it back to `Nada`.
     */
    val estado = MutableStateFlow<Estado>(Estado.Nada)

    /** Si hay un reloj con la app a mano (lo actualiza [mirar]). */
    val relojCerca = MutableStateFlow(false)

    /** Aviso corto que se enseña encima de la pantalla (p. ej. por qué graba el móvil). */
    val aviso = MutableStateFlow<String?>(null)

    /** El objetivo elegido en pantalla; [alReloj] lo usa si no se le pasa otro. */
    @Volatile
    var objetivoElegido: JsonObject? = null

    /**
     * Message paths for the Wearable message client. `RUTA_SALIDA` goes out as a request from
     * `alReloj`, and `RUTA_QUITAR_SALIDA` goes out from `anular`. `RUTA_ESTADO_SALIDA` is read by
     * `mensaje`. `RUTA_CASCOS` and `RUTA_DECIR` are requests that `atender` answers.
     */
    const val RUTA_SALIDA = "/fitxo/salida"
    const val RUTA_ESTADO_SALIDA = "/fitxo/salidaEstado"
    const val RUTA_QUITAR_SALIDA = "/fitxo/quitarSalida"
    const val RUTA_CASCOS = "/fitxo/cascos"
    const val RUTA_DECIR = "/fitxo/decir"

    /** Segundos que se espera al reloj antes de grabar con el móvil. */
    const val ESPERA_S = 10

    /** ¿Hay un reloj a mano? Sin reloj, o si algo falla, false. */
    suspend fun mirar(c: Context): Boolean =
        (runCatching { nodo(c.applicationContext) }.getOrNull() != null).also { relojCerca.value = it }

    /** El reloj con la app: el cercano si lo hay, si no el primero. */
    internal suspend fun nodo(c: Context): String? {
        // Asks only for reachable nodes that advertise the "fitxo_reloj" capability. `await`
        // suspends until the task ends, and a failing task throws. Every caller here wraps the
        // call in `runCatching`.
        val info = Wearable.getCapabilityClient(c)
            .getCapability("fitxo_reloj", CapabilityClient.FILTER_REACHABLE).await()
        // A node with `isNearby` (directly connected) wins; otherwise any reachable node is used.
        // With no nodes the result is null, which callers treat as "no watch".
        val nodo = info.nodes.firstOrNull { it.isNearby } ?: info.nodes.firstOrNull()
        return nodo?.id
    }

    /**
     * All settings here live in the private "fitxo" preferences file. Only the "gps.soloMovil"
     * flag is read or written in this object.
     */
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    /**
     * Defaults to false, so a watch is used whenever one is near, until the user ticks "phone
     * only".
     */
    fun soloMovil(c: Context): Boolean = prefs(c).getBoolean("gps.soloMovil", false)

    fun ponerSoloMovil(c: Context, v: Boolean) {
        // `apply` writes to disk in the background. The in-memory value is updated at once, so the
        // next `soloMovil` call already sees it.
        prefs(c).edit().putBoolean("gps.soloMovil", v).apply()
    }

    // ── la salida ────────────────────────────────────────────────────────────────────────

    fun salida(
        id: String, tipo: String, ahoraS: Double, arranque: Boolean,
        voz: Boolean?, autopausa: Boolean?, en: Boolean,
        ruta: List<Pair<Double, Double>> = emptyList(),
        rutaNombre: String? = null, rutaId: String? = null,
        objetivo: JsonObject? = null
    ): JsonObject = buildJsonObject {
        // Fixed header: "v" 1, the salida's id, its creation time in seconds and the sport.
        put("v", 1)
        put("id", id)
        put("creada", ahoraS)
        put("deporte", tipo)
        // The objective's own "objetivo" string becomes the key, or "libre" when there is no
        // objective or the entry is not a string. For example, {"objetivo":"distancia","km":5}
        // yields objetivo "distancia", and then "km" is copied in on the next line.
        val clave = (objetivo?.get("objetivo") as? JsonPrimitive)?.contentOrNull ?: "libre"
        put("objetivo", clave)
        // Every other entry of the objective is copied as it comes. A "titulo" in the objective
        // therefore stops the default free-mode title below.
        objetivo?.forEach { (k, v) -> if (k != "objetivo") put(k, v) }
        // sin "titulo" en el objetivo, el nombre del modo libre
        if (objetivo == null || !objetivo.containsKey("titulo")) put("titulo", when (tipo) {
            "andar" -> if (en) "Free walk" else "Paseo libre"
            "bici" -> if (en) "Free ride" else "Ruta libre"
            else -> if (en) "Free run" else "Carrera libre"
        })
        put("app", "1.0")
        // The "arranque" key appears only when true. `alReloj` passes false, so its salidas carry
        // no such key. Null `voz` or `autopausa` are likewise left out.
        if (arranque) put("arranque", true)
        voz?.let { put("voz", it) }
        autopausa?.let { put("autopausa", it) }
        // A route needs at least two points; with fewer, the salida carries no "ruta" object at
        // all.
        if (ruta.size >= 2) put("ruta", buildJsonObject {
            // "guardada" when a route id is given, "planificada" otherwise.
            put("clase", if (rutaId != null) "guardada" else "planificada")
            rutaNombre?.let { put("nombre", it) }
            rutaId?.let { put("rutaId", it) }
            // Thins the route to at most 600 points and rounds each coordinate to five decimals.
            // For example, 40.4167754 × 100000 = 4041677.54, which rounds to 4041678 and gives
            // 40.41678.
            put("puntos", JsonArray(aligerar(ruta, 600).map { (la, lo) ->
                JsonArray(listOf(
                    JsonPrimitive(
                        Math.round(la * 100000.0) / 100000.0
                    ),
                    JsonPrimitive(
                        Math.round(lo * 100000.0) / 100000.0
                    )
                )) // ~1 m de sobra
            }))
        })
    }

    /** Como mucho `n` puntos repartidos por la ruta. */
    fun aligerar(p: List<Pair<Double, Double>>, n: Int): List<Pair<Double, Double>> {
        // Short lists are returned as they are, not copied.
        if (p.size <= n) return p
        // Step between sampled indices. For 1001 points and n = 600, f = 1000/599 ≈ 1.6694, so
        // index 1 maps to round(1.6694) = 2. The last sample, 599 × f, gives 1000, so the first
        // and last points are always kept.
        val f = (p.size - 1).toDouble() / (n - 1)
        // `minOf` clamps any rounding that would step past the last index.
        return (0 until n).map { p[minOf(p.size - 1, Math.round(it * f).toInt())] }
    }

    /** La respuesta del reloj al arranque, o null si el mensaje no la trae. */
    fun leer(json: JsonObject?): Respuesta? {
        // The answer sits nested under "arranque". A missing or non-object entry, or a missing id,
        // means the message is not an answer and yields null.
        val a = json?.get("arranque") as? JsonObject ?: return null
        val id = (a["id"] as? JsonPrimitive)?.contentOrNull ?: return null
        // Only "empieza" and "no" are understood; any other estado yields null. A "no" without a
        // motivo gets "noVale", which `avisoDe` turns into its "couldn't start" text.
        return when ((a["estado"] as? JsonPrimitive)?.contentOrNull) {
            "empieza" -> Respuesta.Empieza(id)
            "no" -> Respuesta.No(
                id, (a["motivo"] as? JsonPrimitive)?.contentOrNull ?: "noVale"
            )
            else -> null
        }
    }

    /** El aviso para cuando el reloj no arranca y graba el móvil. */
    fun avisoDe(motivo: String?, en: Boolean): String = when (motivo) {
        "tarde" -> if (en) "It reached the watch too late: your phone is recording."
        else "Al reloj le ha llegado tarde: graba el m\u00f3vil."
        "noVale" -> if (en) "The watch couldn't start: your phone is recording."
        else "El reloj no ha podido empezar: graba el m\u00f3vil."
        "ocupado" -> if (en) "The watch is busy with another workout: your phone is recording."
        else "El reloj est\u00e1 con otro entreno: graba el m\u00f3vil."
        else -> if (en) "The watch didn't answer: your phone is recording."
        else "El reloj no ha contestado: graba el m\u00f3vil."
    }

    /**
     * Both answers carry the id of the salida they reply to, as read by `leer`.
     */
    sealed class Respuesta {
        data class Empieza(val id: String) : Respuesta()
        data class No(val id: String, val motivo: String) : Respuesta()
    }

    // ── el GPS: la salida se le manda al reloj ───────────────────────────────────────────

    fun objetivoDe(s: SalidaGps, en: Boolean, plan: PlanCorrer? = null): JsonObject? {
        // The map starts with the objective's key. The branches below either add fields to it or
        // return early without using it.
        val m = mutableMapOf<String, Any?>("objetivo" to s.objetivo.clave)
        when (s.objetivo) {
            // el plan solo va al reloj si es de correr
            ObjetivoGps.PLAN -> return if (plan != null && s.deporte == "correr") RelojPlan.objetivo(plan, en) else null
            // Free mode needs no fields beyond the key.
            ObjetivoGps.LIBRE -> return buildJsonObject { put("objetivo", "libre") }
            ObjetivoGps.DISTANCIA -> {
                m["km"] = s.km
                // Whole distances drop the decimal: 10.0 gives "10 km", 5.5 gives "5.5 km".
                m["titulo"] = "${if (s.km == Math.rint(s.km)) s.km.toInt().toString() else s.km.toString()} km"
            }
            ObjetivoGps.TIEMPO -> {
                m["minutos"] = s.minutos
                m["titulo"] = "${s.minutos} min"
            }
            // la bici va en km/h; el resto, con kmObjS
            ObjetivoGps.VELOCIDAD -> {
                // Only one speed field is sent: "kmh" for cycling, "kmObjS" for every other sport.
                if (s.deporte == "bici") m["kmh"] = s.kmh else m["kmObjS"] = s.kmObjS
                m["titulo"] = if (en) "Speed" else "Velocidad"
            }
            ObjetivoGps.INTERVALOS -> {
                // Missing or invalid intervals give null, so no interval objective is sent.
                val iv = s.intervalos?.takeIf { it.valido } ?: return null
                m["intervalos"] = iv.aMapa()
                m["titulo"] = iv.texto(en)
                iv.detalle(en)?.let { m["detalle"] = it }
            }
        }
        // `GpsGrabadora.aJson` turns the map into JSON. The cast expects a map to come back as a
        // `JsonObject`.
        return GpsGrabadora.aJson(m) as JsonObject
    }

    /**
     * Le pide al reloj que grabe esta salida. [enMovil] se ejecuta si el reloj no contesta o si
     * se elige grabar con el móvil. Devuelve false si no hay a quién pedírselo (solo móvil, sin
     * reloj cerca o con un arranque ya en vuelo): el llamador graba como siempre.
     */
    fun pedir(
        c: Context, tipo: String,
        objetivo: JsonObject? = null, enMovil: () -> Unit
    ): Boolean {
        // Returning false tells the caller to record on the phone itself. This happens in
        // phone-only mode, or when the last `mirar` found no watch.
        if (soloMovil(c) || !relojCerca.value) return false
        // no se apilan salidas: una ya en vuelo no se reemplaza por la nueva
        if (estado.value !is Estado.Nada) return false
        // The coroutine launched below outlives this call, so it is handed the application context
        // rather than whatever context the screen passed in.
        val c = c.applicationContext
        // A fresh id per request. The answer, `anular` and `dejadas` all refer to the request by
        // this id.
        val id = UUID.randomUUID().toString()
        val en = Idioma.en(c)
        // `cinta` applies only to running, and only when `GpsGrabadora.cinta` is set.
        val cinta = tipo == "correr" && GpsGrabadora.cinta(c)
        // en cinta va sin ruta, sin autopausa y marcada como cinta
        val objCinta = if (cinta) {
            // Adds "cinta": true to the given objective, or to a free one when none is given. Map
            // `plus` replaces any "cinta" the objective already had.
            JsonObject(
                (objetivo ?: buildJsonObject { put("objetivo", "libre") }) +
                        ("cinta" to JsonPrimitive(true))
            )
        } else objetivo
        // The creation time is in seconds with a fraction, for example 1234567 ms becomes
        // 1234.567.
        val salida = salida(
            id, tipo, System.currentTimeMillis() / 1000.0, arranque = true,
            voz = GpsGrabadora.voz(c),
            autopausa = if (cinta) false else GpsGrabadora.autopausa(c), en = en,
            ruta = if (cinta) emptyList() else GpsGrabadora.rutaFantasma,
            rutaId = if (cinta) null else GpsGrabadora.rutaId,
            objetivo = objCinta
        )
        // `estado` is set before the coroutine starts, so a second `pedir` in the meantime returns
        // false. `desde` is in milliseconds.
        estado.value = Estado.Esperando(id, tipo, System.currentTimeMillis())
        // Clears any notice left from an earlier fallback.
        aviso.value = null
        // `pedir` returns true at once. The waiting and the fallback to `enMovil` happen inside
        // the launched `RelojArranquePedir`.
        alcance.launch { RelojArranquePedir(id, c, tipo, en, enMovil, salida).ejecutar() }
        return true
    }

    /** Deja de esperar al reloj y graba con el móvil. */
    fun grabarConMovil(c: Context, enMovil: () -> Unit) {
        // Only acts while waiting. Setting `Nada` first makes `Capa` fade its overlay out.
        val s = estado.value as? Estado.Esperando ?: return
        estado.value = Estado.Nada
        // Tells the watch to drop this salida and records the id as abandoned before the phone
        // starts recording.
        anular(c.applicationContext, s.id); dejar(s.id)
        enMovil()
    }

    fun cancelar(c: Context) {
        // Same as `grabarConMovil` but without starting on the phone.
        val s = estado.value as? Estado.Esperando ?: return
        estado.value = Estado.Nada
        anular(c.applicationContext, s.id); dejar(s.id)
    }

    /**
     * Closes the live mirror and has `RelojEspejo` forget what it held.
     */
    fun cerrarEspejo() { estado.value = Estado.Nada; RelojEspejo.olvidar() }

    /** Guarda las últimas salidas abandonadas (como mucho 10). */
    internal fun dejar(id: String) {
        // Bounded queue: with an eleventh id the oldest one is removed, so at most the ten newest
        // remain.
        dejadas += id
        while (dejadas.size > 10) dejadas.removeFirst()
    }

    private val dejadas = ArrayDeque<String>()

    /**
     * One message carries the id under both "quitarSalida" and "anularArranque", plus the send
     * time in seconds. It is sent fire-and-forget through `mandar`.
     */
    fun anular(c: Context, id: String) = mandar(
        c, RUTA_QUITAR_SALIDA,
        buildJsonObject {
            put("quitarSalida", id)
            put("anularArranque", id)
            put("t", System.currentTimeMillis() / 1000.0)
        }
    )

    /**
     * Created on first use. With `SupervisorJob`, one failing child coroutine does not cancel the
     * others. `Main.immediate` runs a launch at once when already on the main thread.
     */
    private val alcance by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    // ── sin GPS: la salida al reloj ──────────────────────────────────────────────────────

    /**
     * Manda la salida de `tipo` (con `objetivo`, o el elegido en pantalla) al reloj y devuelve
     * si el reloj la ha guardado.
     */
    suspend fun alReloj(c: Context, tipo: String, objetivo: JsonObject? = objetivoElegido): Boolean {
        val c = c.applicationContext
        val id = UUID.randomUUID().toString()
        // Unlike `pedir`, this is not a start request. It has no "arranque" key, sends no voice or
        // autopause setting, and uses the chosen route even for treadmill runs.
        val salida = salida(
            id, tipo, System.currentTimeMillis() / 1000.0, arranque = false,
            voz = null, autopausa = null, en = Idioma.en(c),
            ruta = GpsGrabadora.rutaFantasma, rutaId = GpsGrabadora.rutaId,
            objetivo = objetivo
        )
        // `nodo` is inline-safe inside `runCatching`, so no watch returns false from `alReloj`
        // itself. A timeout after 8 s gives null, and any exception is caught; both also end in
        // false.
        val bs = runCatching {
            val nodo = nodo(c) ?: return false
            withTimeoutOrNull(8_000) {
                Wearable.getMessageClient(c)
                    .sendRequest(nodo, RUTA_SALIDA, salida.toString().toByteArray(Charsets.UTF_8)).await()
            }
        }.getOrNull() ?: return false
        // An answer that is not a JSON object counts as a failure.
        val o = runCatching {
            Red.json.parseToJsonElement(bs.toString(Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: return false
        // Success only when the watch echoes this exact id under "guardada". Only then is
        // `ultimaAlReloj` set, which makes `DebajoDeEmpezar` show `RelojEspejo.SenalAntes`.
        return ((o["guardada"] as? JsonPrimitive)?.contentOrNull == id).also { ok ->
            if (ok) ultimaAlReloj.value = id to "guardada"
        }
    }

    /** Última salida mandada al reloj y su estado (id to estado). */
    val ultimaAlReloj = MutableStateFlow<Pair<String, String>?>(null)

    /** Manda un mensaje al reloj. */
    private fun mandar(c: Context, ruta: String, datos: JsonObject) {
        // Runs detached and swallows every error. With no watch nothing is sent, and the caller
        // never learns the outcome.
        alcance.launch {
            runCatching {
                val nodo = nodo(c) ?: return@runCatching
                Wearable.getMessageClient(c)
                    .sendMessage(nodo, ruta, datos.toString().toByteArray(Charsets.UTF_8)).await()
            }
        }
    }

    /** Mensajes del reloj: el estado de la última salida. */
    fun mensaje(c: Context, ruta: String, datos: ByteArray) {
        // Any other path is ignored.
        when (ruta) {
            RUTA_ESTADO_SALIDA -> {
                // Malformed JSON, or a missing id or estado, drops the message silently. Otherwise
                // the pair replaces `ultimaAlReloj` whatever id it carries.
                val o = runCatching { Red.json.parseToJsonElement(datos.toString(Charsets.UTF_8)).jsonObject }.getOrNull() ?: return
                val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return
                val e = (o["estado"] as? JsonPrimitive)?.contentOrNull ?: return
                ultimaAlReloj.value = id to e
            }
        }
    }

    /**
     * Peticiones del reloj: si hay cascos, y que el móvil diga una frase (solo con cascos).
     */
    fun atender(c: Context, ruta: String, datos: ByteArray): ByteArray? = when (ruta) {
        // The answer to every path is UTF-8 JSON bytes; unknown paths get null.
        RUTA_CASCOS -> buildJsonObject { put("cascos", cascos(c)) }.toString().toByteArray()
        RUTA_DECIR -> {
            val o = runCatching {
                Red.json.parseToJsonElement(datos.toString(Charsets.UTF_8)).jsonObject
            }.getOrNull()
            // A missing or unparsable body leaves `frase` null, and the language defaults to
            // Spanish unless "idioma" is exactly "en".
            val frase = (o?.get("frase") as? JsonPrimitive)?.contentOrNull
            val en = (o?.get("idioma") as? JsonPrimitive)?.contentOrNull == "en"
            val conCascos = cascos(c)
            // Only speaks through headphones; with none, or a blank phrase, nothing is said.
            if (conCascos && !frase.isNullOrBlank()) GpsVoz.decir(c.applicationContext, frase, en)
            // "dicha" reports the same condition that decided whether `GpsVoz.decir` was called.
            buildJsonObject {
                put("dicha", conCascos && !frase.isNullOrBlank())
                put("cascos", conCascos)
            }.toString().toByteArray()
        }
        else -> null
    }

    /** Si hay cascos conectados (bluetooth, con cable o USB). */
    fun cascos(c: Context): Boolean = runCatching {
        (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { d ->
                d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        (Build.VERSION.SDK_INT >= 31 && d.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            }
    }.getOrDefault(false)

    // ── debajo de "Empezar" ──────────────────────────────────────────────────────────────

    @Composable
    fun DebajoDeEmpezar(tipo: String, acento: Color) {
        val context = LocalContext.current
        val en = Idioma.en(context)
        val cerca by relojCerca.collectAsState()
        val ultima by ultimaAlReloj.collectAsState()
        // Read from preferences once per composition; the toggle below keeps the state and the
        // preference in step.
        var soloConMovil by remember { mutableStateOf(soloMovil(context)) }
        var mandando by remember { mutableStateOf(false) }
        var mensajeEnvio by remember { mutableStateOf<String?>(null) }
        // Runs `mirar` once when this enters the composition. The result arrives through
        // `relojCerca`, collected above, which recomposes.
        LaunchedEffect(Unit) { mirar(context) }
        // sin reloj cerca no se enseña nada
        if (!cerca) return
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The explanation is hidden in phone-only mode, since the watch will not record.
            if (!soloConMovil) {
                Text(
                    if (en) "Records on your watch; you'll see it here live."
                    else "Graba el reloj; aqu\u00ed lo ves en directo.",
                    color = Tinta.grisTexto, fontSize = 12.sp, textAlign = TextAlign.Center
                )
            }
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable {
                        // Flips the local state and stores it, so `pedir` reads the new choice on
                        // its next call.
                        soloConMovil = !soloConMovil
                        ponerSoloMovil(context, soloConMovil)
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (soloConMovil) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    null,
                    Modifier.size(16.dp),
                    tint = if (soloConMovil) acento else Tinta.gris
                )
                Text(
                    if (en) "  Record on phone only" else "  Grabar solo con el m\u00f3vil",
                    color = Tinta.grisTexto, fontSize = 13.sp
                )
            }
            BotonCristal(
                if (mandando) (if (en) "Sending\u2026" else "Mandando\u2026")
                else if (en) "To watch" else "Al reloj",
                Icons.Filled.Watch
            ) {
                // Ignores taps while a send is in flight, so only one `alReloj` runs from this
                // button.
                if (!mandando) {
                    mandando = true
                    mensajeEnvio = null
                    // Runs on the object's scope rather than the composition's, so the send is not
                    // cancelled when this screen recomposes or leaves.
                    alcance.launch {
                        val ok = alReloj(context, tipo)
                        // `mandando` goes back to false whether the send worked or not.
                        if (!ok) mensajeEnvio = if (en) "Couldn't send it to your watch" else "No se ha podido mandar al reloj"
                        mandando = false
                    }
                }
            }
            // A salida confirmed by `alReloj` shows `RelojEspejo.SenalAntes`.
            if (ultima?.second == "guardada") RelojEspejo.SenalAntes(en)
            // A send error wins. Otherwise, only the watch reporting "hecha" for the last salida
            // shows a line; other states show nothing.
            val texto = mensajeEnvio ?: ultima?.second?.takeIf { it == "hecha" }?.let {
                if (en) "Done on your watch \u2713" else "Hecha en el reloj \u2713"
            }
            texto?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }

    /** La capa que tapa la pantalla mientras se espera al reloj, el espejo y los avisos. */
    @Composable
    fun Capa(tipo: String, acento: Color, enMovil: () -> Unit) {
        val context = LocalContext.current
        val en = Idioma.en(context)
        val estadoLeido by estado.collectAsState()
        val vivo by RelojEnlace.vivo.collectAsState()
        val avisoActual by aviso.collectAsState()
        // A local copy of the delegated value lets the `is` checks below smart-cast it.
        val estadoAhora = estadoLeido
        // The overlay exists only while waiting for the watch, fading in and out as `estado`
        // changes.
        AnimatedVisibility(estadoAhora is Estado.Esperando, enter = fadeIn(), exit = fadeOut()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(acento.copy(alpha = 0.92f))
                    // se traga los toques para que no pasen a lo de debajo
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .padding(horizontal = 28.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The two weighted spacers centre the message block vertically and push the
                // buttons to the bottom.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Watch, null, Modifier.size(64.dp), tint = Color.White)
                Text(
                    if (en) "Starting on your watch\u2026" else "Empezando en el reloj\u2026",
                    color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    if (en) nombreDeporteGps(tipo, true) +
                            " starts on your watch (with its 3-2-1 countdown if you look at it). The watch records and you'll see it here live; if you lock or put away your phone, it keeps going on the watch."
                    else nombreDeporteGps(tipo, false) +
                            " empieza en el reloj (con su cuenta 3-2-1, si lo miras). Graba \u00e9l y aqu\u00ed lo ver\u00e1s en directo; si bloqueas o guardas el m\u00f3vil, sigue en el reloj.",
                    color = Color.White.copy(alpha = 0.92f), fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                CircularProgressIndicator(color = Color.White)
                Text(
                    if (en) "If the watch doesn't answer in a few seconds, your phone records."
                    else "Si el reloj no contesta en unos segundos, graba el m\u00f3vil.",
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                        .clickable { grabarConMovil(context, enMovil) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.PhoneAndroid, null, Modifier.size(20.dp), tint = acento)
                    Text(
                        if (en) "  Record on phone" else "  Grabar con el m\u00f3vil",
                        color = acento, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    if (en) "Cancel" else "Cancelar",
                    Modifier.clickable { cancelar(context) }.padding(10.dp),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Once the watch has started, its live data from `RelojEnlace.vivo` is shown in the mirror
        // card.
        if (estadoAhora is Estado.EnReloj) Espejo(estadoAhora, vivo, acento, en)
        avisoActual?.let { texto ->
            LaunchedEffect(texto) {
                delay(4_000)
                // Clears only if the notice is still the same, so a newer notice set during the
                // delay stays up.
                if (aviso.value == texto) aviso.value = null
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(start = 20.dp, top = 64.dp, end = 20.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Text(
                    texto,
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Tinta.negro.copy(alpha = 0.85f))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center
                )
            }
        }
    }

    /** Lo que va grabando el reloj, en directo en el móvil. */
    @Composable
    private fun Espejo(reloj: Estado.EnReloj, vivo: JsonObject?, acento: Color, en: Boolean) {
        val context = LocalContext.current
        // solo vale lo que llega del mismo deporte (o sin deporte)
        val v = vivo?.takeIf {
            (it["tipo"] as? JsonPrimitive)?.contentOrNull == reloj.tipo || it["tipo"] == null
        }

        fun texto(o: JsonObject?, k: String): String? = (o?.get(k) as? JsonPrimitive)?.contentOrNull
        fun entero(o: JsonObject?, k: String): Int? = (o?.get(k) as? JsonPrimitive)?.intOrNull

        // Any state reported by the watch removes a pending notice through the effect below.
        val estadoReloj = (v?.get("estado") as? JsonPrimitive)?.contentOrNull
        LaunchedEffect(estadoReloj) {
            if (estadoReloj != null) aviso.value = null
        }
        // Missing time and distance read as 0, so the cells show zeros rather than nothing.
        val t = entero(v, "t") ?: 0
        val m = entero(v, "m") ?: 0
        val millas = GpsGrabadora.millas(context)
        val unidades = UnidadesGps(millas)
        val pausado = estadoReloj == "pausado"
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 12.dp, top = 60.dp, end = 12.dp, bottom = 96.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color.White.copy(alpha = 0.96f))
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Watch, null, Modifier.size(18.dp), tint = acento)
                    Text(
                        when (estadoReloj) {
                            "preparando" -> if (en) "  Starting on your watch" else "  Empezando en el reloj"
                            "pausado" -> if (en) "  Paused on your watch" else "  En pausa en el reloj"
                            "fin" -> if (en) "  Finished on your watch" else "  Terminado en el reloj"
                            else -> if (en) "  Recording on your watch" else "  Grabando en el reloj"
                        },
                        color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    // The GPS bars appear only while recording or paused, read from the same
                    // payload via `RelojEspejo.leer`.
                    if (estadoReloj == "grabando" || estadoReloj == "pausado") {
                        RelojEspejo.Rayitas(RelojEspejo.leer(v)?.gps, en)
                    }
                }
                texto(v, "rotulo")?.let {
                    Text(it, color = acento, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                (v?.get("intervalo") as? JsonObject)?.let { iv ->
                    val rotulo = (iv["rotulo"] as? JsonPrimitive)?.contentOrNull ?: ""
                    val numero = (iv["numero"] as? JsonPrimitive)?.contentOrNull ?: ""
                    Text(
                        "$rotulo  $numero",
                        color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    (iv["despues"] as? JsonPrimitive)?.contentOrNull?.let {
                        Text(it, color = Tinta.grisTexto, fontSize = 12.sp)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    CifraEspejo(CifrasGps.reloj(t), if (en) "time" else "tiempo")
                    CifraEspejo(numeroGps(unidades.distanciaEn(m.toDouble()), 2, en), unidades.etiquetaDistancia)
                    // When "kmh" is true the label is a speed unit; otherwise it is a pace per km
                    // or per mile, following the miles setting.
                    val kmh = (v?.get("kmh") as? JsonPrimitive)?.booleanOrNull == true
                    CifraEspejo(
                        texto(v, "ritmo") ?: "\u2013:\u2013\u2013",
                        if (kmh) (if (millas) "mph" else "km/h") else if (millas) "/mi" else "/km"
                    )
                    CifraEspejo(
                        entero(v, "fc")?.takeIf { it > 0 }?.toString() ?: "\u2014",
                        if (en) "bpm" else "ppm"
                    )
                }
                texto(v, "aviso")?.let {
                    Text(it, color = Tinta.bien, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // After "fin" only Close remains. Before that the buttons send "pausar", "seguir"
                // or "terminar" through `RelojEnlace.mando`, and the displayed state changes only
                // when the watch reports it.
                if (estadoReloj == "fin") {
                    BotonCristal(if (en) "Close" else "Cerrar", Icons.Filled.Close) { cerrarEspejo() }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        BotonCristal(
                            if (pausado) (if (en) "Resume" else "Seguir") else if (en) "Pause" else "Pausa",
                            if (pausado) Icons.Filled.PlayArrow else Icons.Filled.Pause
                        ) {
                            RelojEnlace.mando(context, if (pausado) "seguir" else "pausar")
                        }
                        BotonCristal(if (en) "Finish" else "Terminar", Icons.Filled.Stop) {
                            RelojEnlace.mando(context, "terminar")
                        }
                    }
                }
                // Shown while no usable payload has arrived, including when the payload is for
                // another sport.
                if (v == null) {
                    Text(
                        if (en) "Waiting for your watch\u2026" else "Esperando al reloj\u2026",
                        color = Tinta.grisTexto, fontSize = 12.sp
                    )
                }
            }
        }
    }

    /**
     * One value and its label, each limited to a single ellipsized line with a minimum height of
     * 40 dp.
     */
    @Composable
    private fun CifraEspejo(valor: String, etiqueta: String) {
        Column(Modifier.heightIn(min = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                valor, color = Tinta.negro, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(
                etiqueta, color = Tinta.grisTexto, fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
    }

    /** En qué punto está un arranque en el reloj. */
    sealed class Estado {
        data object Nada : Estado()
        /**
         * `desde` is the wall-clock time in milliseconds when `pedir` started waiting.
         */
        data class Esperando(val id: String, val tipo: String, val desde: Long) : Estado()
        /**
         * Carries the sport so `Espejo` can discard live data for another one.
         */
        data class EnReloj(val id: String, val tipo: String) : Estado()
    }
}
