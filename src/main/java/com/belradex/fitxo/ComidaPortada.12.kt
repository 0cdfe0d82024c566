package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Gris apagado para textos secundarios.
private val SEC = Color(0xFF8A8A8E)

// Contenido de la tarjeta de una comida: cabecera con foto, tramo, nombre, kcal y menú,
// y debajo el contador de alimentos o la lista de alimentos.
@Composable
internal fun ColumnScope.CajaComida(
    comida: JsonObject,
    expandido: MutableState<Boolean>,
    context: Context,
    menuAbierto: MutableState<Boolean>,
    titulo: String,
    opciones: List<JsonObject>,
    niveles: List<JsonObject>,
    seleccion: MutableState<Boolean>,
    soloLectura: Boolean,
    alimentos: List<JsonObject>,
    lista: List<JsonObject>,
    clave1: String,
    clave2: String,
    onSeleccion: (Map<String, Any>) -> Unit,
    onMenuAccion: (Map<String, Any>) -> Unit,
    onCambio: (JsonObject) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Miniatura redondeada de la comida a la izquierda (si la hay).
        comida.s("fotoUrl")?.let {
            ComidaImagen(it, 56.dp, 12.dp)
            // The spacer sits inside the same let, so without a photo the text starts at the left
            // edge with no gap.
            Spacer(Modifier.width(10.dp))
        }
        // The weight makes this column take the leftover width, which keeps kcal and the menu at
        // the right edge. Long names are cut to two lines with an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Etiqueta de tramo: píldora gris.
            Text((comida.s("icono") ?: "") + " " + (comida.s("tramoNombre") ?: "").uppercase(),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(ComidaTinta.gris(0.95)).padding(horizontal = 9.dp, vertical = 4.dp))
            comida.s("nombre")?.let { Text(it, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
        // Kcal y proteína a la derecha.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
            // A missing kcal or proteina value is shown as 0 rather than hiding the line.
            Text("${comida.i("kcal") ?: 0} kcal", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${comida.i("proteina") ?: 0} g prot.", fontSize = 13.sp, color = SEC)
        }
        // Menú de tres puntos con las opciones de la comida.
        Box {
            PuntosCirculo(context.tx("Más opciones")) { menuAbierto.value = true }
            // The menu options are built inside a remembered lambda, so they are rebuilt only when
            // one of the listed keys changes, not on every recomposition. The menu opens from the
            // dots button and closes only through the dismiss callback.
            MenuNiveles(
                menuAbierto.value,
                { menuAbierto.value = false },
                remember(context, onMenuAccion, titulo, opciones, onSeleccion, soloLectura, niveles) { { opcionesMenu(context, soloLectura, onMenuAccion, titulo, opciones, onSeleccion, niveles, seleccion) } },
            )
        }
    }
    // Plegada, solo el contador de alimentos; expandida, una fila por alimento.
    if (!expandido.value) {
        Text(
            if (alimentos.size == 1) context.tx("1 alimento · toca para ver")
            else fmt(context.tx("%ld alimentos · toca para ver"), alimentos.size),
            fontSize = 12.sp, color = SEC,
        )
    } else {
        alimentos.forEach { a ->
            FilaAlimentoComida(a, lista, clave1, clave2, onSeleccion, onCambio)
        }
    }
}
