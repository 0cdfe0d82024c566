package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Reasons offered in the reason chooser.
private val MOTIVOS: List<Motivo> = listOf(
    Motivo("resaca", "Resaca", "#10B981", SaludIcono.Cerca),
    Motivo("estres", "Estrés", "#F59E0B", SaludIcono.Estrella),
    Motivo("sueno", "Mal sueño", "#8B5CF6", SaludIcono.Moon),
    Motivo("moral", "Moral baja", "#FB6F92", SaludIcono.Chart),
    Motivo("viaje", "Viaje", "#06B6D4", SaludIcono.Flecha),
    Motivo("resfriado", "Resfriado", "#EF4444", SaludIcono.Circulo),
)

/**
 * Draws the reason chooser, the skip link and the tip. A null nivel counts as 99, so nothing is
 * drawn when the level is unknown.
 */
@Composable
private fun MotivoRegular(
    nivel: Int?,
    seleccionado: String,
    respuesta: String?,
    respondido: Boolean,
    datos: JsonObject?,
    onSeleccionar: (String) -> Unit,
) {
    // The chooser is only shown up to level 2.
    if ((nivel ?: 99) > 2) return
    Text(
        trS("¿Qué te pasa?"), color = TonoSalud.tinta, fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp)
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MOTIVOS.forEach { motivo ->
            val activo = seleccionado == motivo.id
            // weight(1f) splits the row equally among all six reasons, so each chip is narrow.
            // That is why the label is cut to one line with an ellipsis. The 44dp minimum height
            // keeps each chip tappable.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (activo) Tinta.turquesaClaro.copy(alpha = 0.25f)
                        else Color(0x1A808080)
                    )
                    .clickable { onSeleccionar(motivo.id) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .background(motivo.color, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no content description because the label below it names the
                    // reason.
                    Icon(iconoSalud(motivo.sf), contentDescription = null, tint = Color.Black, modifier = Modifier.size(16.dp))
                }
                Text(
                    trS(motivo.es), fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The skip link needs preguntar to be true in datos and no answer yet, given or recorded. A
    // null datos or a missing key counts as false. Tapping it passes an empty id, which matches no
    // entry in MOTIVOS.
    if ((datos?.b("preguntar") ?: false) && respuesta == null && !respondido) {
        Text(
            trS("Saltar"), color = TonoSalud.gris, fontSize = 14.sp,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 34.dp)
                .clickable { onSeleccionar("") }
                .padding(top = 8.dp)
        )
    }
    // The tip shows only until an answer exists. A missing consejo draws nothing.
    if (respuesta == null) {
        datos?.s("consejo")?.let {
            Text(it, color = TonoSalud.gris, fontSize = 13.5.sp)
        }
    }
}

@Composable
private fun Calculo(
    compacta: Boolean,
    mostrarBoton: Boolean,
    destacado: Boolean,
    texto: String,
    onClick: () -> Unit,
) {
    // The compact card uses 13dp of padding instead of 16dp.
    SaludTarjetaLimpia(padding = if (compacta) 13.dp else 16.dp) {
        calculoLambda0(onClick, destacado, mostrarBoton, texto, compacta, this)
    }
}

enum class SaludIcono { Cerca, Estrella, Moon, Chart, Flecha, Circulo, Rayo, Check, Optimo, Recarga }
