package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// MARK: - Pastilla de estado "Próximamente"

// Pastilla que indica que la ficha de la estación llega próximamente.
@Composable
private fun EsquiPortadaPastillaPronto(texto: String) {
    // RoundedCornerShape(50) means 50 percent of the height, which gives rounded capsule ends. The
    // clip comes before the background so the tint takes that shape.
    Text(
        text = texto,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(EsquiEstacionColor.acento.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = EsquiEstacionColor.acento,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// MARK: - Pie: botones "Solicitar" y "Avisos"

// Pie con el botón de solicitar una nueva estación (cristal) y el enlace de avisos.
@Composable
private fun EsquiPortadaPieEstaciones(
    onSolicitar: () -> Unit,
    onAvisos: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        BotonCristal(
            titulo = tEst("Solicitar una estación"),
            icono = Icons.Filled.AddCircle,
            onClick = onSolicitar
        )
        // The whole row is the tap target, spanning the full width with at least 44 dp of height,
        // not just the text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(onClick = onAvisos),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icons carry no content description, so accessibility services read only the
            // "Avisos" text.
            Icon(
                Icons.Filled.Feedback, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Tinta.grisTexto
            )
            Text(
                tEst("Avisos"), modifier = Modifier.padding(horizontal = 6.dp),
                color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Icon(
                Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Tinta.grisTexto
            )
        }
    }
}

// MARK: - Contenido: aviso "próximamente"

// Aviso de una estación aún sin ficha: nombre, etiqueta, texto explicativo y,
// si la hay, un botón a su web oficial.
@Composable
private fun EsquiPortadaAvisoPronto(
    estacion: EsquiPortadaDatos.EstacionLista,
    onWeb: (String) -> Unit,
    onVale: () -> Unit
) {
    // The two padding calls add up: 24 dp on each side and 32 dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Stations without their own emoji fall back to the mountain.
        Text(
            estacion.emoji ?: "🏔️",
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 48.sp
        )
        Text(
            estacion.nombre, color = Tinta.negro, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        // A station's own label replaces the default "Próximamente".
        EsquiPortadaPastillaPronto(estacion.etiqueta ?: tEst("Próximamente"))
        Text(
            EsquiPortadaLogica.textoPronto(estacion.nombre),
            color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center
        )
        // A null or empty web hides the button, so onWeb is never called with an empty string.
        estacion.web?.takeIf { it.isNotEmpty() }?.let { web ->
            BotonCristal(
                titulo = tEst("Web oficial"),
                icono = Icons.Filled.Public,
                onClick = { onWeb(web) }
            )
        }
        // The click handler sits before the padding, so the 12 dp top gap is also tappable. The
        // minimum height of 44 dp keeps the tap target usable even though the text is small.
        Text(
            tEst("Vale"),
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable(onClick = onVale).padding(top = 12.dp),
            color = Tinta.grisTexto, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
        )
    }
}
