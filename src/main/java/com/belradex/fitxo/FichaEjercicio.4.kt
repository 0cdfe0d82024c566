package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Detail row: an icon beside a label and its value; the value can be shown in semibold.
@Composable
private fun FilaDatoFE(icono: ImageVector, etiqueta: String, valor: String, destacado: Boolean) {
	Row(verticalAlignment = Alignment.CenterVertically) {
		// The fixed 40dp box keeps the text column at the same offset in every row, so labels line
		// up whatever the icon's own size.
		Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
			// A null contentDescription makes accessibility services skip the icon, leaving the
			// label text to be read.
			Icon(icono, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color(0xFF8C8C8C))
		}
		Spacer(Modifier.width(14.dp))
		Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			Text(etiqueta, color = Tinta.grisTexto, fontSize = 14.sp)
			// destacado changes only the weight, never size or colour.
			Text(valor, color = Tinta.negro, fontSize = 17.sp, fontWeight = if (destacado) FontWeight.SemiBold else FontWeight.Normal)
		}
	}
}
