package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selecciona el nivel pulsado
private fun esquiRutaPantallaNivelClick(nivel: EsquiRutaLogica.Nivel, state: MutableState<EsquiRutaLogica.Nivel>) {
    esquiRutaPantallaSetNivel(state, nivel)
}

@Composable
private fun EsquiRutaAviso(s: String, vector: ImageVector) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF0F0F0))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative, so screen readers announce only the
        // text.
        Icon(vector, null, modifier = Modifier.size(20.dp), tint = Tinta.grisTexto)
        // Weight gives the text all width left after the icon, so long messages wrap rather than
        // push the icon out.
        Text(s, modifier = Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp)
    }
}
