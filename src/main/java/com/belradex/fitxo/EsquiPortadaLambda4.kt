/*
 * Bundles every argument that esquiPortadaContenido needs into one object shaped as a composable
 * lambda taking a Composer and an Int. The fields are fixed at construction. Each invoke passes
 * them unchanged, then the Composer and Int given by the caller.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class EsquiPortadaLambda4(private val scroll: androidx.compose.foundation.ScrollState, private val d: MutableState<EsquiPortadaDatos?>, private val texto: String, private val onEstacion: Function1<EsquiPortadaDatos.EstacionLista, Unit>, private val onVoto: Function2<EsquiPortadaDatos.EstacionLista, Boolean, Unit>, private val onMia: Function1<EsquiPortadaDatos.EstacionLista, Unit>, private val navegador: Navegador, private val estacion: String?, private val cargar: Boolean, private val ultimo: Long?, private val context: Context, private val lista: EsquiPortadaDatos.EstacionLista?, private val feedback: androidx.compose.ui.hapticfeedback.HapticFeedback, private val onAtras: Function0<Unit>, private val onEntrar: Function0<Unit>, private val elegida: MutableState<EsquiPortadaDatos.EstacionLista?>, private val enLista: MutableState<Boolean>, private val atrasALista: MutableState<Boolean>, private val votos: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean?>, private val aviso: MutableState<String>, private val marcando: MutableState<Boolean>, private val cargando: MutableState<Boolean>, private val votandoEstacion: MutableState<Boolean>, private val enEspera: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The order must match esquiPortadaContenido's parameters. Neighbours often share a type,
        // such as the MutableState<Boolean> flags or onEstacion and onMia, so a swap would compile
        // but mix up states.
        return esquiPortadaContenido(scroll, d, texto, onEstacion, onVoto, onMia, navegador, estacion, cargar, ultimo, context, lista, feedback, onAtras, onEntrar, elegida, enLista, atrasALista, votos, aviso, marcando, cargando, votandoEstacion, enEspera, p1, p2)
    }
}
