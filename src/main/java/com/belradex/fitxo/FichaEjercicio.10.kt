package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tarjeta del récord: título, cifras con su unidad y descripción, y una nota sobre el 1RM.
@Composable
private fun TarjetaRecordFE(fe: RecordFE) {
    Column(Modifier.tarjetaFE(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.EmojiEvents, null, tint = Color(0xFFF2AE1A), modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp)); Text(tFE("Tu récord"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            fe.cifras.forEachIndexed { i, c ->
                if (i > 0) VerticalDivider(color = Color(0x1A000000), modifier = Modifier.height(44.dp))
                // Each figure gets weight 1, so the width splits evenly: three figures get a third
                // each, however long their values are.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // A single line with ellipsis keeps a long value from wrapping inside its
                        // equal-width column.
                        Text(c.valor, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Tinta.negro,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The leading space separates the unit from the value, and "×" gets 22 sp
                        // instead of 16. Bottom alignment plus 3 dp of padding lifts the unit off
                        // the row's bottom edge.
                        if (c.unidad != null) Text(" ${c.unidad}", fontSize = if (c.unidad == "×") 22.sp else 16.sp,
                            fontWeight = FontWeight.SemiBold, color = Tinta.negro, modifier = Modifier.padding(bottom = 3.dp))
                    }
                    Text(tFE(c.texto), fontSize = 14.sp, color = Tinta.grisTexto,
                        textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, null, tint = Tinta.grisTexto, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp)); Text(tFE("1RM: estimación de tu fuerza máxima"), fontSize = 14.sp, color = Tinta.grisTexto)
        }
    }
}
