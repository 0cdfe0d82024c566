package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Guarda la receta. Primero, si hay foto, la sube y luego hace el POST a api/movil/receta.
 * Devuelve el id de la receta guardada, o null si no se ha podido guardar.
 */
private suspend fun guardar(
    context: Context,
    receta: LineaReceta?,
    editando: MutableState<JsonObject?>,
    lineas: MutableState<List<LineaReceta>>,
    error: MutableState<String?>,
    guardando: MutableState<Boolean>,
    foto: MutableState<ComidaFotos.Foto?>,
    progreso: MutableState<String?>,
    nombre: MutableState<String>,
    publica: MutableState<Boolean>,
    slot: MutableState<String?>,
    fotoQuitada: MutableState<Boolean>,
    fotoUrl: MutableState<String?>,
): String? {
    // Without a recipe being edited there is nothing to save, and the saving flag is left
    // untouched.
    val datos = editando.value ?: return null
    // This check runs before the saving flag is set, so rejected input never shows a save in
    // progress.
    if (lineas.value.none { it.gramos > 0 }) {
        error.value = context.tx("Pon la cantidad de al menos un ingrediente.")
        return null
    }
    guardando.value = true
    error.value = null
    try {
        var fotoKey: String? = null
        foto.value?.let { f ->
            progreso.value = context.tx("Subiendo la foto…")
            // The photo is uploaded before the POST so its key can go in the body; a failed upload
            // stops the save, and the finally block still clears the saving flag.
            fotoKey = ComidaFotos.subir(context, f.jpeg) ?: run {
                error.value = context.tx("No he podido mandar la foto al servidor.")
                return null
            }
        }
        progreso.value = context.tx("Guardando la receta…")
        val cuerpo = RecetaLogica.cuerpoGuardar(
            datos.s("id"),
            nombre.value,
            publica.value,
            slot.value,
            lineas.value,
            fotoKey,
            receta?.foodId,
            fotoQuitada.value,
            datos.s("deComida"),
        )
        val r = Red.post("api/movil/receta", cuerpo)
        // A server error text is shown as it comes.
        r.s("error")?.let { error.value = it; return null }
        val id = r.s("id") ?: run {
            error.value = context.tx("No he podido guardar la receta.")
            return null
        }
        // Tras guardar refrescamos el id, las líneas guardadas, la foto y el
        // nombre tal como los ha devuelto el servidor.
        val campos = mutableListOf<Pair<String, Any?>>(
            "id" to id,
            "nombre" to (r.s("nombre") ?: nombre.value),
            "slot" to (slot.value?.let { JsonPrimitive(it) } ?: JsonNull),
            "lineas" to JsonArray(lineas.value.map { l ->
                Red.obj(
                    "foodId" to l.foodId, "nombre" to l.nombre, "marca" to l.marca,
                    "unidad" to l.unidad, "kcal100x" to l.kcal100x, "p100" to l.p100,
                    "gramos" to l.gramos, "fotoKey" to l.fotoKey,
                    "porciones" to JsonArray(l.porciones.map { (k, g) ->
                        Red.obj("etiqueta" to k, "gramos" to g) }),
                )
            }),
            "deComida" to JsonNull,
        )
        // Si se quitó la foto, fotoUrl queda vacío; si el servidor devuelve una, se toma tal cual.
        if (fotoQuitada.value) campos.add("fotoUrl" to JsonNull)
        // The server's URL is added after the cleared one.
        r.s("fotoUrl")?.let { campos.add("fotoUrl" to it) }
        // Red.obj pasa los valores a JsonElement antes de mezclarlos con los datos.
        editando.value = datos.con(
            *Red.obj(*campos.toTypedArray()).entries.map { it.key to it.value }.toTypedArray()
        )
        // The typed name is kept when the server returns none.
        r.s("nombre")?.let { nombre.value = it }
        // Soltamos la foto local y el estado de captura.
        foto.value = null; fotoQuitada.value = false; fotoUrl.value = null
        return id
    } catch (e: Red.Fallo) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = context.tx("No he podido guardar la receta.")
    } finally {
        guardando.value = false
    }
    // Reached only after one of the catch blocks.
    return null
}
