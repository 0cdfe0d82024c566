package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Botón para añadir el ejercicio a la sesión; si no hay acción de añadir,
// muestra el aviso de que ya está en la sesión (si lo hay).
@Composable
private fun BotonAnadirFE(datos: FichaEjercicioDatos, fe: AccionesFE) {
    // The let block returns Unit, never null, so the yaEnSesion branch after ?: runs only when
    // anadir is null. If both are null, nothing is drawn. A click launches anadir with an empty
    // map and null as its other arguments.
    datos.anadir?.let { anadir ->
        Row(
            Modifier.fillMaxWidth().height(58.dp)
                .shadow(8.dp, RoundedCornerShape(22.dp), spotColor = Cristal2027.turquesa)
                .clip(RoundedCornerShape(22.dp))
                .background(degradadoFE)
                .clickable { fe.lanzar(anadir, emptyMap(), null) },
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the label next to it carries the
            // meaning.
            Icon(Icons.Filled.Add, null, Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.width(12.dp))
            // The default label is used only when anadirTexto is null. Either label goes through
            // tFE.
            Text(tFE(datos.anadirTexto ?: "Añadir a la sesión"), color = Color.White,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } ?: datos.yaEnSesion?.let { texto ->
        // Indicador sutil (no botón): el ejercicio ya está en la sesión.
        Row(
            Modifier.fillMaxWidth().height(54.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Cristal2027.mentaClara),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp),
                tint = Cristal2027.turquesaHondo)
            Spacer(Modifier.width(8.dp))
            // Unlike the add label, this text is shown as given, without passing through tFE.
            Text(texto, color = Cristal2027.turquesaHondo,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
