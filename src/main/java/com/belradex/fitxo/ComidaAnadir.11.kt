package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Color secundario para etiquetas y textos de ayuda
private val SEC = Color(0xFF8A8A8E)

@Composable
private fun Buscador(comida: JsonObject, onSelect: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    var texto by remember { mutableStateOf("") }
    var resultados by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var buscando by remember { mutableStateOf(false) }
    var creando by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The field reports results and the searching flag through these setters; this composable
        // does no searching itself.
        CampoBuscar(tx(ctx, "Alimento, marca o código de barras"), texto, { texto = it },
            { resultados = it }, { buscando = it })
        if (buscando) Text(tx(ctx, "Buscando…"), color = SEC, fontSize = 12.sp)

        val recientes = objs(comida, "alimentosRecientes")
        // Recent foods appear only while the trimmed query is under 2 characters, so " a" still
        // counts as empty; search results below are listed regardless.
        if (texto.trim().length < 2 && recientes.isNotEmpty()) {
            Text(tx(ctx, "REGISTRADOS RECIENTEMENTE"), color = SEC, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            for (r in recientes) FilaAlimento(r) { onSelect(r) }
        }
        for (r in resultados) FilaAlimento(r) { onSelect(r) }

        // The create link is offered only for a query of at least 2 trimmed characters and only
        // while no search is running, so it never shows over pending results.
        if (texto.trim().length >= 2 && !buscando) {
            val label = tx(ctx, if (resultados.isEmpty()) "No hay resultados: crear alimento nuevo" else "No está: crear alimento nuevo")
            Text(label, fontSize = 15.sp, textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { creando = !creando })
        }
        // Receives the untrimmed query text; the form closes before the new food is handed to
        // onSelect.
        if (creando) CrearAlimento(texto) { nuevo -> creando = false; onSelect(nuevo) }
    }
}

@Composable
private fun CampoNum(etiqueta: String, valor: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tx(etiqueta), color = SEC, fontSize = 12.sp)
        // The decimal keyboard only picks the keyboard layout; any text still reaches
        // onValueChange unfiltered.
        OutlinedTextField(value = valor, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White))
    }
}
