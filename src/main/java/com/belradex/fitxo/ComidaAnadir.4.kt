package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val BORDE = ComidaTinta.gris(0.8)

// Selector de tramo con su desplegable, flechas de día anterior/siguiente alrededor
// del día y un calendario para elegir la fecha.
@Composable
private fun DiaTramo(dia: JsonObject, onSelect: (String, String) -> Unit) {
    val context = LocalContext.current
    // A missing fecha or hoy becomes an empty string rather than null. DiaCorto and the date
    // parsing below receive that value.
    val fecha = dia.s("fecha") ?: ""
    val hoy = dia.s("hoy") ?: ""
    val slot = dia.s("slot")
    // The MutableState itself is kept, not just the delegated var, so selectTramoItem and
    // confirmDate can close the menu or dialog.
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val pickerOpenState = remember { mutableStateOf(false) }
    var pickerOpen by pickerOpenState
    val tramos = dia.objs("tramos")
    // If no tramo's clave matches slot, the raw slot key is shown instead, or an empty label when
    // slot is null.
    val nombre = tramos.firstOrNull { it.s("clave") == slot }?.s("nombre")
        ?: (slot ?: "")

    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(1.dp, BORDE, RoundedCornerShape(12.dp))
                    .clickable { menuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(nombre, color = Tinta.turquesa, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.UnfoldMore, contentDescription = null, tint = Tinta.turquesa, modifier = Modifier.size(16.dp))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = Color.White) {
                // Items are listed in the reverse of the order in "tramos".
                tramos.reversed().forEach { tramo ->
                    DropdownMenuItem(
                        text = { Text(tramo.s("nombre") ?: "") },
                        onClick = { selectTramoItem(onSelect, fecha, tramo, menuOpenState) }
                    )
                }
            }
        }
        // The weight pushes the day control to the right edge. The minimum keeps at least 4dp
        // between the two controls when space is tight.
        Spacer(Modifier.weight(1f).widthIn(min = 4.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, BORDE, RoundedCornerShape(12.dp))
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(38.dp, 40.dp)
                    .clickable { previousDay(onSelect, fecha, hoy, slot) },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tx(context, "Día anterior"))
            }
            // Un toque en el día abre el calendario.
            Text(
                DiaCorto.texto(context, fecha, hoy), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.widthIn(min = 78.dp).clickable { pickerOpen = true }.padding(vertical = 9.dp),
            )
            // When this is false, the right arrow ignores taps and is greyed out. The left arrow
            // is always enabled.
            val hayDespues = DiaCorto.hayDespues(fecha, hoy)
            Box(
                modifier = Modifier.size(38.dp, 40.dp)
                    .clickable(enabled = hayDespues) { nextDay(onSelect, fecha, hoy, slot) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = tx(context, "Día siguiente"),
                    tint = if (hayDespues) Tinta.negro else ComidaTinta.gris(0.75),
                )
            }
        }
    }

    // Solo se pueden elegir días hasta hoy.
    if (pickerOpen) {
        val hoyLocal = hoy.runCatching { java.time.LocalDate.parse(this) }.getOrNull()
        // Today's midnight in UTC, in epoch millis. The date picker reports each day as its own
        // UTC midnight, so comparing with <= allows today and every earlier day. If hoy does not
        // parse, Long.MAX_VALUE removes the upper limit.
        val tope = hoyLocal?.atStartOfDay(java.time.ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
            ?: Long.MAX_VALUE
        val estado = androidx.compose.material3.rememberDatePickerState(
            initialSelectedDateMillis = fecha.runCatching {
                java.time.LocalDate.parse(this).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull(),
            selectableDates = object : androidx.compose.material3.SelectableDates {
                // Only an upper bound is checked, so any past day can be picked.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= tope
            },
        )
        androidx.compose.material3.DatePickerDialog(
            onDismissRequest = { pickerOpen = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { confirmDate(estado, pickerOpenState, fecha, onSelect, slot) }) { Text(tx(context, "Listo")) }
            },
        ) { androidx.compose.material3.DatePicker(state = estado) }
    }
}
