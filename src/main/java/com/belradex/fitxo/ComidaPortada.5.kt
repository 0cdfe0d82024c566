package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

// Content of the day summary card: the calorie header, the macro rows and the micronutrient section.
@Composable
private fun ColumnScope.resumenDelDiaContenido(
    percent: Int?,
    comida: JsonObject,
    total: Int,
    tono: String,
    context: Context,
    kcalObjetivo: Double?,
    expandido: MutableState<Boolean>,
    pendientes: Int,
    micros: List<JsonObject>,
    minerales: List<JsonObject>,
) {
    // Kcal grandes + estado
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the kcal text take the remaining width, and one line keeps the badge
        // aligned beside it.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = Tinta.negro, fontSize = 34.sp, fontWeight = FontWeight.Bold)) {
                    append(miles(total))
                }
                // With no target the denominator reads "— kcal". The target is truncated by toInt,
                // so 2000.9 is formatted as 2000.
                val objetivo = kcalObjetivo?.let { "${miles(it.toInt())} kcal" } ?: "— kcal"
                withStyle(SpanStyle(color = SEC, fontSize = 18.sp)) { append(" / $objetivo") }
            },
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The badge appears only when a percent is known, and is capped for display, so 1500 shows
        // as "999 %".
        percent?.let { p ->
            val neutral = total == 0 || tono == "neutro"
            // Zero intake or a "neutro" tone forces gray, so an empty day never shows a warning
            // color.
            Text(
                "${minOf(p, 999)} %",
                color = if (neutral) ComidaTinta.gris(0.35) else colorTono(tono),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (neutral) ComidaTinta.gris(0.92) else colorTono(tono).copy(alpha = 0.14f))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
    Semaforo(percent, 11.dp)
    // The phrase turns gray at zero intake, and an absent "fraseKcal" renders as empty text.
    Text(s(comida, "fraseKcal") ?: "", color = if (total == 0) SEC else colorTono(tono), fontSize = 15.sp)

    // Proteína
    o(comida, "proteina")?.let { LineaBarra(tx(context, "Proteína"), it) }

    // Líquidos
    o(comida, "liquidos")?.let { LineaBarra(tx(context, "Líquidos"), it) }

    // Hidratos y grasa
    if (o(comida, "macros") == null) {
        // The hidratos/grasa row is drawn only when there is no "macros" object. A missing value
        // leaves just the label.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SEC)) { append(tx(context, "Hidratos ")) }
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(s(comida, "hidratos") ?: "") }
                },
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SEC)) { append(tx(context, "Grasa ")) }
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(s(comida, "grasa") ?: "") }
                },
                fontSize = 15.sp,
            )
        }
        s(comida, "secundarios")?.let { Text(it, color = SEC, fontSize = 12.sp) }
    }

    // "Vitaminas y minerales" — disclosure.
    Row(
        Modifier.fillMaxWidth().clickable { expandido.value = !expandido.value }.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tx(context, "Vitaminas y minerales"), color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The review count appears only when positive. Zero or negative hides the suffix.
        if (pendientes > 0) {
            Text(" ${fmt(tx(context, "· %lld por revisar"), pendientes)}", color = SEC, fontSize = 13.sp)
        }
        Spacer(Modifier.weight(1f))
        // The arrow turns 180 degrees while the section is open, so it points up when expanded.
        Icon(
            Icons.Filled.KeyboardArrowDown, null,
            modifier = Modifier.rotate(if (expandido.value) 180f else 0f),
            tint = SEC,
        )
    }
    if (expandido.value) {
        // Vitaminas y minerales en dos columnas.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Equal weights give both columns the same width, whatever the length of each list.
            Micros(tx(context, "Vitaminas"), micros, Modifier.weight(1f))
            Micros(tx(context, "Minerales"), minerales, Modifier.weight(1f))
        }
        // El enlace se pinta siempre, tenga o no datos.
        Text(
            tx(context, "Ver los 27 y el balance de la semana"),
            color = ComidaTinta.medio,
            fontSize = 11.sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}
