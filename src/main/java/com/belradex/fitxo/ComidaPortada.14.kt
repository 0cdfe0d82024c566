package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
private fun FilaAlimentoComida(
    item: JsonObject,
    items: List<JsonObject>,
    clave: String,
    fecha: String,
    onReplicar: (Map<String, Any?>) -> Unit,
    onSeleccionar: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    var menuAbierto by remember { mutableStateOf(false) }
    // A missing id becomes an empty string and is still passed on.
    val id = item.s("id") ?: ""
    // Items that share this row's clave are left out, which keeps the row's own group out of the
    // list.
    val others = items.filter { it.s("clave") != clave }

    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.s("nombre") ?: "",
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Missing values show as 0, or "g" for the unit, so the line is never blank.
            val gramos = item.i("gramos") ?: 0
            val unidad = item.s("unidad") ?: "g"
            val kcal = item.i("kcal") ?: 0
            val proteinas = item.i("proteina") ?: 0
            val nutrientes = "$gramos $unidad · $kcal kcal · $proteinas g"

            Text(
                text = nutrientes,
                color = SEC,
                fontSize = 11.sp,
            )
        }

        Box {
            PuntosCirculo(
                accesibilidad = fmt(
                    tx(context, "Más opciones de %@"),
                    item.s("nombre") ?: "",
                )
            ) { menuAbierto = true }

            MenuNiveles(
                expanded = menuAbierto,
                cerrar = { menuAbierto = false },
            ) {
                opcionesFilaAlimento(context, item, onSeleccionar, others, onReplicar, id, fecha, items)
            }
        }
    }
}

private fun replicar(
    itemId: String,
    onAccion: (Map<String, Any?>) -> Unit,
    fecha: String,
    slot: String,
    dias: Int,
) {
    val p = mutableMapOf<String, Any?>(
        "accion" to "replicarItem",
        "itemId" to itemId,
        "slot" to slot,
    )
    // A zero offset sends the action without destinoFecha; any other value, negative included,
    // shifts the date by that many days.
    if (dias != 0) {
        // An unparseable date cancels the action
        val destino = runCatching {
            // The date must be ISO yyyy-MM-dd, and the shift rolls across month and year ends, so
            // the last day plus one gives the first of the next month.
            LocalDate.parse(fecha).plusDays(dias.toLong()).toString()
        }.getOrNull() ?: return
        p["destinoFecha"] = destino
    }
    onAccion(p)
}
