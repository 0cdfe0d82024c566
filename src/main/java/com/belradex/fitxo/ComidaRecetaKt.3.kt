package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Pasa la receta a Alimentos. Guarda antes si hay cambios; si el guardado falla
 *  no sigue. Si todo va bien vuelve atrás y abre la ruta que devuelve el servidor
 *  (o la lista de alimentos). */
private fun aAlimento(
    scope: CoroutineScope,
    context: Context,
    volver: () -> Unit,
    navegador: Navegador,
    r: MutableState<JsonObject?>,
    fotoNueva: MutableState<ComidaFotos.Foto?>,
    fotoDeAlimento: MutableState<String?>,
    quitarFoto: MutableState<Boolean>,
    nombre: MutableState<String>,
    slot: MutableState<String>,
    lineas: MutableState<List<LineaReceta>>,
    lineaFoto: LineaReceta?,
    fallo: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    haciendo: MutableState<String?>,
    nombreAuto: MutableState<Boolean>,
): Job = scope.launch {
    // The save runs only when there are changes, and a null result means it failed. In that case
    // the job stops so the server never converts an out-of-date recipe.
    if (hayCambios(r, fotoNueva, fotoDeAlimento, quitarFoto, nombre, slot, lineas) &&
        guardar(context, lineaFoto, r, lineas, fallo, ocupado, fotoNueva, haciendo,
            nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) == null) return@launch
    // The id is read after saving, from the current value of r. With no id there is nothing to
    // convert and the job ends quietly.
    val idL = r.value?.s("id") ?: return@launch
    haciendo.value = tx(context, "Pasándola a Alimentos…")
    ocupado.value = true
    try {
        val d = Red.post("api/movil/receta",
            Red.obj(
                "accion" to "aAlimento",
                "id" to idL,
            )
        )
        val err = d.s("error")
        if (err == null) {
            // The screen goes back first, then the route the server returns opens, falling back to
            // the food list.
            volver()
            navegador.abrir(d.s("abrir") ?: "/comida/alimentos")
        } else fallo.value = err
    } catch (e: Exception) { fallo.value = e.message }
    finally { ocupado.value = false }
}

/** Borra la receta. Sin id, solo vuelve atrás. */
private fun borrar(
    scope: CoroutineScope,
    context: Context,
    volver: () -> Unit,
    r: MutableState<JsonObject?>,
    haciendo: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>,
): Job = scope.launch {
    // Without an id there is nothing on the server to delete, so it only goes back.
    val idL = r.value?.s("id") ?: run { volver(); return@launch }
    haciendo.value = tx(context, "Borrando la receta…")
    // The finally block clears ocupado on every path, including exceptions.
    ocupado.value = true
    try {
        val d = Red.post("api/movil/receta",
            Red.obj(
                "accion" to "borrar",
                "id" to idL,
            )
        )
        val err = d.s("error")
        if (err == null) volver() else fallo.value = err
    } catch (e: Exception) { fallo.value = e.message }
    finally { ocupado.value = false }
}
