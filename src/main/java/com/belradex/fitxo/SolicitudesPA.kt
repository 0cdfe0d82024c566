package com.belradex.fitxo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

// Solicitudes de amistad pendientes, cargadas del servidor. Tras responder a una, la marcamos como
// hecha en esta sesión para no volver a mostrarla.
object SolicitudesPA {
    var lista by mutableStateOf<List<SolicitudPA>>(emptyList())
    var cargada by mutableStateOf(false)

    var pantalla: List<String> = emptyList()       // amistadId en el orden en que se muestran
    var pie by mutableStateOf<String?>(null)
    var textoAceptar by mutableStateOf<String?>(null)
    var textoDespues by mutableStateOf<String?>(null)

    // aviso de normas de amistad
    var normasTitulo: String? = null
    var normasPuntos: List<String> = emptyList()
    var normasAceptadas: Boolean? = null

    /**
     * Never cleared by poner, so answered requests stay hidden after a reload.
     */
    val hechas = HashSet<String>()                   // amistadId ya respondidas (sesión)

    suspend fun cargar() {
        // On any request failure nothing changes, cargada included.
        val j = runCatching { Red.get("api/movil/amigos/solicitudes") }.getOrNull() ?: return
        poner(j)
    }

    fun poner(r: JsonObject) {
        lista = r.objs("solicitudes").mapNotNull { SolicitudPA.de(it) }
        // Sets display order: requests in lista but absent here are never shown.
        pantalla = r.textosPA("pantalla")
        pie = r.s("pie")
        val b = r.o("botones")
        textoAceptar = b?.s("aceptar")
        textoDespues = b?.s("despues")
        // Without a normas object the previous normas values are kept.
        r.o("normas")?.let { n ->
            normasTitulo = n.s("titulo")
            normasPuntos = n.textosPA("puntos")
            // Only exact "true" or "false" parse; anything else gives null.
            normasAceptadas = n.s("aceptadas")?.toBooleanStrictOrNull()
        }
        cargada = true
    }

    // la solicitud que toca mostrar ahora (la siguiente no respondida de la cola), o null si no hay
    fun siguiente(): SolicitudPA? =
        pantalla.firstOrNull { it !in hechas && lista.any { s -> s.id == it } }
            ?.let { id -> lista.first { it.id == id } }
}
