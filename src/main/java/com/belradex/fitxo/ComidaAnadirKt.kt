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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SEC = Color(0xFF8A8A8E)

// One dish row: image, name and description; the whole row is clickable.
@Composable
private fun FilaPlato(
    nombre: String,
    descripcion: String,
    fotoUrl: String,
    fotoTamanoDp: Int,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {

    val contexto = LocalContext.current
    val borderShape = RoundedCornerShape(12.dp)
    // Modifier order matters: clip comes before background and clickable, so the white fill and
    // the press ripple stay inside the rounded corners. Padding comes last, so the clickable area
    // includes the inner padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(borderShape)
            .background(Color.White)
            .border(1.dp, borderColor, borderShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ComidaImagen(
            fotoUrl, fotoTamanoDp.dp
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text only the width left after the image and spacer, so long text is
        // cut with an ellipsis instead of pushing past the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment=Alignment.Start) {
            Text(
                text = "＋ ${nombre}",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The description is capped at two lines, and the name at one, which keeps the row
            // height bounded.
            Text(
                text = descripcion,
                color = SEC,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
