/*
 * Turns a callback taking a list, a name and grams into a call to comidaAnadirConLista, adding the
 * scope, context and UI state captured when the object was built.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ComidaAnadirLambda11(
  val scope: CoroutineScope,
  val context: Context,
  val categoria: MutableState<String>,
  val cargando: MutableState<Boolean>,
  val preview: MutableState<Boolean>,
  val vistaActual: MutableState<DatosDiario?>,
) : Function3<List<String>, String, Int, Unit> {
  public override fun invoke(
    lista: List<String>,
    nombre: String,
    gramos: Int,
  ) {
    // Captured values go first and the three call arguments last, in the order
    // comidaAnadirConLista takes them.
    comidaAnadirConLista(scope, context, categoria, cargando,
        preview, vistaActual, lista, nombre, gramos)
  }
}
