/*
 * Wraps comidaAnadirConNumero as a callback taking an Int, binding the JSON data, context,
 * navigator, scope and several UI states, including recienPrueba and misTemplates.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ComidaAnadirLambda92(
  val p: JsonObject,
  val context: Context,
  val categoria: MutableState<String>,
  val vistaActual: MutableState<DatosDiario?>,
  val menu: MutableState<Boolean>,
  val preview: MutableState<Boolean>,
  val navegador: Navegador,
  val scope: CoroutineScope,
  val recienPrueba: MutableState<Boolean>,
  val misTemplates: MutableState<List<String>?>,
) : Function1<Int, Unit> {
  public override fun invoke(numero: Int) {
    // The number goes last, after the ten captured values.
    comidaAnadirConNumero(p, context, categoria,
        vistaActual, menu, preview, navegador, scope, recienPrueba,
        misTemplates, numero)
  }
}
