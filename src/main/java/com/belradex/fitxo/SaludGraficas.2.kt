package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Health chart card: title row with optional subtitle, the sparkline and the axis labels below it.
@Composable
private fun SaludTarjetaGrafica(
    titulo: String,
    subtitulo: String?,
    data: List<Double>,
    lineColor: Color,
    left: String,
    right: String,
    colores: List<Color>
) {
    SaludTarjetaLimpia {
        // Bottom alignment lines the smaller subtitle up with the bottom of the title.
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            // The weight gives the title all leftover width, pushing the subtitle to the right
            // edge.
            Text(
                text = titulo,
                color = TonoSalud.tinta,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // A null or empty subtitle adds nothing, so the title spans the whole row.
            if (!subtitulo.isNullOrEmpty()) {
                Text(
                    text = subtitulo.uppercase(),
                    color = TonoSalud.gris,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp
                )
            }
        }

        // With more than 20 values the chart switches to its dense mode
        val mostrarPuntos = data.size <= 20
        // Arguments are positional: the same 20-value threshold feeds two flags with opposite
        // values, so exactly one is on. 20 values still draw dots; 21 switch to the other mode.
        SaludChispa(
            data,
            lineColor,
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .padding(start = 0.dp, end = 0.dp, top = 2.dp, bottom = 0.dp),
            2.0f,
            mostrarPuntos,
            6.0f,
            0.26f,
            !mostrarPuntos,
            colores
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = left, color = TonoSalud.gris, fontSize = 11.sp)
            // The spacer takes the free width, so the two labels sit at opposite ends under the
            // chart.
            Spacer(modifier = Modifier.weight(1f))
            Text(text = right, color = TonoSalud.gris, fontSize = 11.sp)
        }
    }
}
