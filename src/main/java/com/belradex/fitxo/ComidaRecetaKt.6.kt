package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val ACENTO_RECETA = Color(0xFF3FCFB4)

// Recipe selector row: shows the chosen recipe's name and opens a dropdown of all recipes.
@Composable
private fun TramoReceta(
    recetas: List<JsonObject>,
    clave: String?,
    onCambia: (String?) -> Unit,
) {
    val contexto = LocalContext.current
    // Every item closes the menu before reporting its choice.
    var abierto by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tx(contexto, "Para"), color = COMIDA_SEC, fontSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        // The Box anchors the DropdownMenu to the selector row, so the menu opens at the row.
        Box {
            Row(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.80), RoundedCornerShape(10.dp))
                    .clickable { abierto = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to a dash when no recipe's "clave" equals clave, or when the match
                // has no "nombre".
                val etiqueta = recetas.find { it.s("clave") == clave }?.s("nombre") ?: "—"
                Text(etiqueta, color = ACENTO_RECETA, fontSize = 15.sp)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.UnfoldMore, null, Modifier.size(14.dp),
                    tint = ACENTO_RECETA)
            }
            // Dismissing only closes the menu and never calls onCambia.
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false },
                containerColor = Color.White) {
                // This entry reports null instead of a key, so callers must treat null as a valid
                // choice.
                DropdownMenuItem(text = { Text(tx(contexto, "— (la de la hora)")) },
                    onClick = { abierto = false; onCambia(null) })
                for (r in recetas) {
                    // A recipe without "nombre" shows as blank, and one without "clave" reports
                    // null, the same as the first entry.
                    DropdownMenuItem(text = { Text(r.s("nombre") ?: "") },
                        onClick = {
                            abierto = false
                            onCambia(r.s("clave"))
                        })
                }
            }
        }
    }
}
