/*
 * Holds a scope, a context, a function and two states, and acts as a one-argument function that
 * passes them with the received list to lanzarCarga.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ComidaSuplementosKtExternalSyntheticLambda4(
    private val scope: CoroutineScope,
    private val context: Context,
    private val funcion: Function2<*, *, *>,
    private val primerEstado: MutableState<*>,
    private val segundoEstado: MutableState<*>,
) : (List<*>) -> Any? {
    override fun invoke(lista: List<*>): Any? =
        lanzarCarga(scope, context, funcion, primerEstado, segundoEstado, lista)
}
