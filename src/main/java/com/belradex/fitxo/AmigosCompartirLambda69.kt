/*
 * Turns six captured values, including two callbacks, into composable content with a ColumnScope
 * receiver, so it can serve as a column's body.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AmigosCompartirLambda69(
    private val text: String,
    private val onClick: () -> Unit,
    private val onChange: (Any?) -> Unit,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The receiver arrives as scope and is passed on as the last argument, after the captured
        // values.
        amigosCompartirLambda69(text, onClick, onChange, state, state1, state2, scope)
    }
}
