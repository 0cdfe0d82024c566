package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Cuerpo principal ─────────────────────────────────────────────────────────────────────────────

/** Cuerpo de la ficha: las secciones opcionales se pintan solo si sus datos vienen rellenos. */
@Composable
fun FichaEjercicioCuerpoFE(datos: FichaEjercicioDatos, navegador: Navegador, recargar: () -> Unit) {
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Any action that reports text through this callback sets the message and opens the dialog
    // below.
    val fe = rememberAccionesFE(navegador, recargar, { mensaje = it })
    val modEspacio = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)

    Column(
        modifier = modEspacio,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TarjetaFotoFE(datos, navegador)
        BotonAnadirFE(datos, fe)

        // Each field is copied to a local so the null check narrows its type for the call.
        val rutinas = datos.rutinas
        if (rutinas != null) FilaRutinaFE(rutinas, fe)

        val ultima = datos.ultima
        if (ultima != null) TarjetaUltimaFE(ultima)

        val notas = datos.notas
        if (notas != null) TarjetaNotasFE(notas, fe)

        val record = datos.record
        if (record != null) TarjetaRecordFE(record)
    }

    // Delegated state can't be smart-cast, so the message is read into a local before the null
    // check.
    val texto = mensaje
    if (texto != null) {
        // Both dismissing and "Cerrar" clear the message, which hides the dialog.
        AlertDialog(
            onDismissRequest = { mensaje = null },
            confirmButton = { TextButton(onClick = { mensaje = null }) { Text("Cerrar") } },
            text = { Text(texto) }
        )
    }
}
