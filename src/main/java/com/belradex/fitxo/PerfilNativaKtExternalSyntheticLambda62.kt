/*
 * Captures a MiPerfil, a FormPerfil, an UnidadesPerfil, three strings, two flags, seven callbacks
 * and two Int values, and acts as a two-argument function taking a Compose Composer and an Int
 * flags value. invoke appends those two after the seventeen captured values and passes everything
 * to a static method on PerfilNativaKt.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class `PerfilNativaKt$$ExternalSyntheticLambda62`(
    @JvmField val `f$0`: MiPerfil,
    @JvmField val `f$1`: FormPerfil,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: UnidadesPerfil,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Function1<*, *>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function1<*, *>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function1<*, *>,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * composer and flags are cast from Any? to their nullable types. A wrong type throws
     * ClassCastException, and null goes through unchanged.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return PerfilNativaKt.`$r8$lambda$dJbJnMlOk6bhX_CI3M8P_iuMqyc`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, composer as Composer?, flags as Int?)
    }
}
