package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RedondoPA(
    icono: ImageVector, etiqueta: String, activoPilla: Boolean, modifier: Modifier,
    activado: Boolean = true, atenuado: Boolean = false, onClick: () -> Unit
) {
    // The click covers the whole column, so tapping the label also triggers onClick.
    Column(
        modifier = modifier.clickable(enabled = activado, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        val bordeCirculo = Color.White.copy(alpha = if (activoPilla) 0.35f else 0.7f)
        val fondoCirculo = if (activoPilla) verdeMedioPA else Color(0xFFEDEBF7).copy(alpha = 0.95f)
        // Shadow comes before clip so it is drawn outside the clipped circle, and border comes
        // after background so the ring sits on top of the fill. RoundedCornerShape(50) is 50
        // percent, which turns the 52dp square into a circle.
        Box(
            Modifier
                .size(52.dp)
                .shadow(4.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(fondoCirculo)
                .border(1.dp, bordeCirculo, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center
        ) {
            // The icon drops to 0.45 alpha when disabled or when atenuado is set, but atenuado
            // alone still leaves the button clickable.
            Icon(
                icono, contentDescription = null, modifier = Modifier.size(22.dp),
                tint = (if (activoPilla) Color.White else Tinta.negro)
                    .copy(alpha = if (activado && !atenuado) 1f else 0.45f)
            )
        }
        // Long labels stop at two lines and end with an ellipsis.
        Text(
            etiqueta, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            color = if (activoPilla) verdeMedioPA else Tinta.grisTexto,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            lineHeight = 14.sp
        )
    }
}

// Devuelve el texto alternativo cuando el indicador esta activo.
fun t(alternativo: Boolean, texto: String, textoAlternativo: String): String =
    if (alternativo) textoAlternativo else texto
