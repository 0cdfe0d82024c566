/*
 * Builds a lazy-list item that lays out one inner list as a row of equal-weight thumbnails, each
 * opening a route built from its entreno id.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Int picks the row from items, so it must be a valid index.
 */
internal fun ItemFilaMuros(items: List<List<EntradaMuro>>, nav: Navegador): @Composable LazyItemScope.(Int) -> Unit = {
        val f = items[it]
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every thumbnail gets weight 1f, so two entries split the width left after the 10.dp
            // gap evenly.
            for (e in f) MiniaturaEntrenoPA(
                e,
                Modifier.weight(1f)
            ) { nav.abrir("/m/entreno/${e.entreno?.id}")
            }
            // A single thumbnail keeps half the row width
            if (f.size == 1) Spacer(Modifier.weight(1f))
        }
    }
