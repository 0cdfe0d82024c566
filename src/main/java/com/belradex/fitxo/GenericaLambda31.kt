/*
 * Holds a coroutine scope, three Compose states, a context and a function so that a list callback
 * can forward them all, with the received list, to handleResult.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GenericaLambda31(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val context: Context,
    private val function: (Any?) -> Any?
) : Function1<List<*>, Any?> {
    override fun invoke(list: List<*>) = handleResult(scope, state, state1, state2, context, function, list)
}
