package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)
private val BORDE = ComidaTinta.gris(0.8)

/**
 * Shows the favourites, usual foods and recent meals from the given JSON and reports every tap
 * through the callbacks.
 */
@Composable
private fun Habituales(
    comida: JsonObject,
    onAlimentoClick: (JsonObject) -> Unit,
    onComidaClick: (JsonObject) -> Unit,
    onToggleFavorito: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    // Nombre del tramo actual (según "slot"), en minúsculas, para los rótulos.
    val tramo = comida.objs("tramos")
        .firstOrNull { it.s("clave") == comida.s("slot") }
    // If no entry in "tramos" matches "slot", this is empty and both section headings end with a
    // bare "· ".
    val sub = tramo?.s("nombre")?.lowercase() ?: ""
    val favoritos = comida.objs("favoritos")

    // Favourites only get a box when there are any, while the two sections below always show, with
    // a hint text when empty.
    if (favoritos.isNotEmpty()) {
        CajaRotulo(tx(context, "★ Favoritos")) {
            for (fav in favoritos) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilaAlimento(fav, Modifier.weight(1f)) { onAlimentoClick(fav) }
                    // This 34dp box is the star's tap target, so tapping the star toggles the
                    // favourite and tapping elsewhere on the row picks the food.
                    Box(
                        Modifier
                            .size(34.dp)
                            .clickable { onToggleFavorito(fav) },
                        contentAlignment = Alignment.Center,
                    ) {
                        val nombre = fav.s("nombre") ?: ""
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = fmt(tx(context, "Quitar %@ de favoritos"), nombre),
                            tint = Color(0xFFF59E1A),
                        )
                    }
                }
            }
        }
    }
    CajaRotulo(fmt(tx(context, "Lo que sueles tomar · %@"), sub)) {
        val recientes = comida.objs("alimentosRecientes")
        if (recientes.isEmpty()) {
            Text(
                tx(context, "Nada todavía. Aparecerán los alimentos que más repites, con la cantidad que sueles poner."),
                color = SEC, fontSize = 15.sp,
            )
        }
        for (item in recientes) {
            FilaAlimento(item) { onAlimentoClick(item) }
        }
    }
    CajaRotulo(fmt(tx(context, "Comidas recientes · %@"), sub)) {
        val comidas = comida.objs("comidasRecientes")
        if (comidas.isEmpty()) {
            Text(tx(context, "Nada todavía."), color = SEC, fontSize = 15.sp)
        }
        for (item in comidas) {
            FilaPlato(
                item.s("nombre") ?: "",
                item.s("detalle") ?: "",
                item.s("fotoUrl"),
                36, BORDE,
            ) { onComidaClick(item) }
        }
    }
}
