package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Posts the body to the server; returns the server's error message, or null on success.
// When the answer carries a "lista", it replaces the current state.
private suspend fun comidaSuplementosMandar(
    cuerpo: MutableState<JsonObject?>, body: JsonObject
): String? = try {
    val res = Red.post("api/movil/suplementos", body)
    val error = res.s("error")
    if (error == null) {
        // A reply without "lista" leaves the current state untouched, so a partial answer never
        // blanks the screen.
        if (res["lista"] != null) cuerpo.value = res
    }
    error
} catch (e: Exception) {
    // Network and parsing failures come back through the same return value as server-side errors.
    e.message
}

// Rows of supplements that can be reactivated or deleted, shown only while the section is open.
@Composable
private fun ColumnScope.ListaSuplementosInactivos(
    deletados: List<JsonObject>,
    eliminadosAbierto: MutableState<Boolean>,
    cs: CoroutineScope,
    cuerpo: MutableState<JsonObject?>,
    eliminados: MutableState<List<JsonObject>>,
    context: Context,
) {


    if (eliminadosAbierto.value) {
        deletados.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComidaImagen(s.s("fotoUrl"), 36.dp, placeholder = "💊")
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives the text all leftover width, so the Reactivar button and the
                // delete icon keep their size while long names are cut with an ellipsis.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                    val nombre = s.s("nombre").orEmpty()
                    // The brand is joined with " · " only when present, so "Whey" with brand "X"
                    // shows "Whey · X", and without a brand just "Whey".
                    val marca = s.s("marca")?.let { " · $it" } ?: ""
                    Text(text = "$nombre$marca", maxLines = 1, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis)
                    Text(s.s("detalle").orEmpty(), color = Tinta.gris, fontSize = 12.sp)
                }
                TextButton(onClick = {
                    cs.launch {
                        comidaSuplementosReactivar(s, cuerpo, eliminados)
                    }
                }) {
                    Text(tx(context, "Reactivar"), color = Tinta.negro, fontSize = 12.sp)
                }
                Box(Modifier.size(36.dp)
                    .clickable {
                    cs.launch {
                        comidaSuplementosEliminar(s, cuerpo, eliminados)
                    }
                }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Delete, tx(context, "Eliminar"), tint = Color.Red) }
            }
        }
    }
}
