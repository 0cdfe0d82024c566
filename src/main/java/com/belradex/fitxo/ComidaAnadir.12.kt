package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Builds the form that lets the user create a new food: its name, brand, nutritional
// values and whether it counts as liquid.
@Composable
fun CrearAlimento(nombreInicial: String, creado: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps only the first nombreInicial, so a later change to that parameter does not
    // reset a name the user is editing.
    val nombre = remember { mutableStateOf(nombreInicial) }
    val marca = remember { mutableStateOf("") }
    // Six text fields start empty rather than "0". Index i pairs each value with etiquetas[i], so
    // this order must match the labels: kcal, protein, carbs, fat, fibre, serving.
    val macros = remember { mutableStateListOf("", "", "", "", "", "") } // kcal, p, c, f, fib, racion
    val liquido = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val creando = remember { mutableStateOf(false) }
    // The label order must stay in step with macros, since both are read by the same index.
    val etiquetas = listOf("kcal", "Proteína (g)", "Hidratos (g)", "Grasa (g)", "Fibra (g)", "Ración habitual (g)")

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, ComidaTinta.gris(0.85), RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tx(ctx, "Alimento nuevo (valores por 100 g, de la etiqueta)"),
            fontSize = 15.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(nombre.value, { nombre.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(tx(ctx, "Nombre")) }, singleLine = true)
        OutlinedTextField(marca.value, { marca.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(tx(ctx, "Marca (opcional)")) }, singleLine = true)
        // Rejilla de 2 columnas con los 6 valores nutricionales.
        etiquetas.indices.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // chunked(2) over six indices gives rows [0,1], [2,3], [4,5]. An odd count would
                // leave the last field alone, taking the whole row.
                fila.forEach { i ->
                    CampoNum(etiquetas[i], macros[i], Modifier.weight(1f)) { macros[i] = it }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tx(ctx, "Es líquido (cuenta para el objetivo de líquido)"), fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            Checkbox(checked = liquido.value, onCheckedChange = { liquido.value = it },
                colors = CheckboxDefaults.colors(checkedColor = ComidaTinta.medio))
        }
        // The error line appears only while error holds a message.
        error.value?.let { Text(it, fontSize = 12.sp, color = Color.Red) }
        BotonNegro(
            tx(ctx, if (creando.value) "Creando…" else "Crear alimento"),
            creando.value
        ) {
            onCrear(scope, creado, creando, macros, nombre, marca, liquido, error)
        }
    }
}
