/*
 * Jumps the scroll state to offset 0 without animation, suspending until done.
 */
package com.belradex.fitxo

private suspend fun esquiPortadaIrALista(scroll: androidx.compose.foundation.ScrollState) {
    scroll.scrollTo(0)
}
