/*
 * Turns a callback taking a list of strings into a call to comidaAnadirConSeleccion, adding the
 * two captured JSON objects, the navigator, favourites, scope and UI state it also needs.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ComidaAnadirLambda62(
  val context: Context,
  val p: JsonObject,
  val datos: JsonObject,
  val cargando: MutableState<Boolean>,
  val preview: MutableState<Boolean>,
  val navegador: Navegador,
  val favoritos: MutableState<List<JsonObject>>,
  val scope: CoroutineScope,
  val categoria: MutableState<String>,
  val vistaActual: MutableState<DatosDiario?>,
) : Function1<List<String>, Unit> {
  public override fun invoke(nombre: List<String>) {
    // The received list goes last, after all ten captured values.
    comidaAnadirConSeleccion(context, p, datos, cargando,
        preview, navegador, favoritos, scope, categoria,
        vistaActual, nombre)
  }
}
