package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Daily summary card: kcal against the objective, plus an expandable macro/micro detail.
@Composable
private fun ResumenDelDia(obj: JsonObject, onClick: () -> Unit) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    // A missing kcal value shows as 0, and a missing objective is printed as 0 too.
    val hoy = i(obj, "kcal") ?: 0
    val objHoy = d(obj, "objKcal")
    val pctDia = i(obj, "pctKcal")
    val tonoDia = s(obj, "tonoKcal")
    val vits = obj.objs("vitaminas")
    val mins = obj.objs("minerales")
    // Only micros whose estado is deficit, exceso or elevado count toward the alert; a missing
    // estado is not counted.
    val alertasMicros = (vits + mins).count {
        setOf("deficit", "exceso", "elevado").contains(s(it, "estado"))
    }
    CajaComida(padH = 10.dp, padV = 16.dp, onClick = onClick) {
        // Cabecera clicable (expande/colapsa detalle de micros) + anillo de kcal.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Resumen del día",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
                Text(
                    "Kcal ${formatear(hoy.toDouble())} / ${formatear(objHoy ?: 0.0)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The percent line is shown only when pctKcal is present; when no color resolves
                // for the tone, Color.Unspecified keeps the default text color.
                if (pctDia != null) {
                    Text(
                        "≈ $pctDia% de la recomendación diaria" +
                                (tonoDia?.let { "  ·  $it" } ?: ""),
                        fontSize = 11.sp,
                        color = theme.colorResOrNull(context, tonoDia) ?: Color.Unspecified
                    )
                }
                // The "+" binds inside the else branch, so the out-of-range count appears only on
                // the collapsed label, never next to "Ocultar".
                Text(
                    if (expanded) "▲ Ocultar detalle de micros" else
                        "▼ Ver detalle de micros" +
                                (if (alertasMicros > 0) "  ($alertasMicros fuera de rango)" else ""),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            AnilloObjetivo(hoy)
        }
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text(
                    "MACROS",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                macroDia("Proteínas", d(obj, "protG") ?: 0.0, d(obj, "objProtG"), "g", i(obj, "pctProtG"), s(obj, "tonoProtG"))
                macroDia("Carbohidratos", d(obj, "carbG") ?: 0.0, d(obj, "objCarbG"), "g", i(obj, "pctCarbG"), s(obj, "tonoCarbG"))
                macroDia("Grasas", d(obj, "fatG") ?: 0.0, d(obj, "objFatG"), "g", i(obj, "pctFatG"), s(obj, "tonoFatG"))
                // Water is listed only when it has an objective, while the other three macros
                // always show and get a null objective when none is given.
                val watObj = d(obj, "objWatG")
                if (watObj != null) macroDia("Agua", d(obj, "watG") ?: 0.0, watObj, "g", i(obj, "pctWatG"), s(obj, "tonoWatG"))
                val menosFib = (d(obj, "objFiberG") ?: 0.0) - (d(obj, "fiberG") ?: 0.0)
                // A missing objective or intake counts as 0. Example: objFiberG 3, fiberG 2.8
                // gives menosFib 0.2, so the tip shows; with no objective, any fiberG under 5
                // shows it.
                if (menosFib <= 0.5 && (d(obj, "fiberG") ?: 0.0) < 5) {
                    Text(
                        "🥦 Mucha grasa y poca fibra hoy: añade verduras o cereales integrales en la próxima comida.",
                        fontSize = 10.sp,
                        color = theme.WarnColor,
                        fontWeight = FontWeight.Medium
                    )
                }
                micrSection("Vitaminas", vits)
                micrSection("Minerales y azúcar", mins)
            }
        }
    }
}
