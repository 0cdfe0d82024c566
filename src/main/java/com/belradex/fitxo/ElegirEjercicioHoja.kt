/*
 * Shows a bottom sheet that lists the session's "biblioteca" exercises, filtered by a search box.
 * Choosing one builds an ElegirEjercicioAccion with cambiar, the chosen item and a send function
 * over AccionesSesion, runs it, and then closes the sheet. A null cambiar gives the "add" title,
 * and a non-null one the "swap" title.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Hoja para elegir un ejercicio de la biblioteca de la sesión: lo añade, o cambia por él [cambiar]. */
@Composable
fun ElegirEjercicioHoja(s: JsonObject, cambiar: String?, a: AccionesSesion, cerrar: () -> Unit) {
    var q by remember { mutableStateOf("") }
    // The filter reruns on every recomposition. Both the name and the trimmed query pass through
    // FitnessLogica.normal before the substring test, and a blank query keeps every entry.
    val lista = s.objs("biblioteca").filter {
        q.isBlank() || FitnessLogica.normal(it.s("nombre") ?: "").contains(FitnessLogica.normal(q.trim()))
    }
    ModalBottomSheet(onDismissRequest = cerrar, containerColor = Tinta.papel) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(if (cambiar == null) trE("Añadir ejercicio", "Add exercise") else trE("Cambiar ejercicio", "Swap exercise"),
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.fillMaxWidth().cristal().padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The hint shows only while the query is completely empty; a query of spaces hides
                // it but still matches every entry.
                if (q.isEmpty()) Text(trE("Buscar ejercicio", "Search exercise"), color = Tinta.gris, fontSize = 16.sp)
                BasicTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp))
            }
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                // Entries without an "id" are keyed by identity hash instead.
                items(lista, key = { it.s("id") ?: System.identityHashCode(it) }) { x ->
                    ElegirEjercicioHojaItem(x, cambiar) {
                        // The action is built and invoked at once. Its send function drops
                        // null-valued entries from the map before calling a.mandar with false, and
                        // the sheet closes right after.
                        ElegirEjercicioAccion({ m -> a.mandar(m.filterValues { v -> v != null }.mapValues { (_, v) -> v!! }, false) }, cambiar, it)()
                        cerrar()
                    }
                }
            }
        }
    }
}
