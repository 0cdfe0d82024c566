/*
 * Holds a coroutine scope, a context, plain values and Compose state holders, and calls
 * pulsarCambiarCorreo with all twelve whenever it is invoked with no arguments, so it can be
 * handed on as a zero-argument callback. The state holders are passed as references, so any change
 * made through them is seen by everything holding the same objects.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CuentaEntrarLambda1(
    private val `$alcance`: CoroutineScope,
    private val `$trabajando`: MutableState<Boolean>,
    private val `$error`: MutableState<String?>,
    private val `$context`: Context,
    private val `$correo`: String,
    private val `$en`: Boolean,
    private val `$info`: MutableState<String?>,
    private val `$clave`: MutableState<String?>,
    private val `$paseSalud`: MutableState<String?>,
    private val `$pantalla`: MutableState<PantallaCuenta>,
    private val `$esperaHasta`: MutableLongState,
    private val `$email`: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Passes esperaHasta before email, the reverse of the field order, so this call must keep
        // matching pulsarCambiarCorreo's parameter order.
        return pulsarCambiarCorreo(`$alcance`, `$trabajando`, `$error`, `$context`, `$correo`, `$en`, `$info`, `$clave`, `$paseSalud`, `$pantalla`, `$esperaHasta`, `$email`)
    }
}
