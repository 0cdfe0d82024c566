/*
 * Wraps the 3D replay action as a no-argument function. The values captured by the view are kept
 * in fields and passed unchanged to accionRepeticion3D on each invoke.
 */
package com.belradex.fitxo

import android.content.Context

import kotlinx.coroutines.CoroutineScope

// Acción de la repetición 3D con los valores que captura la vista.
internal class EsquiRepeticion3DLambda6(
    private val dia: EsquiRepeticionLogica.Dia,
    private val primero: Boolean,
    private val segundo: Boolean,
    private val contexto: Context,
    private val video: EsquiRepeticionVideo,
    private val puente: EsquiPlano3DPuente,
    private val scope: CoroutineScope
) : kotlin.jvm.functions.Function0<kotlin.Any?> {
    override fun invoke(): Any? {
        accionRepeticion3D(dia, primero, segundo, contexto, video, puente, scope)
        // Function0<Any?> needs a result, so Unit is returned after the action runs.
        return Unit
    }
}
