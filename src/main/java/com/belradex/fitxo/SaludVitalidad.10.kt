package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Content of one index sheet card: icon, title, value, description and an
// optional block of detail rows.
@Composable
private fun ColumnScope.hojaIndiceContenido(datos: JsonObject, destacado: Boolean, valor: Int?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The highlighted state changes both the circle color and the icon tint.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(if (destacado) TonoVitalidad.rosaCirculo else TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = iconoSalud(s(datos, "sf")),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (destacado) TonoVitalidad.corazon else TonoVitalidad.hondo
            )
        }
        // Weight 1f gives the title only the width left after the icon and value, so a long title
        // is cut to one line with an ellipsis and the value stays visible.
        Text(
            text = s(datos, "titulo") ?: "",
            modifier = Modifier.weight(1f),
            color = TonoSalud.tinta,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A missing value shows the translated placeholder at 15sp instead of 24sp, still colored
        // through TonoVitalidad.nota.
        Text(
            text = valor?.toString() ?: trS("Sin datos"),
            color = TonoVitalidad.nota(valor),
            fontSize = if (valor == null) 15.sp else 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    Text(
        text = s(datos, "texto") ?: "",
        color = TonoSalud.tinta,
        fontSize = 16.sp,
        lineHeight = 22.sp
    )

    val filas = objs(datos, "filas")
    // With no rows the whole block is skipped, so an empty rounded box never appears.
    if (filas.isNotEmpty()) {
        // The modifier order matters: the first padding leaves a 2dp gap outside the rounded
        // background, and the second gives 12dp inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .background(TonoSalud.pastilla, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The header appears only when the key is present and not empty.
            s(datos, "filasTitulo")?.takeIf { it.isNotEmpty() }?.let { tituloFilas ->
                Text(
                    text = tituloFilas.uppercase(),
                    color = TonoVitalidad.pizarra,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp
                )
            }
            filas.forEachIndexed { indice, fila ->
                if (indice > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.6.dp)
                            .background(Color(0x12000000))
                    )
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The label takes the spare width, so the value sits at the right edge, 8dp
                    // away.
                    Text(
                        text = s(fila, "que") ?: "",
                        modifier = Modifier.weight(1f),
                        color = TonoVitalidad.pizarra,
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = s(fila, "valor") ?: "",
                        color = TonoSalud.tinta,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}
