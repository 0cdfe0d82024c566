package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val SEC = Color(0xFF8A8A8E)

// Selector de gramos con botones −/+ y barra deslizante abajo.
@Composable
fun SelectorGramos(gramos: Float, unidad: String, detalle: String? = null, cambiar: (Float) -> Unit) {
    val context = LocalContext.current
    // The slider rounds to the nearest multiple of 5, so 37.4 becomes 35. The buttons then step by
    // 10 from there, so 35 goes to 45.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // toInt truncates, so 12.9 shows as 12.
            Text("${gramos.toInt()}", fontSize = 44.sp, fontWeight = FontWeight.SemiBold)
            Text(" $unidad", fontSize = 20.sp, color = SEC)
            // This pushes detalle to the right edge.
            Spacer(Modifier.weight(1f))
            if (detalle != null) Text(detalle, fontSize = 15.sp, color = SEC)
        }
        // Grupo de botones −/+ juntos
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(10.dp))
                .background(ComidaTinta.gris(0.92)),
            verticalAlignment = Alignment.Top
        ) {
            // Subtracting is clamped at zero, so 5 becomes 0 and never goes negative.
            Box(Modifier.size(width = 52.dp, height = 34.dp)
                .clickable { cambiar(max(gramos - 10f, 0f)) }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Remove, "−")
            }
            // The vertical padding is applied before the background, so the 34 dp divider only
            // paints its middle 18 dp.
            Box(Modifier.width(1.dp).height(34.dp).padding(vertical = 8.dp)
                .background(ComidaTinta.gris(0.75)))
            // The plus button has no upper limit, so grams can pass 600. The slider below clamps
            // its value to 600 and its thumb then sits at the end while the number keeps growing.
            Box(Modifier.size(width = 52.dp, height = 34.dp)
                .clickable { cambiar(gramos + 10f) }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, "+")
            }
        }
        // Barra deslizante abajo; redondea a múltiplos de 5
        Slider(
            value = min(gramos, 600f),
            onValueChange = { v -> cambiar(((v / 5f).roundToInt() * 5).toFloat()) },
            valueRange = 0f..600f,
            colors = SliderDefaults.colors(
                thumbColor = ComidaTinta.medio,
                activeTrackColor = ComidaTinta.medio,
                inactiveTrackColor = ComidaTinta.gris(0.88)
            )
        )
    }
}
