/*
 * Holds three states, a scope, a function and a callback as a no-argument function; each invoke
 * calls lanzarAccion in the order first state, scope, function, callback, then the other two
 * states.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ComidaSuplementosKtExternalSyntheticLambda57(
    private val primerEstado: MutableState<*>,
    private val scope: CoroutineScope,
    private val funcion: Function2<*, *, *>,
    private val callback: Function0<*>,
    private val segundoEstado: MutableState<*>,
    private val tercerEstado: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        lanzarAccion(primerEstado, scope, funcion, callback, segundoEstado, tercerEstado)
}
