/*
 * Suspending pass-through returning CuentaLogica.entrarGoogle's answer for this pase and nonce.
 */
package com.belradex.fitxo

import android.content.Context

internal suspend fun entrarGoogleRespuesta(
    context: Context,
    pase: String,
    nonce: String,
): CuentaLogica.Respuesta = CuentaLogica.entrarGoogle(context, pase, nonce)
