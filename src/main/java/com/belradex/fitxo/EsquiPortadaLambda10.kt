/*
 * Wraps a call to accionPortada in a no-argument function, so every invoke forwards the same
 * captured text, scope and states.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EsquiPortadaLambda10(private val texto: String, private val scope: CoroutineScope, private val aviso: MutableState<String>, private val mia: MutableState<String?>, private val marcando: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        return accionPortada(texto, scope, aviso, mia, marcando)
    }
}
