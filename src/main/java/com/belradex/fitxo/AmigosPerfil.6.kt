package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When activo is false, taps are ignored and the icon and text turn grey.
 */
@Composable
fun CapsulaPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
    // The shadow is applied before the clip so it stays outside the clipped pill, and the padding
    // comes after clickable so the whole pill, padding included, takes taps and shows the ripple
    // inside the rounded shape. RoundedCornerShape(50) is 50 percent, so both ends are fully
    // round.
    Row(
        Modifier
            .padding(top = 4.dp)
            .height(44.dp)
            .shadow(
                4.dp,
                RoundedCornerShape(50),
                ambientColor = Color(0x0F000000),
                spotColor = Color(0x0F000000)
            )
            .clip(RoundedCornerShape(50))
            .background(Tinta.tarjeta)
            .clickable(enabled = activo, onClick = accion)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(icono, null, Modifier.size(20.dp), tint = if (activo) Color(0xFF21994F) else Tinta.gris)
        Spacer(Modifier.width(8.dp))
        Text(
            text = texto,
            color = if (activo) Color(0xFF21994F) else Tinta.gris,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun BotonCompactoPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
    // Taps always reach accion here. activo only adds the faint green background.
    Row(
        Modifier
            .height(34.dp)
            .cristal()
            .border(0.8.dp, Color(0x1A000000), RoundedCornerShape(50))
            .background(if (activo) Tinta.verdeSelector.copy(alpha = .16f) else Color.Transparent)
            .clickable(onClick = accion)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(icono, null, Modifier.size(15.dp), tint = verdeMedioPA)
        Spacer(Modifier.width(5.dp))
        Text(
            text = texto,
            color = Tinta.negro,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Full-width row button. The text may wrap to two lines before it is cut off.
 */
@Composable
private fun BotonRecordsPA(texto: String, modifier: Modifier, accion: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Tinta.tarjeta)
            .clickable(onClick = accion)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weight takes the leftover width, which pushes the arrow to the trailing edge.
        Text(
            text = texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tinta.gris)
    }
}
