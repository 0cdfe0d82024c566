/*
 * Captures a coroutine scope, a Context, two flags and eight MutableState holders. On a
 * no-argument invoke it forwards all twelve, in field order, to a static method on PerfilNativaKt
 * and returns that method's result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

class `PerfilNativaKt$$ExternalSyntheticLambda43`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Context,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: Boolean
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The second flag is the last argument, after all eight states, matching the target's
        // parameter order.
        return PerfilNativaKt.`$r8$lambda$qAAsCumQ6P37t8jiXk38t_83Wjs`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`)
    }
}
