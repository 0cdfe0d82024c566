package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Secondary text colour.
private val SEC = Color(0xFF8A8A8E)

/**
 * Whole card is tappable and calls onAnadir; the text only suggests searching below.
 */
@Composable
private fun MenuCasa(texto: String, onAnadir: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ComidaTinta.espuma.copy(alpha = 0.35f))
            .border(
                1.dp, ComidaTinta.medio.copy(alpha = 0.3f),
                RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onAnadir)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            tx(context, "HOY TOCA EN CASA"),
            color = ComidaTinta.hondo,
            fontWeight = FontWeight.SemiBold ,
            fontSize = 11.sp,
            letterSpacing = 1.sp,
        )
        Text(
            texto, fontSize = 15.sp,
            fontWeight = FontWeight.Medium ,
        )
        Text(
            tx(context, "Búscalo abajo para añadirlo, o registra otra cosa."),
            color = SEC,
            fontSize = 12.sp,
        )
    }
}

/** Fila de alimento. */
@Composable
fun FilaAlimento(
    a: JsonObject,
    modifier: Modifier = Modifier,
    tocar: () -> Unit,
) {
    val context = LocalContext.current
    // Missing grams count as 0, so the calorie figure below is 0 as well.
    val gramos = i(a, "gramos") ?: 0
    // Clip comes before background and clickable so both follow the rounded corners; clickable
    // before padding makes the padded area tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(
                1.dp, ComidaTinta.gris(0.88),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = tocar)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ComidaImagen(
            rutaFotoAlimento(
                s(a, "id") ?: "",
                s(a, "fotoKey"),
            ),
            40.dp,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Medium )) {
                        append("＋ ${s(a, "nombre") ?: ""}")
                    }
                    // The brand and its separator are added only when the field is present, so no
                    // stray " · " appears.
                    val marca = s(a, "marca")
                    if (marca != null) {
                        withStyle(SpanStyle(color = SEC)) { append(" · $marca") }
                    }
                },
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Without a unit, the amount is shown in grams.
            val unidad = s(a, "unidad") ?: "g"
            // Multiplies before dividing so integer division drops only the final fraction:
            // kcal100 250 and 30 g give 7500 / 100 = 75, while 55 and 3 g give 165 / 100 = 1. A
            // missing kcal100 shows 0.
            val kcal = ((i(a, "kcal100") ?: 0) * gramos) / 100
            // The note carries its own separator, so an absent note leaves the line ending at
            // "kcal".
            val nota = s(a, "nota")?.let { " · $it" } ?: ""
            Text(
                "$gramos $unidad · $kcal kcal$nota",
                color = SEC,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
