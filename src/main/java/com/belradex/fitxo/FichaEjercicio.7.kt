package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the FichaEjercicio file's top-level code: the card for the
// last session of an exercise and the helpers that the routine row uses.
// Members used here, declared in other parts:
//   @Composable private fun tFE(s: String): String
//   fun Modifier.tarjetaFE(...): Modifier (its one Int parameter has a default)
//   @Composable private fun FilaSerieFE(fe: SerieFE, s: String)
//   private fun setRutinaText(state: MutableState<String>, s: String)
private fun readRutinaText(state: MutableState<String>): String {
    return state.value
}

private fun readRutinaFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRutinaFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Stores s as the routine text first and only then clears the flag.
 */
private fun confirmRutinaChange(s: String, state: MutableState<String>, state1: MutableState<Boolean>) {
    setRutinaText(state, s)
    writeRutinaFlag(state1, false)
}

@Composable
private fun TarjetaUltimaFE(fe: UltimaFE) {
    Column(modifier = Modifier.tarjetaFE(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the title column all width the date chip leaves over, so the chip
            // keeps its natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(tFE("Última sesión"), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // A null sesion drops the subtitle; long names stop at two lines with an ellipsis.
                fe.sesion?.let {
                    Text(
                        it,
                        color = Tinta.grisTexto,
                        fontSize = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The date chip appears only when fecha is non-null; RoundedCornerShape(50) means 50
            // percent corners, so the chip has round ends.
            fe.fecha?.let { fecha ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFF2F2F2))
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    // A null content description marks the icon as decorative, since the date text
                    // follows it.
                    Icon(
                        Icons.Filled.CalendarToday,
                        null,
                        tint = Color(0xFF595959),
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(fecha, color = Color(0xFF595959), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Column {
            // Each series gets a divider above it, the first too, which separates it from the
            // header; empty series show nothing.
            fe.series.forEach { serie ->
                HorizontalDivider(color = Color(0x14000000))
                FilaSerieFE(serie, fe.unidad)
            }
        }
        fe.nota?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp) }
    }
}
