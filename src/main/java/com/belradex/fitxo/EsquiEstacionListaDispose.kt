package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Al desmontar la lista guarda filtros y posición, salvo si se está saliendo. */
internal class EsquiEstacionListaDispose(private val saliendo: BooleanArray, private val ruta: String, private val lista: LazyListState, private val remontes: MutableState<Collection<String>>, private val porZona: MutableState<Boolean>, private val q: MutableState<String> ) : DisposableEffectResult { override fun dispose() { if (!saliendo[0]) EsquiEstacionDatos.recordar(ruta, RecuerdoLista(remontes.value, porZona.value, q.value, lista.firstVisibleItemIndex, lista.firstVisibleItemScrollOffset)) } }
