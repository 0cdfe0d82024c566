/*
 * Binds the captured context, scope and state to comidaAnadirConNombreYLista, so it can be called
 * with just a name, a type list and grams.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ComidaAnadirLambda60(
  val context: Context,
  val cargando: MutableState<Boolean>,
  val preview: MutableState<Boolean>,
  val scope: CoroutineScope,
  val categoria: MutableState<String>,
  val vistaActual: MutableState<DatosDiario?>,
) : Function3<String, List<String>, String, Unit> {
  /**
   * Grams arrive as a String and are passed on without being parsed here.
   */
  public override fun invoke(name: String, tipo: List<String>, gramos: String) {
    comidaAnadirConNombreYLista(context, cargando, preview, scope,
        categoria, vistaActual, name, tipo, gramos)
  }
}
