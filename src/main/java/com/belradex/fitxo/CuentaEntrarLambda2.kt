/*
 * Captures the same fifteen values as CuentaEntrarLambda13, including the form's validity flag,
 * focus manager, address and Compose state holders. Each no-argument call forwards them in
 * declaration order to enviarFormulario and returns its result, so it serves as a zero-argument
 * submit callback.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class CuentaEntrarLambda2(
    private val `$valido`: Boolean,
    private val `$focus`: FocusManager,
    private val `$correo`: String,
    private val `$error`: MutableState<String?>,
    private val `$en`: Boolean,
    private val `$context`: Context,
    private val `$alcance`: CoroutineScope,
    private val `$trabajando`: MutableState<Boolean>,
    private val `$info`: MutableState<String?>,
    private val `$clave`: MutableState<String?>,
    private val `$usaPase`: Boolean,
    private val `$paseSalud`: MutableState<String?>,
    private val `$pantalla`: MutableState<PantallaCuenta>,
    private val `$email`: MutableState<String?>,
    private val `$esperaHasta`: MutableLongState
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The state holders are shared references, so any write enviarFormulario makes to error,
        // info, trabajando or pantalla is visible to everything holding the same objects.
        return enviarFormulario(
            this.`$valido`,
            this.`$focus`,
            this.`$correo`,
            this.`$error`,
            this.`$en`,
            this.`$context`,
            this.`$alcance`,
            this.`$trabajando`,
            this.`$info`,
            this.`$clave`,
            this.`$usaPase`,
            this.`$paseSalud`,
            this.`$pantalla`,
            this.`$email`,
            this.`$esperaHasta`
        )
    }
}
