package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Notes card of the exercise sheet: a title row with an edit icon, an editable note
// field with a placeholder, and a save button that sends the note through the action
// callback.
@Composable
private fun TarjetaNotasFE(notas: NotasFE, acciones: AccionesFE) {
    // Keyed on the stored value, so the draft survives recompositions but resets whenever
    // notas.valor changes, discarding any unsaved edits.
    var borrador by remember(notas.valor) { mutableStateOf(notas.valor) }
    Column(tarjetaFE(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Edit, null, Modifier.size(22.dp), tint = Color(0xFF666666))
            Spacer(Modifier.width(10.dp))
            Text(tFE("Notas"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro)
        }
        // End alignment pushes the save button to the right edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF7F7F7))
                .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End
        ) {
            // The placeholder is drawn before the field so the field sits on top and still takes
            // touches. Both align to the top start so the hint lines up with the first text line.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (borrador.isEmpty()) {
                    Text(tFE("Añade una nota para tu próximo entreno…"), fontSize = 16.sp, color = Tinta.gris)
                }
                // The field keeps a height of two lines and grows up to six.
                BasicTextField(
                    value = borrador,
                    onValueChange = { borrador = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp),
                    maxLines = 6,
                    minLines = 2
                )
            }
            // Each tap sends the whole draft under notas.campo, even when it is empty or
            // unchanged, and nothing stops repeated taps from sending it again.
            Text(
                tFE("Guardar"),
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Cristal2027.mentaClara)
                    .clickable { acciones.lanzar(notas.accion, mapOf(notas.campo to borrador), notas.ok) }
                    .padding(horizontal = 22.dp, vertical = 10.dp),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Cristal2027.turquesaHondo
            )
        }
    }
}
