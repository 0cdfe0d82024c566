/*
 * Captures ten values and acts as a one-argument function: each call passes them in declaration
 * order, with the argument last, to amigosCompartirLambda39 and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AmigosCompartirLambda39(
    private val state: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val context: Context,
    private val text: String,
    private val flag: Boolean,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>
) : (Any?) -> Any? {
    /**
     * The argument is cast to Boolean, so a null or a value of any other type throws before
     * amigosCompartirLambda39 runs.
     */
    override fun invoke(value: Any?): Any? = amigosCompartirLambda39(state, scope, state1, state2, context, text, flag, state3, state4, state5, value as Boolean)
}
