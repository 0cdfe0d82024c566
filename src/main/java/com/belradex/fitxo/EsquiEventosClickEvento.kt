/*
 * Function object that receives the selected event and hands it, with the captured scope, state,
 * navigator, station and translator, to alSeleccionarEvento.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EsquiEventosClickEvento(
    private val scope: CoroutineScope,
    private val estado: MutableState<Boolean>,
    private val navegador: Navegador,
    private val estacion: String,
    private val t: (String) -> String,
) : (EsquiEventosVM.Evento) -> Unit {
    override fun invoke(Evento: EsquiEventosVM.Evento): Unit = alSeleccionarEvento(scope, estado, navegador, estacion, t, Evento)
}
