/*
 * Captures ten values and acts as a one-argument function: each call passes them in declaration
 * order, followed by the argument, to amigosCompartirLambda27 and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AmigosCompartirLambda27(
    private val state: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val text: String,
    private val context: Context,
    private val flag: Boolean,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>
) : (Any?) -> Any? {
    /**
     * The argument must be a Boolean, because a null or any other type makes the cast throw before
     * the call.
     */
    override fun invoke(value: Any?): Any? = amigosCompartirLambda27(state, scope, state1, state2, text, context, flag, state3, state4, state5, value as Boolean)
}
