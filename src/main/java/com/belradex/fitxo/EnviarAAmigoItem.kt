/*
 * Draws one tappable friend row for a lazy list, taking the row's data by index from the stored
 * list and handing the whole object to the send callback on tap.
 */
package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

class EnviarAAmigoItem(
    private val items: List<JsonObject>,
    private val enviar: (JsonObject) -> Unit,
) {

    // una fila de amigo: foto + nombre + botón de enviar
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val o = items[index]
        // clickable comes before padding, so the vertical padding is also part of the tap area.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { enviar(o) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FotoRedPA(o.s("foto"), Modifier.size(40.dp).clip(CircleShape))
            // weight(1f) gives the name all leftover width, pushing the icon to the right; a
            // missing name shows as empty text.
            Text(o.s("nombre") ?: "", modifier = Modifier.weight(1f), fontSize = 16.sp)
            // The icon has no click of its own; the row's click sends.
            Icon(Icons.AutoMirrored.Filled.Send, null, tint = Tinta.turquesa)
        }
    }
}
