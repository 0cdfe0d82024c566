/*
 * Turns a callback taking one JsonObject into a call to comidaAnadirConObjeto, adding the captured
 * context, data, menu flag, navigator, favourites, scope and UI state.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ComidaAnadirLambda44(
  val context: Context,
  val datos: JsonObject,
  val menu: MutableState<Boolean>,
  val navegador: Navegador,
  val favoritos: MutableState<List<JsonObject>>,
  val scope: CoroutineScope,
  val categoria: MutableState<String>,
  val preview: MutableState<Boolean>,
) : Function1<JsonObject, Unit> {
  public override fun invoke(f: JsonObject) {
    // The received object f goes last, after the eight captured values.
    comidaAnadirConObjeto(context, datos, menu, navegador,
        favoritos, scope, categoria, preview, f)
  }
}
