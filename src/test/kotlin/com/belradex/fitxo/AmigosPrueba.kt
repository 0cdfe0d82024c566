package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.belradex.fitxo.servidor.Servidor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import kotlinx.coroutines.runBlocking

/** Lo propio de las pruebas de Amigos: la cuenta de semilla, la pestaña y un entreno recién hecho. */
const val YO = "prueba@fitxo.test"

/** Lo que un proceso nuevo de la app trae vacío: las solicitudes ya respondidas y la que se abre sola. */
fun nuevoProcesoAmigos() {
    SolicitudesPA.hechas.clear(); SolicitudesPA.cargada = false; SolicitudesPA.lista = emptyList()
    SolicitudAlAbrirPA::class.java.getDeclaredField("mirada").apply { isAccessible = true }.setBoolean(null, false)
}

/** Entra en la pestaña Amigos desde la barra; sin [solicitudes], las pendientes ya se vieron antes (no se abren solas). */
fun PruebaFitXO.abrirAmigos(solicitudes: Boolean = false) {
    nuevoProcesoAmigos()
    if (!solicitudes) {
        Sesion.guardar(c, Servidor.abrirSesion(YO))
        runBlocking { Red.get("api/movil/amigos/solicitudes").objs("solicitudes").forEach { Red.post("api/movil/amigos/solicitudes", Red.obj("accion" to "vista", "id" to it.s("amistadId"))) } }
    }
    arrancar(YO)
    hay("Friends")
    ui.onAllNodes(hasText("Friends") and hasClickAction()).onLast().performClick()
    if (!solicitudes) hay("Add friends")
}

/** Un entreno de la cuenta terminado hace un rato, sin foto, en el historial del servidor. */
@Suppress("UNCHECKED_CAST")
fun entrenoReciente(id: String, nombre: String) {
    val xs = Servidor.usuario(YO)!!.datos.getOrPut("entrenos") { mutableListOf<JsonObject>() } as MutableList<JsonObject>
    xs += JsonObject(mapOf("id" to JsonPrimitive(id), "fecha" to JsonPrimitive(Instant.now().minusSeconds(1800).toString()),
        "nombre" to JsonPrimitive(nombre), "deporte" to JsonPrimitive("correr"), "distanciaKm" to JsonPrimitive(5.1), "kcal" to JsonPrimitive(320)))
}
