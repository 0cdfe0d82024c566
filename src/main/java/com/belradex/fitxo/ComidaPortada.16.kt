package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

// MARK: - Gramos selector steps
private fun Float.bajar05(cambiar: (Float) -> Unit) = cambiar(maxOf(0f, (this - 5)))
/**
 * Weight changes in steps of 5 grams, capped at 3000 here and floored at 0 by the step above, so
 * 2998 becomes 3000 and 3 becomes 0.
 */
private fun Float.subir05(cambiar: (Float) -> Unit) = cambiar(minOf(3000f, (this + 5)))

// MARK: - Supplements (Portada)
@Composable
fun SuplementosDelDia(s: JsonObject, marcar: (String, Boolean) -> Unit, abrir: (String) -> Unit) {
    val context = LocalContext.current
    // Kept across recompositions only while this composable stays on screen.
    val verTodos = remember { mutableStateOf(false) }
    val pendientes = objs(s, "pendientes")
    val tomados = objs(s, "tomados")
    // A missing total counts as 0, which shows the empty hint.
    val total = s.i("total") ?: 0
    val etiqueta = s.s("etiquetaDia") ?: ""
    // Quick-access buttons: one opens the supplements screen, the other opens it
    // with "nuevo=1" to add a new one.
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f).botonComida().clickable { abrir("/comida/suplementos") }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            Text(tx(context, "Mis suplementos"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.weight(1f).botonComida(ComidaTinta.claro.copy(alpha = 0.3f)).clickable { abrir("/comida/suplementos?nuevo=1") }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            Text(tx(context, "＋ Añadir"), color = ComidaTinta.medio, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    CajaComida {
        Text(tx(context, "PENDIENTES"), color = ComidaTinta.gris(0.63), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
        // The order matters: with no supplements at all, the empty pending list shows the hint to
        // add some rather than "all taken".
        when {
            total == 0 -> Text(tx(context, "Aún no tienes suplementos. Añádelos con el botón de arriba."), color = SEC, fontSize = 15.sp)
            pendientes.isEmpty() -> Text(fmt(tx(context, "Todos tomados %@ ✓"), etiqueta), color = Color(0xFF058059), fontSize = 15.sp)
        }
        // Only the first five pending items are shown until the user asks for all of them
        val visibles = if (verTodos.value) pendientes else pendientes.take(5)
        visibles.forEach { FilaSuplemento(it, false, { marcar(it.s("id") ?: "", false) }, null) }
        // With 8 pending, 5 rows and a "(8)" link are shown; once tapped, the full list stays open
        // with no way to collapse it.
        if (pendientes.size > 5 && !verTodos.value) {
            Text(fmt(tx(context, "Mostrar todos (%lld)"), pendientes.size), Modifier.fillMaxWidth().clickable { verTodos.value = true }.padding(6.dp), fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
    CajaComida { suplementosTomados(tomados, context, etiqueta, total, marcar, this) }
}
