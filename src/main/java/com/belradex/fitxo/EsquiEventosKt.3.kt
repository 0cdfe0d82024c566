package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Texto del botón de salida del formulario: "Cancelar" al crear, "Cerrar" al editar.
@Composable
private fun RowScope.BotonCancelarCerrar(t: (String) -> String, editando: MutableState<String?>) {
    // A null editando means a new entry is being created.
    Text(t(if (editando.value == null) "Cancelar" else "Cerrar"), color = Tinta.turquesa, fontSize = 17.sp)
}

@Composable
private fun CampoLugarYMapa(
    t: (String) -> String,
    lugar: MutableState<String>,
    coords: MutableState<List<Double>?>,
    mostrarMapa: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = lugar.value, onValueChange = { lugar.value = it },
        label = { Text(t("Pista, zona o sitio de la estación")) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
    )
    // The label only reflects whether coords holds a point. Tapping only opens the map, so an
    // already marked point stays until the map changes it. A null value is allowed, since the
    // point is optional.
    Text(
        t(if (coords.value == null) "Marcar en el mapa (opcional)" else "Punto marcado · cambiar"),
        color = Tinta.turquesa, fontSize = 16.sp,
        modifier = Modifier.clickable { mostrarMapa.value = true }.padding(vertical = 6.dp),
    )
}

// Sección con título y tarjeta.
@Composable
private fun Seccion(t: String, c: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Here t is the section title, not the translator. uppercase() ignores the device locale.
        Text(t.uppercase(), color = Tinta.grisTexto, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp))
        // Clipping comes before background so the fill follows the rounded corners. Padding comes
        // last, so content is inset inside the card.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(Tinta.tarjeta).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { c() }
    }
}

// Etiqueta con el valor a la derecha.
@Composable
private fun FilaElegir(etiqueta: String, valor: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the label take the leftover width, pushing the value chip to the right
        // edge.
        Text(etiqueta, color = Tinta.negro, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(valor, color = Tinta.negro, fontSize = 16.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(Tinta.negro.copy(alpha = 0.06f)).padding(horizontal = 10.dp, vertical = 6.dp))
    }
}
