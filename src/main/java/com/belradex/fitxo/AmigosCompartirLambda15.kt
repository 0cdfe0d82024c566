/*
 * Captures seven values when it is built and acts as a no-argument function: each call passes
 * them, in declaration order, to amigosCompartirLambda15 and returns its result unchanged.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

internal class AmigosCompartirLambda15(
    private val scope: ColumnScope,
    private val state: MutableState<Any?>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state1: MutableState<Any?>,
    private val flag: Boolean,
    private val state2: MutableState<Any?>
) : () -> Any? {
    /**
     * Every call passes the same captured objects, and nothing is copied or reset between calls.
     */
    override fun invoke(): Any? = amigosCompartirLambda15(scope, state, context, launcher, state1, flag, state2)
}
