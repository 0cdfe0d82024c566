package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
private fun TarjetaResumen(
    titulo: String,
    texto: String,
    abrirAyuda: (() -> Unit)?
) {
    SaludTarjetaLimpia {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    titulo,
                    Modifier.weight(1f),
                    color = TonoSalud.tinta,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.2).sp
                )
                // The info button is only shown when there is something to open
                abrirAyuda?.let {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .clickable(onClick = it),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Outlined.Info,
                            null,
                            Modifier.size(24.dp),
                            tint = TonoVitalidad.hondo
                        )
                    }
                }
            }
            // Skipping empty text avoids an extra 5.dp gap under the title from spacedBy.
            if (texto.isNotEmpty()) {
                Text(
                    texto,
                    color = TonoVitalidad.pizarra,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun RejillaEjes(
    ejes: List<JsonObject>,
    abrirDetalle: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two axis cards per row; an odd last card is paired with an empty spacer
        for (indice in ejes.indices step 2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top
            ) {
                TarjetaEje(ejes[indice], Modifier.weight(1f), abrirDetalle)
                // getOrNull yields null past the end, so the Spacer takes the same weight and a
                // lone last card keeps half the row width instead of stretching.
                ejes.getOrNull(indice + 1)?.let { eje ->
                    TarjetaEje(eje, Modifier.weight(1f), abrirDetalle)
                } ?: Spacer(Modifier.weight(1f))
            }
        }
    }
}
