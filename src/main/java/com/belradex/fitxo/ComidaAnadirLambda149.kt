/*
 * Wraps comidaAnadirConTexto as a callback taking one string, binding the context, coroutine scope
 * and UI state captured when the object was built.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ComidaAnadirLambda149(
  val context: Context,
  val cargando: MutableState<Boolean>,
  val preview: MutableState<Boolean>,
  val vistaActual: MutableState<DatosDiario?>,
  val scope: CoroutineScope,
  val categoria: MutableState<String>,
) : Function1<String, Unit> {
  public override fun invoke(texto: String) {
    // The text argument is passed last, after every captured value.
    comidaAnadirConTexto(context, cargando, preview,
        vistaActual, scope, categoria, texto)
  }
}
