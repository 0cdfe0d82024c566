package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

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
