package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Horizontally scrollable row of pills, one per category.
@Composable
private fun FilaPastillasFit(
    items: List<Pair<String, String>>,
    selectedKey: String,
    onSelect: (String) -> Unit
) {
    // The scroll state is remembered so the pills keep their offset across recompositions.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection compares keys, not display names, and onSelect receives the key.
        items.forEach { (key, nombre) ->
            PastillaCore(nombre = nombre, seleccionada = key == selectedKey, false, onClick = { onSelect(key) })
        }
    }
}

@Composable
private fun EtiquetasMaterialE(materials: List<String>, enCarrusel: Boolean = false) {
    // Carousel cards show up to three tags, others two. For example, five materials in a carousel
    // give three names plus "+2", while exactly n or fewer add no counter, and an empty list draws
    // an empty row.
    val n = if (enCarrusel) 3 else 2
    // Shows the first n materials and a "+N" tag for the rest.
    val mostrar = materials.take(n) +
            if (materials.size > n) listOf("+${materials.size - n}") else emptyList()
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        mostrar.forEach { m ->
            Text(
                m,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.42f))
                    .border(0.6.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                    .padding(horizontal = if (enCarrusel) 9.dp else 7.dp, vertical = if (enCarrusel) 4.dp else 3.dp),
                color = Color.White, fontSize = if (enCarrusel) 12.sp else 10.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
