/*
 * Bundles seventeen captured values (a coroutine scope, a Context, a Navegador, two flags and
 * twelve MutableState holders) into a no-argument function object. invoke hands them to a static
 * method on PerfilNativaKt and returns whatever that method returns, so the bundle can go anywhere
 * a Function0 is expected.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

class `PerfilNativaKt$$ExternalSyntheticLambda13`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: Context,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: Navegador
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Arguments go out in field order. Every holder is typed MutableState<*>, so swapping two
        // of them would still compile but would feed the target the wrong state.
        return PerfilNativaKt.`$r8$lambda$t3SUgcHswji5VjUAiY6pMA40Z0k`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`)
    }
}
