/*
 * Turns usarPase into a one-argument callback. The address, language flag, context, scope and
 * state holders are fixed when the object is built, and each call supplies only the pase string,
 * which goes in as the last argument.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CuentaEntrarLambda6(
    private val `$correo`: String,
    private val `$error`: MutableState<String?>,
    private val `$context`: Context,
    private val `$alcance`: CoroutineScope,
    private val `$trabajando`: MutableState<Boolean>,
    private val `$info`: MutableState<String?>,
    private val `$paseSalud`: MutableState<String?>,
    private val `$en`: Boolean,
    private val `$clave`: MutableState<String?>,
    private val `$pantalla`: MutableState<PantallaCuenta>,
    private val `$email`: MutableState<String?>,
    private val `$esperaHasta`: MutableLongState
) : Function1<String, Any?> {
    override fun invoke(pase: String): Any? {
        // Fields are forwarded in declaration order, followed by pase; whatever usarPase returns
        // is passed back as Any? without inspection.
        return usarPase(
            this.`$correo`,
            this.`$error`,
            this.`$context`,
            this.`$alcance`,
            this.`$trabajando`,
            this.`$info`,
            this.`$paseSalud`,
            this.`$en`,
            this.`$clave`,
            this.`$pantalla`,
            this.`$email`,
            this.`$esperaHasta`,
            pase
        )
    }
}
