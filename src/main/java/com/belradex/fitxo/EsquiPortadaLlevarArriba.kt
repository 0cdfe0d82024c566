/*
 * Suspends until the given ScrollState is back at position 0.
 */
package com.belradex.fitxo

import androidx.compose.foundation.ScrollState

private suspend fun llevarArriba(scroll: ScrollState) {
    scroll.scrollTo(0)
}
