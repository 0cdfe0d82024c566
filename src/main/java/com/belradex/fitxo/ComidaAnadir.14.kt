package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)
private val BORDE = ComidaTinta.gris(0.8)

@Composable
private fun RevisarPropuesta(
    p: JsonObject, guardando: Boolean,
    alRevisar: (String, List<LineaEd>, String) -> Unit,
    alGuardar: (List<LineaEd>) -> Unit,
    alVolver: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on p, so the editable lines are rebuilt only when a new proposal arrives. Edits made
    // to these LineaEd objects are the ones handed to alRevisar and alGuardar.
    val lineas = remember(p) { p.objs("lineas").map { LineaEd(it) } }
    var pedido by remember(p) { mutableStateOf("") }

    // Each line's energy is the first non-null of kcal100x and kcal100, else 0, scaled by its
    // grams. For example, 250 per 100 at 150 g gives 375. The total follows the grams the user
    // types, not the proposal's own figures.
    val kcal = lineas.sumOf { (it.por100("kcal100x") ?: it.por100("kcal100") ?: 0.0) * it.gramos / 100 }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(ComidaTinta.gris(0.95)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            p.s("nombrePlato")?.let {
                Text(it, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = ComidaTinta.gris(0.3))
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // Math.round on a Double yields a Long, hence the toInt.
                Text("≈ ${Math.round(kcal).toInt()} kcal", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                val kMin = p.i("kcalMin")
                val kMax = p.i("kcalMax")
                // The range appears only when min and max differ. Both missing counts as equal and
                // hides it. A single missing bound is shown as 0.
                if (kMin != kMax) {
                    Text(
                        "  " + fmt(
                            tx(context, "probable %lld–%lld"), kMin ?: 0, kMax ?: 0
                        ), fontSize = 15.sp, color = ComidaTinta.gris(0.3),
                    )
                }
            }

            val gP = RevisarPropuesta_macro(lineas, "p100"); val gH = RevisarPropuesta_macro(lineas, "hc100"); val gG = RevisarPropuesta_macro(lineas, "g100")
            // The macro line is shown only when all three totals come back non-null.
            if (gP != null && gH != null && gG != null) {
                Text(
                    fmt(tx(context, "Proteína %@ g · Hidratos %@ g · Grasa %@ g"),
                        RevisarPropuesta_g(context, gP), RevisarPropuesta_g(context, gH), RevisarPropuesta_g(context, gG)),
                    fontSize = 15.sp, color = ComidaTinta.gris(0.25),
                )
            }

            if (p.b("deEtiqueta")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, null, Modifier.size(14.dp), tint = ComidaTinta.medio)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        tx(context, "Valores copiados de la etiqueta"),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = ComidaTinta.medio,
                    )
                }
            }
            Text(
                fmt(tx(context, "%@ Confianza %lld %%."), p.s("comentario") ?: "", Math.round((p.d("confianza") ?: 0.0) * 100)),
                fontSize = 12.sp, color = ComidaTinta.gris(0.3),
            )
        }

        // Ingredientes editables
        lineas.forEach { l ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.88), RoundedCornerShape(12.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ComidaImagen(rutaFotoAlimento(l.foodId, l.o.s("fotoKey")), 32.dp)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    BasicTextField(
                        value = l.nombre, onValueChange = { l.nombre = it },
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    )
                    // Units default to "g" when absent. The label beside the gram field uses the
                    // same fallback.
                    val unidad = l.o.s("unidad") ?: "g"
                    val origen = (l.o.s("marca")?.let { "$it · " } ?: "") + "${l.o.i("kcal100") ?: 0} kcal/100 $unidad" +
                        (if (l.o.s("origen") == "ia") " · " + tx(context, "valores estimados") else "")
                    val gMin = l.o.i("gramosMin"); val gMax = l.o.i("gramosMax")
                    // Same rule as the calorie range: the gram range is appended only when its
                    // bounds differ.
                    val rango = if (gMin != gMax) {
                        origen + " · " + fmt(tx(context, "rango %ld–%ld %@"), gMin ?: 0, gMax ?: 0, unidad)
                    } else origen
                    Text(
                        rango, fontSize = 11.sp, color = SEC,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }
                BasicTextField(
                    value = "${l.gramos}", onValueChange = { valor ->
                        l.gramos = valor.filter(Char::isDigit).take(5).toIntOrNull() ?: 0
                    },
                    modifier = Modifier.width(56.dp).clip(RoundedCornerShape(6.dp)).background(Color.White)
                        .border(1.dp, BORDE, RoundedCornerShape(6.dp)).padding(4.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text(" ${l.o.s("unidad") ?: "g"}", fontSize = 13.sp)
            }
        }

        // Corrección por texto
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFFFFAEB)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                tx(context, "¿Se ha equivocado? Escribe aquí lo que es de verdad"),
                fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color(0xFF804D0D),
            )
            OutlinedTextField(
                value = pedido, onValueChange = { pedido = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tx(context, "Ej.: 410 g de puré de lentejas")) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                ),
            )
            // Disabled while saving, so a recalculation cannot start during a save.
            Button(
                onClick = { alRevisar(pedido, lineas, p.toString()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !guardando,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97805)),
            ) { Text(tx(context, "↻ Recalcular")) }
            Text(
                tx(context, "Tus cantidades se respetan tal cual: la IA solo pone los valores del alimento que tú digas. Pon 0 en lo que no quieras guardar."),
                fontSize = 12.sp, color = Color(0xFF804D0D),
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                BotonNegro(tx(context, if (guardando) "Guardando…" else "✓ Guardar"), guardando) {
                    alGuardar(lineas)
                }
            }
            OutlinedButton(onClick = alVolver, shape = RoundedCornerShape(17.dp), modifier = Modifier.height(56.dp)) {
                Text(tx(context, "Otra vez"), color = Tinta.negro)
            }
        }
    }
}
