package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one routine row with its value picker and its add button.
@Composable
private fun FilaRutinaFE(fe: RutinasFE, acciones: AccionesFE) {
    // Keyed on fe, so a new row resets the choice to fe.elegida instead of keeping the last one.
    // The choice stays local until Añadir sends it.
    var sel by remember(fe) { mutableStateOf(fe.elegida) }
    var abierto by remember { mutableStateOf(false) }
    Row(modifier = Modifier.tarjetaFE(12), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp).background(Color(0xFFF2F2F2), CircleShape),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.FitnessCenter, null, Modifier.size(22.dp), tint = Color(0xFF666666))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(tFE("Rutina"), color = Tinta.grisTexto, fontSize = 14.sp)
            Box(contentAlignment = Alignment.TopStart) {
                Row(modifier = Modifier.clickable { abierto = true },
                    verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the first option when sel is not among the options. opciones
                    // must not be empty, because first() throws on an empty list.
                    val et = fe.opciones.firstOrNull { it.first == sel }?.second
                        ?: fe.opciones.first().second
                    // Without fill = false, a short label would stretch across the row. A long
                    // label shrinks and is cut with an ellipsis, so the arrow stays visible.
                    Text(et, modifier = Modifier.weight(1f, fill = false), color = Tinta.negro,
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(22.dp),
                        tint = Tinta.grisTexto)
                }
                // Placed in the same Box as the label so the menu opens anchored to it.
                DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                    fe.opciones.forEach { (v, e) ->
                        DropdownMenuItem(text = { Text(e) }, onClick = { sel = v; abierto = false })
                    }
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // clip comes before background so the fill takes the rounded shape. clickable comes before
        // padding so taps on the padding count too.
        Text(tFE("Añadir"),
            modifier = Modifier
                .clip(RoundedCornerShape(15.dp))
                .background(Tinta.tarjeta)
                .border(1.5.dp, Cristal2027.turquesa, RoundedCornerShape(15.dp))
                .clickable {
                    // Sends only the current choice, as a single entry keyed by fe.campo.
                    acciones.lanzar(fe.accion, mapOf(fe.campo to sel), fe.ok)
                }
                .padding(horizontal = 24.dp, vertical = 12.dp),
            color = Cristal2027.turquesaHondo, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
