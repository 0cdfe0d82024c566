/*
 * Stores a column scope, three states, a context and an activity result launcher, and on invoke
 * hands them to gymCompartirLambda65; the launcher itself is not used here.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

class GymCompartirLambda65(
    val columnScope: ColumnScope,
    val state1: MutableState<*>,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val state2: MutableState<*>,
    val state3: MutableState<*>
) : () -> Any {
    override fun invoke(): Any =
        gymCompartirLambda65(columnScope, state1, context, launcher, state2, state3)
}
