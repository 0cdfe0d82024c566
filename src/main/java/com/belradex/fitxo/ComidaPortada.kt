package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SEC = Color(0xFF8A8A8E)

// Selector de vista con efecto cristal (Comida / Suplementos)

@Composable
fun VistaCristalComida(vista: String, modifier: Modifier = Modifier, elegir: (String) -> Unit) {
    val context: Context = LocalContext.current

    // Keys are compared with vista and passed to elegir. A vista that matches neither key
    // highlights no tab.
    val tabs = listOf("comida" to "Comida", "suplementos" to "Suplementos")
    // The fixed 47dp height minus 4dp padding top and bottom leaves 39dp for each tab.
    Row(
        modifier = modifier.height(47.dp).cristal().padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { (key, label) ->
            val selected = vista == key
            // Each tab gets an equal share through weight(1f). clip comes before background and
            // clickable so the tint and touch ripple stay inside the 50 percent pill.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .then(if (selected) Modifier.background(ComidaTinta.claro.copy(alpha = 0.28f)).border(0.8.dp, Color.White.copy(alpha = 0.8f), RoundedCornerShape(50)) else Modifier)
                    .clickable { elegir(key) }.padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {

                // One line with ellipsis keeps a longer translated label from wrapping.
                Text(tx(label), color = Tinta.negro, fontSize = 16.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
