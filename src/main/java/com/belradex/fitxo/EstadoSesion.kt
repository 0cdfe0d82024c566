/*
 * Holds the Compose-observable state of one open session and builds the visible session `s` by
 * layering pending local changes over the last server copy. `aplicar` stores a new server object,
 * rebuilds `s`, syncs seconds and the rest countdown, then calls `alCambiar`. `reaplicar` rebuilds
 * from the stored copy without touching timers.
 */
package com.belradex.fitxo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs

/**
 * Estado vivo de una sesión abierta.
 * s = ColaGymLogica.encima(servidor, ColaGym.pendientes(id)).
 */
class EstadoSesion(
    val id: String,
    corrigiendoAlEntrar: Boolean = false,
) {
    var s by mutableStateOf<JsonObject?>(null)
    /**
     * Plain field, not observable state, kept only so `reaplicar` can rebuild; while null,
     * `reaplicar` does nothing.
     */
    var servidor: JsonObject? = null
    var fallo by mutableStateOf<String?>(null)
    var aviso by mutableStateOf<String?>(null)
    var ocupado by mutableStateOf(false)
    var corrigiendo by mutableStateOf(corrigiendoAlEntrar)
    var segundos by mutableIntStateOf(0)
    var descanso by mutableIntStateOf(0)
    var descansoTotal by mutableIntStateOf(0)
    var resumen by mutableStateOf<JsonObject?>(null)
    var verResumen by mutableStateOf(false)
    var guiado by mutableStateOf(false)
    var compartirArriba by mutableStateOf<Boolean?>(null)
    val unidadAqui = mutableStateMapOf<String, Boolean>()
    var preguntaOrden by mutableStateOf(false)
    var ordenando by mutableStateOf<Boolean?>(null)

    var fotoOfrecida = false
    var conFoto = false
    /** Se llama con el descanso nuevo en segundos (0 cuando se acaba). */
    var alDescanso: ((Int) -> Unit)? = null
    var yaTerminada = false
    /** Se llama con la s nueva cada vez que la sesión cambia. */
    var alCambiar: ((JsonObject) -> Unit)? = null

    fun aplicar(delServidor: JsonObject) {
        servidor = delServidor
        val v = ColaGymLogica.encima(delServidor, ColaGym.pendientes(id))
        s = v
        segundos = v.entero("segundos") ?: 0
        fallo = null
        val d = v.entero("descansoS") ?: 0
        if (v.b("enCurso")) {
            // Solo se toma el descanso del servidor si difiere en más de 2 s del local
            if (d > 0 && abs(d - descanso) > 2) {
                // With no local rest running, the server value also becomes the total. For
                // example, local 0 and server 60 give 60/60, while local 58 and server 59 differ
                // by 1 and are ignored.
                if (descanso == 0) descansoTotal = d
                descanso = d
                alDescanso?.invoke(d)
            } else if (d == 0 && v["descansoS"] != null && descanso > 0) {
                // Rest stops only when the server explicitly sends 0; a missing `descansoS` key
                // leaves the local countdown running.
                descanso = 0
                alDescanso?.invoke(0)
            }
        } else {
            // Outside a session in progress, rest is cleared without calling `alDescanso`.
            descanso = 0
        }
        alCambiar?.invoke(v)
    }

    fun empezarDescanso(n: Int) {
        // Setting both values makes the total equal the starting countdown.
        descanso = n
        descansoTotal = n
    }

    fun reaplicar() {
        servidor?.let { raw ->
            val v = ColaGymLogica.encima(raw, ColaGym.pendientes(id))
            s = v
            alCambiar?.invoke(v)
        }
    }
}
