/*
 * Function object that fills a LazyListScope with the events list by forwarding the view model,
 * list state, callbacks, navigator, open-event holder, station, filter, search text and selection
 * to armarListaEventos.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class EsquiEventosLista(
    private val vm: EsquiEventosVM,
    private val lista: EsquiDirectorioEstadoLista,
    private val onClick: (EsquiDirectorioEntrada) -> Unit,
    private val navegador: Navegador,
    private val abierto: MutableState<String?>,
    private val estacion: String,
    private val filtro: MutableState<Int>,
    private val texto: String,
    private val seleccion: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    /**
     * texto is a plain String fixed when the object is built, unlike the MutableState holders.
     */
    override fun invoke(LazyListScope: LazyListScope): Unit = armarListaEventos(vm, lista, onClick, navegador, abierto, estacion, filtro, texto, seleccion, LazyListScope)
}
