/*
 * Keeps 26 captured values and adds three call arguments, which are cast to BoxScope, Composer and
 * Int. It forwards all of them to one function and returns that function's result.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * The fields are fixed once, at construction. For the many state holders, only the reference is
 * kept, so their contents can change between calls.
 */
class `GpsMeditarKt$$ExternalSyntheticLambda8`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Navegador,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: SharedPreferences,
    @JvmField val `f$4`: MeditarLogica.Sonido,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: Float,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Pair<*, *>,
    @JvmField val `f$12`: Context,
    @JvmField val `f$13`: HapticFeedback,
    @JvmField val `f$14`: MutableDoubleState,
    @JvmField val `f$15`: MutableIntState,
    @JvmField val `f$16`: MutableIntState,
    @JvmField val `f$17`: MutableIntState,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableState<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: MutableFloatState,
    @JvmField val `f$22`: MutableState<*>,
    @JvmField val `f$23`: MutableState<*>,
    @JvmField val `f$24`: MutableLongState,
    @JvmField val `f$25`: MutableState<*>
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // The argument list is positional. The fields go in numeric order from f$0 to f$25,
        // followed by the three cast arguments, so reordering or retyping a field shifts every
        // later parameter. A null or mistyped argument makes a cast throw before the call is made.
        return `$r8$lambda$m5ONMYUFuu4dTYIWTxHmMMVu4R8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, o as BoxScope, o1 as Composer, o2 as Int)
    }
}
