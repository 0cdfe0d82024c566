/*
 * Captures twelve objects and, on each no-argument call, forwards them in field order to one
 * function and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class `GpsMeditarKt$$ExternalSyntheticLambda9`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: Context,
    @JvmField val `f$6`: MutableLongState,
    @JvmField val `f$7`: MutableIntState,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: Navegador,
    @JvmField val `f$11`: MeditarLogica.Sonido
) : Function0<Any?> {

    /**
     * The holders are passed as references, not as snapshots, so the callee gets their current
     * contents.
     */
    override fun invoke(): Any? {
        return `$r8$lambda$AyF8pf6Wkay4rnNDabWGSOUC4II`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`)
    }
}
