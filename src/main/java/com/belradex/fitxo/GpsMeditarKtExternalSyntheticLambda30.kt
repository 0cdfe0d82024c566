/*
 * Packs two Booleans, an Int and three no-argument callbacks, then takes three arguments on each
 * call and forwards everything to one function.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

class `GpsMeditarKt$$ExternalSyntheticLambda30`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: () -> Unit,
    @JvmField val `f$3`: () -> Unit,
    @JvmField val `f$4`: () -> Unit,
    @JvmField val `f$5`: Boolean
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // The fields go first, then the arguments cast to ColumnScope, Composer and Int. A null or
        // mistyped argument makes the cast throw.
        return `$r8$lambda$LuNEHdOgezAClY_vUUJuFnoWwZ4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, o as ColumnScope, o1 as Composer, o2 as Int)
    }
}
