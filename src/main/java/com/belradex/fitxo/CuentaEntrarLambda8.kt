/*
 * Zero-argument callback that forwards its twelve captured values to pulsarEntrarConGoogle and
 * returns whatever that call returns. The scope, context and state holders are shared with whoever
 * built it.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CuentaEntrarLambda8(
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
    private val `$email`: MutableState<String?>,
    private val `$esperaHasta`: MutableLongState
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Here email comes before esperaHasta, matching the field order, whereas
        // CuentaEntrarLambda1 passes those two the other way round.
        return pulsarEntrarConGoogle(`$alcance`, `$trabajando`, `$error`, `$context`, `$correo`, `$en`, `$info`, `$clave`, `$paseSalud`, `$pantalla`, `$email`, `$esperaHasta`)
    }
}
