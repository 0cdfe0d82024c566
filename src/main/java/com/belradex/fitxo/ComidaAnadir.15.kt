package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Reading value during composition subscribes the caller to later changes of revisarPropuesta.
 */
private fun revisarPropuestaLambda2(revisarPropuesta: androidx.compose.runtime.MutableState<String>): String {
    return revisarPropuesta.value
}

/**
 * Total of one macro, keyed by clave, across all candidate lines. Returns null when any line lacks
 * a per-100 value.
 */
private fun revisarPropuestaMacro(revisarPropuestaCandidatos: List<LineaEd>, clave: String): Double? {
    // Suma el macro de cada alimento según sus gramos. Si cualquier alimento no tiene
    // valor conocido (null), devuelve null.
    if (revisarPropuestaCandidatos.any { it.por100(clave) == null }) return null
    // Any unknown value makes the whole sum null, so the ?: 0.0 fallback is never reached. Each
    // line adds por100 × gramos / 100. For example, 150 g at 20 per 100 gives 30. An empty list
    // passes the null check and sums to 0.0, not null.
    return revisarPropuestaCandidatos.sumOf { (it.por100(clave) ?: 0.0) * it.gramos / 100.0 }
}

// Formatea un total de macro: sin decimales si ≥100, 1 decimal si no; coma decimal salvo en inglés.
private fun revisarPropuestaG(context: android.content.Context, v: Double): String {
    // Locale.US keeps '.' as the separator whatever the device locale, so the replace below has a
    // fixed character to swap. For example, 123.4 becomes "123", and 45.67 becomes "45.7", or
    // "45,7" outside English.
    val txt = if (v >= 100) Math.round(v).toString() else String.format(java.util.Locale.US, "%.1f", v)
    return if (Idioma.en(context)) txt else txt.replace('.', ',')
}

/**
 * Confirms the proposal with the current text of revisarPropuesta, the candidate lines and the
 * explanation from entrada, in that order.
 */
private fun revisarPropuestaLambda8_2_2_0(revisarPropuestaCandidatos: List<LineaEd>, revisarPropuesta: androidx.compose.runtime.MutableState<String>, entrada: kotlinx.serialization.json.JsonObject, onConfirmar: (String, List<LineaEd>, String) -> Unit) {
    val lineasJson = revisarPropuesta.value
    // A missing "texto" becomes an empty string, so onConfirmar never receives null for the
    // explanation.
    val explicacion = s(entrada, "texto") ?: ""
    onConfirmar(lineasJson, revisarPropuestaCandidatos, explicacion)
}

private fun comidaAnadirLambda3(vistaComida: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, it: kotlinx.serialization.json.JsonObject?) {
    vistaComida.value = it
}

/**
 * Passing null clears the stored message. Readers of the state recompose on every write.
 */
internal fun comidaAnadirLambda6(logJustificacionError: androidx.compose.runtime.MutableState<String?>, partes: String?) {
    logJustificacionError.value = partes
}

private fun comidaAnadirLambda9(catalogoEdit: androidx.compose.runtime.MutableState<String>, it: String) {
    catalogoEdit.value = it
}

internal fun comidaAnadirLambda15(catalogoCategoria: androidx.compose.runtime.MutableState<String>, it: String) {
    catalogoCategoria.value = it
}

internal fun comidaAnadirLambda18(catalogoEdit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    catalogoEdit.value = e
}

private fun comidaAnadirLambda21(catalogoEdit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    catalogoEdit.value = e
}

private fun comidaAnadirLambda24(eliminarCatalogo: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    eliminarCatalogo.value = e
}

internal fun comidaAnadirLambda27(buscarCodigoError: androidx.compose.runtime.MutableState<String?>, msg: String?) {
    buscarCodigoError.value = msg
}

private fun comidaAnadirLambda30(itemComida: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    itemComida.value = e
}

private fun campoBuscarLambda2(jobBusqueda: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>, job: kotlinx.coroutines.Job) {
    jobBusqueda.value = job
}

private fun bebidasLambda2(adicion: androidx.compose.runtime.MutableState<String>, it: String) {
    adicion.value = it
}

private fun bebidasLambda5(detalle: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>?>, resultados: List<kotlinx.serialization.json.JsonObject>?) {
    detalle.value = resultados
}

private fun buscadorLambda2(detalleCogido: androidx.compose.runtime.MutableState<String>, it: String) {
    detalleCogido.value = it
}

private fun buscadorLambda5(detallePorCantidad: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>?>, candidatos: List<kotlinx.serialization.json.JsonObject>?) {
    detallePorCantidad.value = candidatos
}

private fun crearAlimentoLambda2(crearNombre: androidx.compose.runtime.MutableState<String>, it: String) {
    crearNombre.value = it
}

private fun crearAlimentoLambda5(crearError: androidx.compose.runtime.MutableState<String>, it: String) {
    crearError.value = it
}

internal fun crearAlimentoLambda12(histAlim: androidx.compose.runtime.MutableState<String>, q: String) {
    histAlim.value = q
}

/**
 * Uses floatValue on MutableFloatState, which keeps the value as a primitive float.
 */
private fun cantidadAlimentoLambda3(gramosEd: MutableFloatState, it: Float) {
    gramosEd.floatValue = it
}

internal fun cantidadAlimentoLambda6(histEd: androidx.compose.runtime.MutableState<Boolean?>, q: Boolean?) {
    histEd.value = q
}

private fun cantidadAlimentoLambda9(edit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, it: kotlinx.serialization.json.JsonObject?) {
    edit.value = it
}

private fun entradaIALambda2(consejosIA: androidx.compose.runtime.MutableState<String>, it: String) {
    consejosIA.value = it
}

private fun entradaIALambda5(consejosIA: androidx.compose.runtime.MutableState<String>, it: String) {
    consejosIA.value = it
}

private fun revisarPropuestaLambda3(revisarPropuesta: androidx.compose.runtime.MutableState<String>, it: String) {
    revisarPropuesta.value = it
}

/**
 * Public entry points that hand their arguments on unchanged and in the same order. Any change to
 * a target's parameters must be mirrored here. The states are star-projected, so callers can pass
 * any MutableState.
 */
fun forwardComidaAnadirLambda36_0_3_0(context: Context, state: MutableState<*>, state1: MutableState<*>, scope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>, corr: String, lineas: List<LineaEd>, nota: String) = comidaAnadirLambda36_0_3_0(context, state, state1, scope, state2, state3, corr, lineas, nota)

fun forwardComidaAnadirLambda36(context: Context, navegador: Navegador, scope: CoroutineScope, objeto: JsonObject, mapa: Map<*, *>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, boxScope: BoxScope, composer: Composer, changed: Int) = comidaAnadirLambda36(context, navegador, scope, objeto, mapa, state, state1, state2, state3, state4, state5, state6, state7, state8, boxScope, composer, changed)

fun forwardComidaAnadirLambda36_0_4_0(context: Context, objeto: JsonObject, objeto1: JsonObject, state: MutableState<*>, state1: MutableState<*>, navegador: Navegador, state2: MutableState<*>, scope: CoroutineScope, state3: MutableState<*>, state4: MutableState<*>, lineas: List<LineaEd>) = comidaAnadirLambda36_0_4_0(context, objeto, objeto1, state, state1, navegador, state2, scope, state3, state4, lineas)

fun forwardComidaAnadirLambda36_0_12_0(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, scope: CoroutineScope, state3: MutableState<*>, texto: String) = comidaAnadirLambda36_0_12_0(context, state, state1, state2, scope, state3, texto)

fun forwardComidaAnadirLambda36_0_16_0(context: Context, objeto: JsonObject, state: MutableState<*>, navegador: Navegador, state1: MutableState<*>, scope: CoroutineScope, state2: MutableState<*>, state3: MutableState<*>, comida: JsonObject) = comidaAnadirLambda36_0_16_0(context, objeto, state, navegador, state1, scope, state2, state3, comida)

fun forwardComidaAnadirLambda37_3_0(objeto: JsonObject, context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, navegador: Navegador, scope: CoroutineScope, state4: MutableState<*>, state5: MutableState<*>, indice: Int) = comidaAnadirLambda37_3_0(objeto, context, state, state1, state2, state3, navegador, scope, state4, state5, indice)

fun forwardComidaAnadirLambda36_0_13_0(scope: CoroutineScope, context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, fotos: List<String>, texto: String, numero: Int?) = comidaAnadirLambda36_0_13_0(scope, context, state, state1, state2, state3, fotos, texto, numero)
