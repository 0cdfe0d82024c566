package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.min

private val SEC = Color(0xFF8A8A8E)

// Porcentaje del objetivo; sin él, el de kcal multiplicado por 3 (tope 300).
private fun pct(obj: JsonObject): Int =
    i(obj, "pctObj") ?: min(300, (i(obj, "pctKcal") ?: 0) * 3)

// Gramos de más sobre el objetivo (al menos 1) cuando se pasa del 100 %.
private fun exceso(obj: JsonObject): Int? {
    // Without a gram target there is nothing to measure the excess against.
    val objG = i(obj, "objG") ?: return null
    // The excess only counts once pct() passes 100, even when that figure comes from the kcal
    // fallback rather than pctObj.
    if (pct(obj) <= 100) return null
    // Floored at 1 so an over-target entry never shows 0 g extra, even when g is missing or not
    // above objG. For example, g 130 and objG 100 give 30.
    return max(1, (i(obj, "g") ?: 0) - objG)
}

private fun color(obj: JsonObject): Color =
    ComidaTinta.hex(s(obj, "color") ?: "888888")

// Oscurece el color multiplicando cada canal por (1 - f).
private fun oscuro(c: Color, f: Float): Color {
    // For example, f = 0.25 turns a 0.8 channel into 0.6. Alpha is not carried over, so the result
    // is opaque.
    val k = 1 - f
    return Color(c.red * k, c.green * k, c.blue * k)
}

private fun esMax(texto: String?): Boolean {
    // A null text counts as not a maximum. Both the accented and the plain prefix are accepted.
    val t = texto ?: ""
    return t.startsWith("máx") || t.startsWith("max")
}

// Una línea de macro (carbos/proteínas/grasas):
// punto de color + nombre; g actuales/objetivo debajo; porcentaje a la
// derecha ("N %" en el color del macro, gris si es 0).
@Composable
private fun LineaMacro(color: Color, nombre: String, g: Int, objetivoG: Int?, pct: Int?, colorOscuro: Color) {
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(11.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(9.dp))
            Text(
                text = nombre,
                modifier = Modifier.weight(1f),
                color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            if (pct != null) {
                Text("$pct %", color = if (pct == 0) ComidaTinta.gris(0.42) else colorOscuro,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            text = if (objetivoG != null) "${miles(g)} / ${miles(objetivoG)} g" else "${miles(g)} g",
            modifier = Modifier.padding(start = 20.dp),
            color = SEC, fontSize = 15.sp
        )
    }
}
