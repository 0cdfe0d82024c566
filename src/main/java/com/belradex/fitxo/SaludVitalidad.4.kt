package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import kotlinx.serialization.json.JsonObject

@Composable
private fun TarjetaEje(
    item: JsonObject, modifier: Modifier,
    onClick: (String) -> Unit,
) {
    // A missing score leaves the card unhighlighted and shows "—" instead of a number.
    val score = item.d("score")?.toInt()
    // A score below 50 highlights the card in pink
    val roja = score != null && score < 50
    val forma = RoundedCornerShape(16.dp)
    // Shadow comes before clip so it is not cut off; clip precedes background and clickable so the
    // fill and the touch ripple follow the rounded corners. Padding is applied last, so the whole
    // card, padding included, responds to taps.
    Row(
        modifier = modifier
            .shadow(2.dp, forma, ambientColor = Color(0x10000000), spotColor = Color(0x10000000))
            .clip(forma)
            .background(if (roja) TonoVitalidad.rosa else Color.White)
            .border(0.6.dp, if (roja) TonoVitalidad.rosaBorde else TonoSalud.borde, forma)
            .clickable { item.s("ruta")?.let(onClick) }
            .padding(start = 10.dp, top = 11.dp, end = 8.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(44.dp)
                .background(if (roja) TonoVitalidad.rosaCirculo else TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description, so screen readers skip it and the name text
            // carries the meaning.
            Icon(
                iconoSalud(item.s("sf")),
                null,
                Modifier.size(22.dp),
                tint = if (roja) TonoVitalidad.corazon else TonoVitalidad.hondo
            )
        }
        Column(horizontalAlignment = Alignment.Start) {
            TextoAjustado(
                item.s("nombre") ?: "",
                13.5f,
                0.85f,
                color = TonoSalud.tinta,
                weight = FontWeight.SemiBold
            )
            Text(
                score?.toString() ?: "—",
                color = TonoVitalidad.nota(score),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            TextoAjustado(
                item.s("dato") ?: item.s("resumen") ?: "",
                14f,
                0.75f,
                color = TonoVitalidad.pizarra
            )
        }
    }
}
