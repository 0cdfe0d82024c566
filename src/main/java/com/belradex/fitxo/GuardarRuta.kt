package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

internal suspend fun guardarRuta(
    tipo: String,
    puntos: Ref.ObjectRef<List<Pair<Double, Double>>>,
    giro: Ref.ObjectRef<Int?>,
    guardada: () -> Unit,
    cerrar: () -> Unit,
    en: Boolean,
    nombre: MutableState<String>,
    fallo: MutableState<String?>,
    guardando: MutableState<Boolean>,
) {
    try {
        val bruto = Red.obj(
            "accion" to "planificada",
            "tipo" to tipo,
            "nombre" to nombre.value.trim().ifEmpty { null },
            "puntos" to GpsGrabadora.aJson(puntos.element.map { listOf(it.first, it.second) }),
            "vuelta" to giro.element,
        )
        val respuesta = Red.post("api/movil/gps", bruto)
        val ruta = respuesta["ruta"] as? JsonObject
        if (ruta != null) {
            val id = ruta.s("id")
            // If the reply yields no points, the locally planned points are loaded instead.
            val seguidos = puntosDeJson(ruta["puntos"]).ifEmpty {
                puntos.element
            }
            GpsGrabadora.cargarRuta(id, seguidos, ruta.s("nombre"), vuelta = ruta.entero("vuelta"))
            // Only when the reply holds a ruta object; guardada runs before cerrar.
            guardada()
            cerrar()
        } else {
            fallo.value = respuesta.s("error")
                ?: if (en) "Couldn't save the route." else "No se ha podido guardar la ruta."
        }
    } catch (e: Exception) {
        fallo.value = e.message ?: if (en) "No connection." else "Sin conexión."
    }
    // Reached after success, a server error or a caught exception, so the saving flag is cleared
    // in each case.
    guardando.value = false
}
