/*
 * Wraps nine captured values as a composable content block: when composition invokes it, it calls
 * amigosCompartirLambda47 with them in declaration order and adds nothing of its own.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AmigosCompartirLambda47(
    private val scope: CoroutineScope,
    private val flag: Boolean,
    private val text: String,
    private val pa: MuroCompartirPA?,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        amigosCompartirLambda47(scope, flag, text, pa, state, state1, state2, state3, state4)
    }
}
