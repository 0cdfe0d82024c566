package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Campo de texto redondeado con borde fino; muestra la pista mientras el valor esta vacio.
@Composable
private fun CampoRedondeadoReceta(valor: String, alCambiar: (String) -> Unit, hint: String, modifier: Modifier, tamanioTexto: Float = 17f, grosor: FontWeight = FontWeight.Normal, maxLineas: Int = 1) {
    // The same shape is used for the clip and the border, so the border follows the rounded
    // corners.
    val forma = RoundedCornerShape(6.dp)
    BasicTextField(
        value = valor,
        onValueChange = alCambiar,
        modifier = modifier
            .heightIn(min = 32.dp)
            .clip(forma)
            .background(Color.White)
            .border(0.6.dp, ComidaTinta.gris(0.8), forma),
        textStyle = TextStyle(color = Tinta.negro, fontSize = tamanioTexto.sp, fontWeight = grosor),
        singleLine = maxLineas == 1,
        maxLines = maxLineas,
        cursorBrush = SolidColor(ComidaTinta.medio),
        decorationBox = { campo ->
            Box(Modifier.padding(horizontal = 7.dp, vertical = 5.dp), contentAlignment = Alignment.CenterStart) {
                // The hint is drawn only while the value is empty and stays on one line with an
                // ellipsis, even in multiline fields.
                if (valor.isEmpty()) {
                    Text(hint, color = ComidaTinta.gris(0.75), fontSize = tamanioTexto.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // campo() must always be called. Without it the editable text and cursor are never
                // drawn.
                campo()
            }
        }
    )
}

// Boton en forma de capsula; inactivo se pinta con un fondo translucido y texto gris.
@Composable
private fun BotonCapsulaReceta(texto: String, fondo: Color, colorTexto: Color, modifier: Modifier = Modifier, activo: Boolean = true, alto: Dp = 34.dp, tamanioTexto: Float = 17f, grosor: FontWeight = FontWeight.Normal, alPulsar: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // capsule. RoundedCornerShape(50) is a percentage, which gives fully round ends at any height.
    // Padding is last, so it sits inside the tap area.
    Box(
        modifier = modifier
            .height(alto)
            .clip(RoundedCornerShape(50))
            .background(if (activo) fondo else Color(0x14000000))
            .clickable(enabled = activo, onClick = alPulsar)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // When inactive, the text is gray no matter what colorTexto is.
        Text(texto, color = if (activo) colorTexto else ComidaTinta.gris(0.7), fontSize = tamanioTexto.sp, fontWeight = grosor, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Notice shown when AI is not configured. The button only calls alIr.
 */
@Composable
private fun SinIAReceta(alIr: () -> Unit) {
    val context = LocalContext.current
    CajaBlancaComida {
        Text(tx(context, "La IA no está configurada, así que no puedo sacar los ingredientes de un texto. Conecta la tuya o da el permiso para usarla."), color = Color(0xFF8C590D), fontSize = 15.sp)
        BotonCristal(tx(context, "Ajustes → IA e integraciones"), Icons.Filled.Settings) { alIr() }
    }
}
