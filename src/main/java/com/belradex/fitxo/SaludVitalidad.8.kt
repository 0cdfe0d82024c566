package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable "how it is calculated" row: a translated label, a chevron or arrow icon that turns
// when the row is open, and the explanation text below it while it is open.
@Composable
private fun CalculoFila(
    subtitulo: String,
    expandido: Boolean,
    destacado: Boolean,
    abreModal: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all free width, which pushes the icon to the far end despite
        // Arrangement.Start.
        Text(
            trS("C\u00f3mo se calcula"),
            modifier = Modifier.weight(1f),
            fontSize = if (destacado) 14.5.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = TonoSalud.tinta,
        )
        // Only the down arrow turns. Rotated 180 degrees, it points up while the row is open. The
        // chevron used with abreModal always stays at 0 degrees.
        Icon(
            if (abreModal) Icons.Filled.ChevronRight else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(if (!abreModal && expandido) 180f else 0f),
            tint = if (destacado) TonoVitalidad.pizarra else TonoSalud.flecha,
        )
    }
    // With abreModal set, the explanation is never shown inline here, even when expandido is true.
    if (expandido && !abreModal) {
        Text(subtitulo, fontSize = 13.5.sp, color = TonoSalud.gris)
    }
}
