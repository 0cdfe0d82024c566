/*
 * Carries a Navegador, two flags, a coroutine scope, a Context and nineteen MutableState holders,
 * and acts as a three-argument function taking a BoxScope, a Compose Composer and an Int flags
 * value. invoke forwards the twenty-four captured values, followed by those three arguments, to a
 * static method on PerfilNativaKt and returns its result, so the caller only needs to hold a
 * Function3.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

class `PerfilNativaKt$$ExternalSyntheticLambda33`(
    @JvmField val `f$0`: Navegador,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: CoroutineScope,
    @JvmField val `f$15`: Context,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableState<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: MutableState<*>,
    @JvmField val `f$22`: MutableState<*>,
    @JvmField val `f$23`: MutableState<*>
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Parameters arrive untyped as Any?. The casts below throw ClassCastException if a caller
     * passes, for example, a String for composer, while null passes through because each target
     * type is nullable.
     */
    override fun invoke(boxScope: Any?, composer: Any?, flags: Any?): Any? {
        // The three call arguments are always the last three parameters of the target, after all
        // twenty-four captured values.
        return PerfilNativaKt.`$r8$lambda$M2Ekyh9mzRiDUt__SXnJ9oYNLYQ`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, boxScope as BoxScope?, composer as Composer?, flags as Int?)
    }
}
