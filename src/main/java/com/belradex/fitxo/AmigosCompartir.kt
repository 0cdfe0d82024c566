package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PulsadoresOcultarRutaPA(o: OcultarRutaPA, cambiar: (OcultarRutaPA) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each tap passes the changed value to cambiar. What is shown comes only from o.
        PulsadorPA(tPA("Ocultar inicio", "Hide start"), o.salida) { cambiar(o.cambiandoSalida()) }
        PulsadorPA(tPA("Ocultar fin", "Hide finish"), o.llegada) { cambiar(o.cambiandoLlegada()) }
    }
}

@Composable
private fun PulsadorPA(texto: String, marcado: Boolean, accion: () -> Unit) {
    // 50 is a percent of the shorter side, so the ends stay fully round at any height.
    val forma = RoundedCornerShape(50)
    // Shadow comes before clip so it draws outside the pill. Clip comes before background and
    // clickable so the fill and ripple stay inside it. Padding after clickable keeps the whole
    // pill tappable.
    Row(
        modifier = Modifier
            .shadow(3.dp, forma).clip(forma)
            .background(
                if (marcado) verdeMedioPA.copy(alpha = 0.92f) else Color.White.copy(alpha = 0.85f),
            )
            .border(0.8.dp, Color.White.copy(alpha = if (marcado) 0.25f else 0.6f), forma)
            .clickable(onClick = accion)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // No description because the text beside it already names the control. The crossed eye
        // shows when that end is hidden.
        Icon(
            if (marcado) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (marcado) Color.White else Tinta.negro,
        )
        Text(
            texto,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (marcado) Color.White else Tinta.negro,
        )
    }
}

/** El botón de compartir. */
@Composable
fun BotonCompartirMuroPA(tocar: () -> Unit) {
    // Clip and border use the same 12.dp shape so the outline follows the clipped corners.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Tinta.tarjeta)
            .border(1.5.dp, Tinta.turquesaClaro, RoundedCornerShape(12.dp))
            .clickable(onClick = tocar),
        contentAlignment = Alignment.Center,
    ) {
        // The button has no text, so the icon carries its accessibility label.
        Icon(
            Icons.Filled.Share, contentDescription = tPA("Compartir", "Share"),
            modifier = Modifier.size(19.dp), tint = Tinta.turquesaClaro,
        )
    }
}
