/*
 * Suspending pass-through that returns CuentaLogica.cambiarCorreoAlta's answer unchanged,
 * arguments in the same order.
 */
package com.belradex.fitxo

import android.content.Context

internal suspend fun cambiarCorreoAltaRespuesta(
    context: Context, email: String, clave: String, nuevo: String,
): CuentaLogica.Respuesta = CuentaLogica.cambiarCorreoAlta(context, email, clave, nuevo)
