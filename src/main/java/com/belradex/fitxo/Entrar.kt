/*
 * Shared Compose pieces for the entry screen: the screen itself delegates to PantallaEntrarCuenta,
 * a two-colour wordmark sized by one integer, and a wide dark action button. The logo and the
 * button take their colours from Tinta.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pantalla de acceso: muestra la entrada con cuenta.
@Composable
fun PantallaEntrar() = PantallaEntrarCuenta()

// Logotipo FitXO: "Fit" en negro y "XO" en el color del logo.
@Composable
fun LogoFitXO(tamano: Int) {
    // Font size is tamano in sp, and letter spacing tightens in step with it: tamano 34 gives
    // -1.sp and tamano 68 gives -2.sp.
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Tinta.negro)) { append("Fit") }
            withStyle(SpanStyle(color = Tinta.logoXO)) { append("XO") }
        },
        fontSize = tamano.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-tamano / 34f).sp,
    )
}

// Botón negro a lo ancho que se atenúa y muestra un cargador mientras espera.
@Composable
fun BotonNegro(texto: String, cargando: Boolean = false, habilitado: Boolean = true, onClick: () -> Unit) {
    // Loading also disables the button, so taps during the wait never reach onClick.
    val activo = habilitado && !cargando
    // The disabled colours keep white content and put the container at 35% alpha. Both disabled
    // cases, habilitado false or cargando true, dim the button the same way.
    Button(
        onClick = onClick,
        enabled = activo,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(17.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Tinta.botonNegro,
            contentColor = Color.White,
            disabledContainerColor = Tinta.botonNegro.copy(alpha = 0.35f),
            disabledContentColor = Color.White,
        ),
    ) {
        // While loading, the 22dp spinner takes the label's place, so texto is hidden until
        // cargando turns false.
        if (cargando) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(texto, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
