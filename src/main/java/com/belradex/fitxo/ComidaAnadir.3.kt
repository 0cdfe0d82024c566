package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Lanza en segundo plano el envío de la comida con los dos textos recibidos. */
private fun informarCambio(
    scope: CoroutineScope,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    ocupado: MutableState<JsonObject?>,
    base: String?,
    token: String?,
) {
    // This returns as soon as the coroutine is launched. The result reaches the caller only
    // through comidaEstado and ocupado.
    scope.launch { enviarComida(base, token, comida, comidaEstado, ocupado) }
}

/** Recalcula la comida con la corrección y la nota, mostrando el progreso mientras tanto. */
private fun recalcular(
    context: Context,
    comidaEstado: MutableState<JsonObject?>,
    ocupado: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    corr: String,
    lineas: List<JsonObject>,
    nota: String,
) {
    ocupar(scope, progreso, enCurso, tx(context, "Recalculando…")) {
        recalcularComida(corr, nota, lineas, comidaEstado, ocupado)
    }
}

/** Guarda la comida con sus líneas, mostrando el progreso mientras tanto. */
private fun guardar(
    context: Context,
    comida: JsonObject,
    original: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    ocupado: MutableState<JsonObject?>,
    navegador: Navegador,
    destino: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    lineas: List<JsonObject>,
) {
    ocupar(scope, progreso, enCurso, tx(context, "Guardando…")) {
        guardarComida(comida, original, lineas, comidaEstado, ocupado, navegador, destino)
    }
}

/** Lanza en segundo plano la recarga de la comida. */
private fun recargar(
    scope: CoroutineScope,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    context: Context,
    aviso: MutableState<String?>,
) {
    scope.launch { recargarComida(comida, comidaEstado, context, aviso) }
}

/** Manda a analizar el texto escrito, mostrando el progreso mientras tanto. */
private fun leerTexto(
    context: Context,
    comidaEstado: MutableState<JsonObject?>,
    progreso: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    enCurso: MutableState<Boolean>,
    t: String,
) {
    ocupar(scope, progreso, enCurso, tx(context, "La IA está leyendo lo que has escrito…")) {
        analizarTexto(t, comidaEstado, context, progreso, error)
    }
}

/** Lanza en segundo plano el análisis de las fotos elegidas junto con el texto. */
private fun analizarFotos(
    scope: CoroutineScope,
    context: Context,
    comidaEstado: MutableState<JsonObject?>,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    error: MutableState<String?>,
    fotos: List<Uri>,
    t: String,
    raciones: Int?,
) {
    // This does not go through ocupar like the other busy actions. Instead, subirFotos receives
    // progreso and enCurso directly. raciones may be null and is passed on unchanged.
    scope.launch { subirFotos(fotos, context, t, raciones, comidaEstado, progreso, enCurso, error) }
}

/** Abre la comida elegida, mostrando el progreso mientras tanto. */
private fun elegirComida(
    context: Context,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    navegador: Navegador,
    destino: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    co: JsonObject,
) {
    ocupar(scope, progreso, enCurso, tx(context, "Un momento…")) {
        abrirComida(comida, co, comidaEstado, navegador, destino)
    }
}

/** Quita el favorito de la lista local al momento y después lo borra en segundo plano. */
private fun quitarFavorito(
    comida: JsonObject,
    scope: CoroutineScope,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    original: JsonObject,
    a: JsonObject,
) {
    // The favourite is removed from the local list before the delete is launched, so the screen
    // changes at once. Every entry whose id matches a's is dropped, not only the first.
    comidaEstado.value = con(
        comida,
        "favoritos" to JsonArray(objs(comida, "favoritos").filter { s(it, "id") != s(a, "id") }),
    )
    // borrarFavorito runs only after comidaEstado already lacks the favourite, and it also
    // receives original.
    scope.launch { borrarFavorito(a, aviso, comidaEstado, original) }
}

/** Lanza en segundo plano el envío de los cambios indicados. */
private fun aplicarCambios(
    scope: CoroutineScope,
    cambios: Map<String, String>,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
) {
    scope.launch { enviarCambios(cambios, comida, comidaEstado, aviso) }
}

/**
 * Launches cargarNueva in the background and returns without waiting for it.
 */
private fun lanzarNueva(
    scope: CoroutineScope,
    seleccion: MutableState<JsonObject?>,
    comida: JsonObject,
    aviso: MutableState<String?>,
) {
    scope.launch { cargarNueva(seleccion, comida, aviso) }
}

/** Fija el plato nuevo como seleccionado y lanza su guardado. */
private fun alNuevo(
    scope: CoroutineScope,
    seleccion: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    comida: JsonObject,
    destino: MutableState<JsonObject?>,
    nuevo: JsonObject,
) {
    // The selection is set synchronously, before the save starts. guardarNueva does not receive
    // nuevo; it gets only aviso, comida and destino.
    seleccion.value = nuevo
    scope.launch { guardarNueva(aviso, comida, destino) }
}

/** Coloca el plato seleccionado (o la comida si no hay ninguno) en la posición indicada. */
private fun alGuardarNuevo(
    comida: JsonObject,
    context: Context,
    seleccion: MutableState<JsonObject?>,
    borrador: MutableState<JsonObject?>,
    comidaEstado: MutableState<JsonObject?>,
    destino: MutableState<JsonObject?>,
    navegador: Navegador,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
    i: Int,
) {
    // elegido is read before seleccion is cleared below. Swapping these lines would always fall
    // back to comida.
    val elegido = seleccion.value ?: comida
    borrador.value = null
    seleccion.value = null
    // If there is no current meal, this returns with borrador and seleccion already cleared, so
    // the draft is dropped and nothing is placed.
    val actual = comidaEstado.value ?: return
    ocupar(scope, progreso, enCurso, tx(context, "Un momento…")) {
        colocarNueva(actual, elegido, i, destino, navegador, comidaEstado)
    }
}

/** Cierra la confirmación y borra la receta, mostrando el progreso mientras tanto. */
private fun borrarReceta(
    context: Context,
    confirmacion: MutableState<JsonObject?>,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    original: JsonObject,
    scope: CoroutineScope,
    progreso: MutableState<String>,
    enCurso: MutableState<Boolean>,
) {
    // The confirmation is closed before the delete starts, so it is not left open while progress
    // is shown.
    confirmacion.value = null
    ocupar(scope, progreso, enCurso, tx(context, "Borrando la receta…")) {
        borrarRecetaRemota(comida, comidaEstado, aviso, original)
    }
}

/** Parte una ruta `/recipe?a=1&b=2` en sus parámetros. Los valores se decodifican de su codificación de URL. */
fun parametrosRuta(ruta: String): Map<String, String> = ruta.substringAfter('?', "")
    .split('&')
    .filter { '=' in it }
    .associate { pareja ->
        pareja.substringBefore('=') to URLDecoder.decode(pareja.substringAfter('='), "UTF-8")
    }
