/*
 * Holds five MutableState holders and a Navegador. When invoked with no arguments, it passes all
 * six in order to a static method on PerfilNativaKt and returns that method's result.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

class `PerfilNativaKt$$ExternalSyntheticLambda37`(
    @JvmField val `f$0`: MutableState<*>,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: Navegador
) : Function0<Any?> {
    override fun invoke(): Any? {
        return PerfilNativaKt.`$r8$lambda$t8sJJw8rUN54Cv_vjbddLwoTZzw`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
