/*
 * Renders a rounded white card that summarizes one meditation session read from a JSON object. The
 * card has a header with an icon, a label and the duration, then an optional background-sound row,
 * then an optional row of calories and heart rate. The flag from Idioma.en picks every label and
 * the bpm/ppm unit. DatoMeditacion draws each small icon-and-value pair in that last row.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * When kcal and bpm are both null the stats row is left out entirely. If only one of them is
 * given, the row still appears with just that item.
 */
@Composable
fun TarjetaMeditacion(
    m: JsonObject,
    kcal: Int? = null,
    bpm: Int? = null
) {
    val en = Idioma.en(LocalContext.current)
    // A null from entero becomes 0. For example, 3599 seconds is formatted by MeditarLogica.texto.
    // At 3600 seconds the stored "duracion" string is used, and texto is used only if that string
    // is null.
    val segundos = entero(m, "segundos") ?: 0
    // Desde una hora se usa la duración guardada, si existe
    val duracion = if (segundos < 3600) MeditarLogica.texto(segundos)
        else s(m, "duracion") ?: MeditarLogica.texto(segundos)
    val sonidoId = s(m, "sonido")
    // Both the stored id "ninguno" and any id not found in MeditarLogica.sonidos give null, so the
    // sound row below is hidden in either case.
    val sonido = sonidoId?.takeIf { it != "ninguno" }?.let { id -> MeditarLogica.sonidos.firstOrNull { it.id == id } }
    // The same shape is shared by clip and border, so the outline follows the same 20 dp corners
    // as the clipped background.
    val forma = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Color.White)
            .border(0.8.dp, Color(0x0F000000), forma)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Tinta.turquesa.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.SelfImprovement, contentDescription = null, modifier = Modifier.size(26.dp), tint = Tinta.turquesa)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(if (en) "Meditation" else "Meditación", color = Tinta.grisTexto, fontSize = 15.sp)
                // With one line and an ellipsis, a long stored duration string is cut off instead
                // of wrapping under the icon.
                Text(duracion, fontSize = 30.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (sonido != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.GraphicEq, contentDescription = null, modifier = Modifier.size(18.dp), tint = Tinta.turquesa)
                Spacer(Modifier.width(10.dp))
                // The label takes weight 1f, which pushes the sound name to the right edge of the
                // row.
                Text(
                    if (en) "Background sound" else "Sonido de fondo",
                    modifier = Modifier.weight(1f),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
                Text(MeditarLogica.nombre(sonido, en), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (kcal != null || bpm != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                kcal?.let { DatoMeditacion(Icons.Outlined.LocalFireDepartment, "$it kcal") }
                // Spanish shows the unit "ppm" and English shows "bpm". The number itself is shown
                // exactly as passed in.
                bpm?.let { DatoMeditacion(Icons.Outlined.Favorite, if (en) "$it bpm" else "$it ppm") }
            }
        }
    }
}

/**
 * Draws a 16 dp tinted icon with the text 6 dp after it. The icon has a null content description,
 * so it carries no text of its own.
 */
@Composable
private fun DatoMeditacion(vector: androidx.compose.ui.graphics.vector.ImageVector, texto: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(16.dp), tint = Tinta.turquesa)
        Spacer(Modifier.width(6.dp))
        Text(texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
