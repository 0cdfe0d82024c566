package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

private fun isMenuOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setMenuOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isPickerOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setPickerOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * The menu is closed before the selection runs. The second argument is whatever s gives for
 * "clave" and may be null.
 */
private fun closeMenuAndSelect(select: (String, String?) -> Unit, name: String, item: JsonObject, open: MutableState<Boolean>) { setMenuOpen(open, false); select(name, s(item, "clave")) }
/**
 * Moves one step back by the given tipo. The tramo is passed on unchanged.
 */
private fun moveDateBack(cambiar: (String, String) -> Unit, dia: String, tipo: String, tramo: String) { val previo = DiaCorto.mover(dia, tipo, -1); cambiar(previo, tramo) }
/**
 * Moves one step forward by the given tipo. The tramo is passed on unchanged.
 */
private fun moveDateForward(cambiar: (String, String) -> Unit, dia: String, tipo: String, tramo: String) { val siguiente = DiaCorto.mover(dia, tipo, 1); cambiar(siguiente, tramo) }
/**
 * Closes the picker first, even when nothing was chosen. The picker reports midnight UTC, so the
 * day is read in UTC to avoid shifting by the local offset; for example, 0 ms gives "1970-01-01".
 * Picking the current day calls nothing.
 */
private fun onDatePicked(pickerState: DatePickerState, pickerOpen: MutableState<Boolean>, dia: String, cambiar: (String, String) -> Unit, tramo: String) { setPickerOpen(pickerOpen, false); val millis = pickerState.selectedDateMillis ?: return; val elegido = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString(); if (elegido == dia) return; cambiar(elegido, tramo) }
/**
 * Outline for inactive tabs only; the active tab has no border.
 */
private val BORDE = ComidaTinta.gris(0.8)
/** Pestañas del panel de añadir, en filas de tres; la activa va en negro. */
@Composable private fun PestanasAnadir(seleccionada: String, onSeleccionada: (String) -> Unit) { val context = LocalContext.current; val pestanas = listOf("habitual" to "\u2605 Habituales", "mios" to "\uD83D\uDCDA Mis alimentos", "bebida" to "\uD83E\uDD64 Bebidas", "buscar" to "Buscar", "texto" to "\u270f\ufe0f Escribir", "foto" to "\uD83D\uDCF7 Foto"); Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { pestanas.chunked(3).forEach { fila -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { fila.forEach { (id, titular) -> val activa = seleccionada == id; val chip = Modifier.weight(1f).clip(RoundedCornerShape(50)).background(if (activa) Color.Black else Color.White).then(if (activa) Modifier else Modifier.border(1.dp, BORDE, RoundedCornerShape(50))).clickable { onSeleccionada(id) }.padding(vertical = 8.dp); Box(chip, contentAlignment = Alignment.Center) { Text(tx(titular), color = if (activa) Color.White else Tinta.negro, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) } } } } } }
