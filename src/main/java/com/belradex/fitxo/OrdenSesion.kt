/*
 * Shows a bottom sheet where the user reorders a session's exercises with up and down arrows,
 * working on a local copy of the list held in Compose state. Each arrow press swaps two
 * neighbouring entries through mover, and the rows recompose from the new list. Nothing goes back
 * to the caller until the confirm button passes the exercise ids, in their new order, to guardar.
 * Cancelling or dismissing the sheet calls cerrar and drops the new order. Each row shows its
 * position, photo and name, plus a summary of sets and done sets built by detalleOrden.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Hoja para cambiar el orden de los ejercicios de la sesión con flechas
 *  arriba/abajo. Al guardar se llama a `guardar` con los ids en el orden nuevo;
 *  con `empezada` el botón dice "Empezar" en vez de "Guardar". */
@Composable
fun OrdenEjerciciosHoja(
    ejercicios: List<JsonObject>,
    empezada: Boolean,
    cerrar: () -> Unit,
    guardar: (List<String>) -> Unit,
) {
    // en sets the language of the arrow icon descriptions and the detail line, while the visible
    // labels go through trE.
    val en = Idioma.en(LocalContext.current)
    // remember has no key, so the state is seeded from ejercicios only once. If the caller passes
    // a new list while the sheet stays open, the user's current order is kept.
    var orden by remember { mutableStateOf(ejercicios) }

    // Swaps the item at indice with its neighbour at indice + delta, and ignores moves past either
    // end. For example, with [A, B, C], mover(1, -1) gives [B, A, C], and mover(2, 1) does nothing
    // because destino 3 equals the size.
    fun mover(indice: Int, delta: Int) {
        val destino = indice + delta
        if (destino < 0 || destino >= orden.size) return
        // The copy matters: changing the same list in place and assigning it back would not count
        // as a state change, so the rows would not recompose.
        val nuevo = orden.toMutableList()
        val item = nuevo[indice]
        nuevo[indice] = nuevo[destino]
        nuevo[destino] = item
        orden = nuevo
    }

    // A swipe or an outside tap calls cerrar, just like Cancelar, so the new order is discarded.
    ModalBottomSheet(onDismissRequest = cerrar, containerColor = Tinta.papel) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = cerrar) { Text(trE("Cancelar", "Cancel"), color = Tinta.grisTexto) }
                Text(trE("Orden de los ejercicios", "Exercise order"),
                    modifier = Modifier.weight(1f), fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // Only ids that are present are sent, because mapNotNull drops every exercise
                // whose "id" is null from the list given to guardar.
                TextButton(onClick = { guardar(orden.mapNotNull { it.s("id") }) }) {
                    Text(
                        trE(if (empezada) "Empezar" else "Guardar", if (empezada) "Start" else "Save"),
                        color = Tinta.turquesa, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Text(trE("Usa las flechas para cambiar el orden. Las series ya hechas van con su ejercicio.",
                    "Use the arrows to change the order. Sets already done move with their exercise."),
                color = Tinta.grisTexto, fontSize = 13.sp)

            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id lets each row keep its identity when it moves, instead of being
                // matched by position. Exercises without an id are keyed by their object instead.
                itemsIndexed(orden, key = { _, e -> e.s("id") ?: System.identityHashCode(e) }) { i, ej ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp)).background(Color.White)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Positions are shown starting at 1 and follow the row as it moves,
                        // because i is read again from the new list.
                        Text("${i + 1}", modifier = Modifier.width(20.dp), color = Tinta.grisTexto,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        FotoEntrenar(ej.s("foto"),
                            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color.White),
                            ContentScale.Fit)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(ej.s("nombre") ?: "", fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis, maxLines = 2)
                            Text(detalleOrden(ej, en), color = Tinta.grisTexto, fontSize = 12.sp)
                        }
                        // The top row's up arrow is disabled; mover's bounds check would also
                        // reject that move.
                        IconButton(onClick = { mover(i, -1) }, enabled = i > 0) {
                            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = if (en) "Move up" else "Subir")
                        }
                        // lastIndex is read from the current orden, so the down arrow is disabled
                        // only on the row that is last right now.
                        IconButton(onClick = { mover(i, 1) }, enabled = i < orden.lastIndex) {
                            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = if (en) "Move down" else "Bajar")
                        }
                    }
                }
            }
        }
    }
}

/** "5 series · 2 hechas" (o solo las series si ninguna se ha hecho). */
private fun detalleOrden(ej: JsonObject, en: Boolean): String {
    // Every entry in "series" counts toward the total, and only those whose "hecha" flag is true
    // count as done. With 5 series and 2 done, the text is "5 series · 2 hechas" in Spanish or "5
    // sets · 2 done" in English.
    val lista = ej.objs("series")
    val series = lista.size
    val hechas = lista.count { it.b("hecha") }
    val s = when {
        en && series == 1 -> "1 set"
        en -> "$series sets"
        series == 1 -> "1 serie"
        else -> "$series series"
    }
    // With no sets done, only the count is returned, such as "3 sets", or "0 series" for an
    // exercise with no sets at all.
    if (hechas == 0) return s
    val h = when {
        // The English "done" stays the same for any count, so only the Spanish text picks between
        // singular and plural.
        en -> "$hechas done"
        hechas == 1 -> "1 hecha"
        else -> "$hechas hechas"
    }
    return "$s · $h"
}
