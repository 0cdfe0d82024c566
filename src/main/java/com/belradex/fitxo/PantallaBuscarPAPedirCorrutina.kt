/*
 * Holds a fixed page number s and the four states as a suspend block. Running the block calls
 * pantallaBuscarPaPedir with them.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Corrutina que pide la página `s` de resultados de la búsqueda. */
internal class PantallaBuscarPAPedirCorrutina(
    private val s: Int,
    private val q: MutableState<String>,
    private val personas: MutableState<List<FilaGentePA>>,
    private val siguiente: MutableState<Int>,
    private val aviso: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launching scope is ignored. The block finishes when pantallaBuscarPaPedir returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        return pantallaBuscarPaPedir(q, personas, siguiente, aviso, s)
    }
}
