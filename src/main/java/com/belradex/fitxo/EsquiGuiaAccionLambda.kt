/*
 * Turns action handling into a function value, so it can be passed wherever a callback taking an
 * EsquiGuiaVM.Accion is expected.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EsquiGuiaAccionLambda(
    private val navegador: Navegador,
    private val cadena1: String,
    private val cadena2: String,
    private val scope: CoroutineScope,
    private val estado: MutableState<Boolean>,
    private val funcion: (String) -> String,
    private val estado1: MutableState<String>,
    private val context: Context
) : (EsquiGuiaVM.Accion) -> Unit {
    override fun invoke(p1: EsquiGuiaVM.Accion) {
        // Each call forwards the received action last, after all eight values captured at
        // construction, to procesarAccion.
        procesarAccion(navegador, cadena1, cadena2, scope, estado, funcion, estado1, context, p1)
    }
}
