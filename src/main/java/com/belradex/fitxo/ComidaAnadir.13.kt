package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val BORDE = ComidaTinta.gris(0.8)

/** Campo de texto sobre fondo blanco redondeado (estilo app). */
@Composable
private fun CajaTexto(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    minH: Int,
) {
    val context = LocalContext.current
    // The container stays white both focused and unfocused. Only the border colour signals focus.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = minH.dp),
        placeholder = { Text(placeholder, color = ComidaTinta.gris(0.6)) },
        shape = RoundedCornerShape(12.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = ComidaTinta.medio,
                unfocusedBorderColor = BORDE,
            ),
    )
}

/** Botón principal turquesa (píldora). */
@Composable
private fun BotonTurquesa(
    texto: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // RoundedCornerShape(50) means 50 percent of the shorter side, so at 48dp height the corners
    // are 24dp and the ends are fully round.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = ComidaTinta.medio,
                contentColor = Color.White,
            ),
    ) {
        Text(texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Botón con icono + texto y borde discontinuo, para añadir fotos. */
@Composable
private fun BotonFotoMini(
    icono: ImageVector,
    etiqueta: String,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val borde = ComidaTinta.gris(0.8)
    // Order matters: clip comes before background, drawBehind and clickable, so the white fill,
    // the dashed border and the click ripple all stay inside the 14dp rounded shape. The 2dp
    // stroke is centred on the edge, so the clip cuts its outer half and about 1dp shows.
    Column(
        modifier =
            Modifier
                .size(86.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .drawBehind {
                    // Same 14dp radius as the clip, so the dashes follow the clipped corners.
                    val radio = 14.dp.toPx()
                    drawRoundRect(
                        color = borde,
                        cornerRadius = CornerRadius(radio),
                        style =
                            Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                            ),
                    )
                }.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description, because the label text below already names the action.
        Icon(icono, contentDescription = null, modifier = Modifier.size(22.dp), tint = ComidaTinta.gris(0.3))
        Spacer(Modifier.height(5.dp))
        Text(etiqueta, color = ComidaTinta.gris(0.3), fontSize = 12.sp)
    }
}
