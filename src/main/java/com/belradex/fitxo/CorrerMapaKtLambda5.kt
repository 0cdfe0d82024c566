/*
 * Wraps a composable body as a Function2<Composer, Int, Unit>. The plan, scope, tipo, both
 * callbacks, en and five state holders are fixed at construction, and each call forwards them to
 * contenidoMapaCompleto.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CorrerMapaKtLambda5(
    private val gps: PlanRutaGps,
    private val scope: CoroutineScope,
    private val tipo: String,
    private val guardada: Function0<Unit>,
    private val cerrar: Function0<Unit>,
    private val en: Boolean,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<List<Pair<Double, Double>>>,
    private val state2: MutableState<Int?>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and Int from the caller are appended unchanged after the captured values.
     */
    override fun invoke(composer: Composer, i: Int) = contenidoMapaCompleto(
        gps,
        scope,
        tipo,
        guardada,
        cerrar,
        en,
        state,
        state1,
        state2,
        state3,
        state4,
        composer,
        i,
    )
}
