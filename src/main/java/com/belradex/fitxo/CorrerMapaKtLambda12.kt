/*
 * Adapts a point callback: it holds the GPS plan, the reading, tipo, scope, giro and five state
 * holders, and hands them all to sitioSeleccionado when invoked with a SitioGps.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CorrerMapaKtLambda12(
    private val gps: PlanRutaGps,
    private val lectura: LecturaGps,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<SitioGps?>,
    private val state2: MutableState<Int?>,
    private val state3: MutableState<List<Pair<Double, Double>>>,
    private val scope: CoroutineScope,
    private val tipo: String,
    private val giro: MutableIntState,
    private val state5: MutableState<Boolean>,
) : Function1<SitioGps, Unit> {
    /**
     * The captured values go first in declaration order, and the chosen point goes last.
     */
    override fun invoke(punto: SitioGps) = sitioSeleccionado(
        gps,
        lectura,
        state,
        state1,
        state2,
        state3,
        scope,
        tipo,
        giro,
        state5,
        punto,
    )
}
