package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
fun DiaCompactoComida(d: JsonObject, ir: (Int) -> Unit, aHoy: () -> Unit) {
    val ctx = LocalContext.current
    val esHoy = b(d, "esHoy")
    val puedeAvanzar = b(d, "puedeAvanzar")
    Row(
        modifier = Modifier.height(47.dp).cristal().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The full-height 30dp box gives a larger tap target than the icon alone.
        Box(Modifier.width(30.dp).fillMaxHeight().clickable { ir(-1) }, contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = tx(ctx, "Día anterior"),
                tint = SEC,
            )
        }
        Text(
            diaCortoComida(ctx, d),
            color = if (esHoy) Tinta.negro else ComidaTinta.medio,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.clickable(enabled = !esHoy) { aHoy() }.padding(horizontal = 2.dp),
        )
        // Forward taps are ignored when puedeAvanzar is false, and the arrow drops to 30% alpha to
        // show it.
        Box(Modifier.width(30.dp).fillMaxHeight().clickable(enabled = puedeAvanzar) { ir(1) }, contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = tx(ctx, "Día siguiente"),
                tint = SEC.copy(alpha = if (puedeAvanzar) 1f else 0.3f),
            )
        }
    }
}

// Today and yesterday keep their title; other days show a short localized date.
fun diaCortoComida(c: Context, d: JsonObject): String {
    val titulo = s(d, "titulo").orEmpty()
    // The title may arrive either as the Spanish literal or already passed through tx, so both
    // forms are checked to keep yesterday's title.
    if (b(d, "esHoy") || titulo == "Ayer" || titulo == tx(c, "Ayer")) {
        return titulo
    }
    val f = s(d, "fecha") ?: return titulo
    // Anything that is not an ISO date (yyyy-MM-dd) fails parsing and falls back to the title;
    // dots are stripped because abbreviated month and day names can include them.
    return runCatching { LocalDate.parse(f) }.getOrNull()
        ?.format(DateTimeFormatter.ofPattern("EEE d MMM", if (Idioma.en(c)) Locale.ENGLISH else Locale("es", "ES")))
        ?.replace(".", "")
        ?: titulo
}
