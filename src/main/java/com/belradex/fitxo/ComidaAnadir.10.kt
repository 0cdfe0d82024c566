package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

// The drink section: a search field, then either the search results
// (from two typed characters on) or the list of drinks saved by the user,
// each row tappable.
@Composable
private fun ColumnScope.bebidasContenido(
    ctx: Context, datos: JsonObject,
    busqueda: MutableState<String>, resultados: MutableState<List<JsonObject>>,
    buscando: MutableState<Boolean>, onBebida: (JsonObject) -> Unit,
    onAnadirAgua: () -> Unit,
) {
    // The search field is given setters for the query, the results and the "searching" flag, so
    // all three are written from there.
    CampoBuscar(
        tx(ctx, "Buscar bebida o alimento"), busqueda.value, { busqueda.value = it },
        { resultados.value = it }, { buscando.value = it }
    )
    // Below two trimmed characters the old results are hidden but not cleared, and the water
    // shortcut and saved drinks show instead. A query of "a " counts as one character.
    if (busqueda.value.trim().length >= 2) {
        if (buscando.value) Text(tx(ctx, "Buscando…"), color = SEC, fontSize = 12.sp)
        resultados.value.forEach { obj -> FilaAlimento(obj) { onBebida(obj) } }
        // The empty message waits until the search has finished, so it does not flash while
        // results are loading.
        if (resultados.value.isEmpty() && !buscando.value)
            Text(
                tx(
                    ctx,
                    "No hay resultados. Puedes darla de alta en «Mis alimentos» con «Dar de alta» (marca «Es líquido»)."
                ),
                color = SEC,
                fontSize = 15.sp
            )
    } else {
        // Bloque «añadir agua»: acceso directo para añadir 250 ml de agua.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, ComidaTinta.gris(0.85), RoundedCornerShape(14.dp))
                .clickable(onClick = onAnadirAgua)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                tx(ctx, "💧 Añadir agua · 250 ml"),
                color = Color(0xFF3FCFB4), fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // Saved drinks come from the "bebidas" key of datos. When that list is empty, the hint
        // below is the only thing shown after the water block.
        val bebidas = objs(datos, "bebidas")
        if (bebidas.isEmpty())
            Text(
                tx(
                    ctx,
                    "No hay bebidas dadas de alta. Crea una con «Dar de alta» marcando «Es líquido»."
                ),
                color = SEC,
                fontSize = 15.sp
            )
        bebidas.forEach { obj -> FilaAlimento(obj) { onBebida(obj) } }
    }
}

/**
 * A toggle-style button. When pressed, its border and label take the given color over a tinted
 * background. The compact variant shares the column by weight instead of filling the width.
 */
@Composable
private fun ColumnScope.BotonDato(
    etiqueta: String, pulsado: Boolean, color: Color, fondo: Color,
    onClick: () -> Unit, compacto: Boolean = false,
) {
    // The compact variant uses a lighter tint when pressed, 0.22 alpha against 0.35 for the
    // full-size one.
    val bg = if (pulsado) color.copy(alpha = if (compacto) 0.22f else 0.35f) else fondo
    val par = if (pulsado) color else Color.Black
    val limite = RoundedCornerShape(if (compacto) 10.dp else 14.dp)
    Box(
        modifier = if (compacto) Modifier.weight(1f).clip(limite)
            .background(bg).border(1.5.dp, par, limite).clickable(onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 5.dp)
        else Modifier.fillMaxWidth().clip(limite).background(bg)
            .border(1.5.dp, par, limite).clickable(onClick = onClick).padding(15.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label is kept to a single line so a long label does not grow the button.
        Text(
            etiqueta,
            color = if (pulsado) color else Color.Black,
            fontSize = if (compacto) 13.sp else 17.sp,
            fontWeight = if (pulsado) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
