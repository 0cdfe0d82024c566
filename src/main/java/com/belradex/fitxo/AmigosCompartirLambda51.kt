/*
 * Captures nine values and acts as a one-argument function: each call passes them in declaration
 * order, with the argument last, to amigosCompartirLambda51 and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AmigosCompartirLambda51(
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val text: String,
    private val flag: Boolean,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>
) : (Any?) -> Any? {
    /**
     * The caller must pass a Uri, because a null or any other type makes the cast throw.
     */
    override fun invoke(value: Any?): Any? = amigosCompartirLambda51(context, scope, state, state1, text, flag, state2, state3, state4, value as Uri)
}
