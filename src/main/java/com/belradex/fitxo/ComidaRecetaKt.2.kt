package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Ficha de una receta
private fun guardarYSalir(scope: CoroutineScope, context: Context, volver: () -> Unit, receta: LineaReceta?, r: MutableState<JsonObject?>, lineas: MutableState<List<LineaReceta>>, fallo: MutableState<String?>, ocupado: MutableState<Boolean>, fotoNueva: MutableState<ComidaFotos.Foto?>, haciendo: MutableState<String?>, nombre: MutableState<String>, nombreAuto: MutableState<Boolean>, slot: MutableState<String>, quitarFoto: MutableState<Boolean>, fotoDeAlimento: MutableState<String?>, hecho: MutableState<String?>) = scope.launch {
    // A null result means the save failed, so the screen stays open and shows no success message.
    if (guardar(context, receta, r, lineas, fallo, ocupado, fotoNueva, haciendo, nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) == null) return@launch
    hecho.value = fmt(tx(context, "✓ Guardada «%@»"), nombre.value)
    // The 600 ms pause keeps the "saved" message visible before leaving the screen.
    delay(600)
    volver()
}

// Registrarla YA en el día de hoy: guarda si hay cambios y luego
// llama a /api/movil/receta accion=anadirHoy.
private fun anadirHoy(scope: CoroutineScope, context: Context, r: MutableState<JsonObject?>, fotoNueva: MutableState<ComidaFotos.Foto?>, fotoDeAlimento: MutableState<String?>, quitarFoto: MutableState<Boolean>, nombre: MutableState<String>, slot: MutableState<String>, lineas: MutableState<List<LineaReceta>>, lineaFoto: LineaReceta?, fallo: MutableState<String?>, ocupado: MutableState<Boolean>, haciendo: MutableState<String?>, nombreAuto: MutableState<Boolean>, aviso: MutableState<String?>) = scope.launch {
    // Unsaved edits are saved first so the entry is added with what the screen shows. If the save
    // returns null, nothing is added.
    if (hayCambios(r, fotoNueva, fotoDeAlimento, quitarFoto, nombre, slot, lineas)) {
        guardar(context, lineaFoto, r, lineas, fallo, ocupado, fotoNueva, haciendo, nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) ?: return@launch
    }
    // Without an id there is nothing to add, so it returns without a request.
    val id = (r.value ?: return@launch).s("id") ?: return@launch
    haciendo.value = tx(context, "Apuntándola…")
    ocupado.value = true
    try {
        val resp = Red.post("api/movil/receta", Red.obj("accion" to "anadirHoy", "id" to id))
        // An "error" field in the reply counts as a failure. Otherwise the server's "aviso" is
        // shown, or a default text.
        resp.s("error")?.let { fallo.value = it } ?: run {
            fallo.value = null
            aviso.value = resp.s("aviso")
                ?: tx(context, "Apuntada en el día de hoy.")
        }
    } catch (e: Exception) {
        fallo.value = e.message
    } finally {
        // Runs even after an exception, so the screen never stays busy.
        ocupado.value = false
    }
}
