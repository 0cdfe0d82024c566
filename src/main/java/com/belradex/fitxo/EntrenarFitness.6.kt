package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

// ═════════════════════════════════════════════════════════════════════
// FILTROS (grupos de pastillas)
// ═════════════════════════════════════════════════════════════════════

@Composable
private fun GrupoFiltro(titulo: String, opciones: List<Pair<String, String>>,
    seleccionada: String, alCambiar: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(titulo, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Pills wrap onto new rows when they exceed the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Selection compares the value, not the label. If seleccionada matches no value, no
            // pill is highlighted, and tapping the selected pill still calls alCambiar.
            opciones.forEach { (valor, etiqueta) ->
                val sel = valor == seleccionada
                // Clip comes before background so the fill is rounded, and clickable before
                // padding so the padding is tappable too. The 1.dp border stays when selected,
                // only turned transparent, so a pill keeps the same size in both states.
                Text(etiqueta,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) Tinta.botonNegro else Color.Transparent)
                        .border(1.dp, if (sel) Color.Transparent else Color(0x26000000),
                            RoundedCornerShape(50))
                        .clickable { alCambiar(valor) }
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    fontSize = 16.sp,
                    color = if (sel) Color.White else Tinta.negro,
                    fontWeight = FontWeight.Medium)
            }
        }
    }
}
