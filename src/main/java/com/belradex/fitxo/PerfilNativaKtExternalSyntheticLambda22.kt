/*
 * Holds a coroutine scope, a Context, two flags and ten MutableState holders. When invoked with no
 * arguments, it forwards all fourteen, in field order, to a static method on PerfilNativaKt and
 * returns that method's result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

class `PerfilNativaKt$$ExternalSyntheticLambda22`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Context,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The two Boolean fields sit at positions 2 and 12 of this call. Keep them there if the
        // target's parameters change, since the star-projected states give no type check on their
        // order.
        return PerfilNativaKt.`$r8$lambda$_TvdBdr3v67mMsHbOtptRTQ8WaA`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`)
    }
}
