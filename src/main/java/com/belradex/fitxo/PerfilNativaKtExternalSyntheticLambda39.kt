/*
 * Holds five MutableState holders and a Navegador and acts as a one-argument function. The
 * argument is cast to String? and passed after the six captured values to a static method on
 * PerfilNativaKt.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1

class `PerfilNativaKt$$ExternalSyntheticLambda39`(
    @JvmField val `f$0`: MutableState<*>,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: Navegador
) : Function1<Any?, Any?> {
    override fun invoke(text: Any?): Any? {
        // A non-String argument fails the cast with ClassCastException, while null is accepted.
        return PerfilNativaKt.`$r8$lambda$wueXKHJCLDG2k9FBl_uLRCPBkNo`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, text as String?)
    }
}
