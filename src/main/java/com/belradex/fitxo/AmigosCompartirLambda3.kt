/*
 * Captures ten values, including two nullable MuroCompartirPA references, and acts as a
 * no-argument function that passes them in declaration order to amigosCompartirLambda3 and returns
 * its result.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AmigosCompartirLambda3(
    private val pa: MuroCompartirPA?,
    private val opcion: MuroCompartirPA.Opcion?,
    private val state: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val text: String,
    private val flag: Boolean,
    private val state4: MutableState<Any?>
) : () -> Any? {
    /**
     * A null pa or opcion is passed on without any check here.
     */
    override fun invoke(): Any? = amigosCompartirLambda3(pa, opcion, state, scope, state1, state2, state3, text, flag, state4)
}
