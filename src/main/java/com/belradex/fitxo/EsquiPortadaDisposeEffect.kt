/*
 * When the effect is disposed, reads the current portada state (data, chosen station, list flags,
 * scroll offset, extras and own station) and passes it to EsquiEstacionDatos.recordar under
 * "/entrenar/esqui". This only happens when cargar is true and saliendo[0] is false.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class EsquiPortadaDisposeEffect(private val cargar: Boolean, private val saliendo: BooleanArray, private val scroll: androidx.compose.foundation.ScrollState, private val d: MutableState<EsquiPortadaDatos?>, private val elegida: MutableState<EsquiPortadaDatos.EstacionLista?>, private val enLista: MutableState<Boolean>, private val atrasALista: MutableState<Boolean>, private val extras: MutableState<List<EsquiPortadaDatos.EstacionLista>>, private val mia: MutableState<String?>) : DisposableEffectResult {
    override fun dispose() {
        // saliendo is a shared array read only now, so a flag set after construction still blocks
        // the save.
        if (cargar && !saliendo[0]) {
            EsquiEstacionDatos.recordar("/entrenar/esqui", RecuerdoPortada(d = d.value, elegida = elegida.value, enLista = enLista.value, atrasALista = atrasALista.value, scroll = scroll.value, extras = extras.value, mia = mia.value))
        }
    }
}
