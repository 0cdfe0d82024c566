/*
 * Shows a confirmation dialog where the user names a plan before it is saved as a routine or a
 * route. The text field starts with the proposed name from the request, and Save sends the typed
 * text through nombreFinalPA. That function trims the text, cuts it to 80 characters, and trims
 * again, since the cut can leave trailing spaces; input that is blank falls back to the proposed
 * name.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Nombre final: lo escrito recortado a 80 caracteres; si queda vacío, el nombre propuesto. */
fun nombreFinalPA(escrito: String, p: PeticionNombrePA): String =
    escrito.trim().take(80).trim().ifEmpty { p.nombre }

/**
 * Diálogo para dar nombre a un plan y guardarlo como rutina o como ruta.
 * Los textos se localizan con tPA.
 */
@Composable
fun DialogoNombreGuardarPA(p: PeticionNombrePA, cancelar: () -> Unit, guardar: (String) -> Unit) {
    // Keyed on p, so a new request resets the field to its proposed name instead of keeping the
    // previous text.
    var nombre by remember(p) { mutableStateOf(p.nombre) }
    // Any tipo other than exactly "rutina" gets the route wording.
    val esRutina = p.tipo == "rutina"
    // Tapping outside the dialog and "Not now" both call cancelar; only Save calls guardar.
    AlertDialog(
        onDismissRequest = cancelar,
        confirmButton = { TextButton(onClick = { guardar(nombreFinalPA(nombre, p)) }) { Text(tPA("Guardar", "Save")) } },
        dismissButton = { TextButton(onClick = cancelar) { Text(tPA("Aún no", "Not now")) } },
        title = { Text(if (esRutina) tPA("Crear rutina", "Create routine") else tPA("Crear ruta", "Create route"), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    if (esRutina) tPA("Ponle un nombre. La tendrás en tus rutinas.", "Give it a name. You'll find it in your routines.")
                    else tPA("Ponle un nombre. La tendrás en tus rutas, en «Cargar ruta».", "Give it a name. You'll find it in your routes, under “Load route”."),
                )
                Spacer(Modifier.height(12.dp))
                // Typing is not limited here; the 80-character cap is applied only when saving.
                OutlinedTextField(
                    value = nombre, onValueChange = { nombre = it }, singleLine = true,
                    label = { Text(tPA("Nombre", "Name")) }, modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        containerColor = Tinta.tarjeta,
    )
}
