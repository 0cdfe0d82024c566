/*
 * Packs ten captured values into a callable with the Box content signature. Each call passes them
 * unchanged, in constructor order, to amigosGenteContenido, followed by the BoxScope, composer and
 * change flags it receives.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** Contenido de la Box: reenvía el estado capturado junto con los parámetros de composición. */
class AmigosGenteContenido(
    private val en: Boolean,
    private val nav: Navegador,
    private val alcance: CoroutineScope,
    private val mapa: SnapshotStateMap<*, *>,
    private val dejarDe: MutableState<*>,
    private val q: MutableState<*>,
    private val siguiente: MutableState<*>,
    private val items: List<*>,
    private val personas: MutableState<*>,
    private val aviso: MutableState<*>,
) : Function3<BoxScope, Composer?, Int, Unit> {
    /**
     * Returns what amigosGenteContenido returns. A null composer is passed through without a
     * check.
     */
    override fun invoke(scope: BoxScope, composer: Composer?, changed: Int): Unit {
        return amigosGenteContenido(en, nav, alcance, mapa, dejarDe, q, siguiente, items, personas, aviso, scope, composer, changed)
    }
}
