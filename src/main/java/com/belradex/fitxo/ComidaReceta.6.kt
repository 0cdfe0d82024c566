package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

/**
 * All search state is owned by the caller and passed in as MutableState.
 */
@Composable
private fun ColumnScope.ContenidoBuscador(
    context: Context,
    scope: CoroutineScope,
    onSelected: (JsonObject) -> Unit,
    searchText: MutableState<String>,
    job: MutableState<Job?>,
    results: MutableState<List<JsonObject>>,
    searching: MutableState<Boolean>,
    mostrarCrear: MutableState<Boolean>,
) {
    RotuloComida(tx(context, "＋ AÑADIR INGREDIENTE"))
    OutlinedTextField(
        value = searchText.value,
        onValueChange = { buscar(scope, searchText, job, results, searching, it) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(tx(context, "Busca: café, leche, arroz…"), color = ComidaTinta.gris(0.60)) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = if (searchText.value.isNotEmpty()) { { Icon(Icons.Filled.Close, tx(context, "Borrar"), modifier = Modifier.clickable {
            // Clearing goes through buscar with "" instead of setting searchText directly, so job,
            // results and searching follow the same path as typing.
            buscar(scope, searchText, job, results, searching, "")
        }, tint = ComidaTinta.gris(0.6)) } } else null,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ComidaTinta.medio, unfocusedBorderColor = Color.Transparent,
            focusedContainerColor = ComidaTinta.gris(0.96), unfocusedContainerColor = ComidaTinta.gris(0.96)
        )
    )
    if (searching.value) Text(tx(context, "Buscando…"), fontSize = 12.sp, color = COMIDA_SEC)
    results.value.forEach { item ->
        FilaAlimento(item) { elegido(onSelected, job, searchText, results, searching, mostrarCrear, item) }
    }
    // The create-food link shows only when the trimmed query has at least 2 characters and no
    // search is running. It still shows when results exist, so a food missing from the list can be
    // created. Each tap toggles the form.
    if (searchText.value.trim().length >= 2 && !searching.value) {
        Text(
            tx(context, if (results.value.isEmpty()) "No hay resultados: crear alimento nuevo" else "No está: crear alimento nuevo"),
            fontSize = 15.sp,
            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
            modifier = Modifier.clickable { mostrarCrear.value = !mostrarCrear.value }
        )
    }
    if (mostrarCrear.value) {
        // The form starts from the current query. A newly created food goes through elegido, just
        // like a picked result.
        CrearAlimento(searchText.value) { a -> elegido(onSelected, job, searchText, results, searching, mostrarCrear, a) }
    }
}

// === ESCRIBIRLO ===

@Composable
private fun EscribirReceta(cargando: Boolean, onBuscar: (String) -> Unit) {
    val context = LocalContext.current
    var escrito by remember { mutableStateOf("") }
    CajaBlancaComida {
        RotuloComida(tx(context, "✏️ O ESCRÍBELO"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            CampoRedondeadoReceta(escrito, { escrito = it }, tx(context, "café con leche y una cucharadita de azúcar"), Modifier.weight(1f), maxLines = 4)
            // Enabled only when the trimmed text has at least 3 characters and nothing is loading.
            // For example, "  té " trims to "té", which is 2 characters, so the button stays
            // disabled. The trimmed text is sent first and the field is cleared after.
            BotonCapsulaReceta(tx(context, "Añadir"), ComidaTinta.medio, Color.White,
                enabled = escrito.trim().length >= 3 && !cargando,
                onClick = { onBuscar(escrito.trim()); escrito = "" })
        }
    }
}
