package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Ancho lógico mínimo, en dp, que debe tener la pantalla.
const val ANCHO_MINIMO_DP = 380f

// Tope del escalado de fuente del sistema.
const val LETRA_MAXIMA = 1.1f

// Estilos de Material por defecto sin espaciado entre letras y con el
// interlineado sin especificar.
private val LETRA_IPHONE = Typography().let { t ->
    Typography(
        displayLarge = t.displayLarge.comoIphone(),
        displayMedium = t.displayMedium.comoIphone(),
        displaySmall = t.displaySmall.comoIphone(),
        headlineLarge = t.headlineLarge.comoIphone(),
        headlineMedium = t.headlineMedium.comoIphone(),
        headlineSmall = t.headlineSmall.comoIphone(),
        titleLarge = t.titleLarge.comoIphone(),
        titleMedium = t.titleMedium.comoIphone(),
        titleSmall = t.titleSmall.comoIphone(),
        bodyLarge = t.bodyLarge.comoIphone(),
        bodyMedium = t.bodyMedium.comoIphone(),
        bodySmall = t.bodySmall.comoIphone(),
        labelLarge = t.labelLarge.comoIphone(),
        labelMedium = t.labelMedium.comoIphone(),
        labelSmall = t.labelSmall.comoIphone(),
    )
}

/**
 * An unspecified line height falls back to the font's own line height.
 */
private fun TextStyle.comoIphone() = copy(
    letterSpacing = 0.sp,
    lineHeight = TextUnit.Unspecified,
)

// Reescala una densidad para que el ancho lógico ([anchoPx] / densidad) nunca
// baje de ANCHO_MINIMO_DP: si la pantalla es más estrecha que eso, los dp rinden
// menos píxeles y todo se escala igual hacia abajo; si es más ancha, no se toca.
// anchoPx = 0 (métrica aún no disponible) → la densidad queda intacta.
// La escala de fuente se acota a LETRA_MAXIMA.
fun densidadConTope(d: Density, anchoPx: Int): Density = Density(
    density = if (anchoPx > 0) minOf(d.density, anchoPx / ANCHO_MINIMO_DP) else d.density,
    fontScale = minOf(d.fontScale, LETRA_MAXIMA),
)

// Fondo de pantalla completa: color papel con una franja superior de degradado
// horizontal que se funde hacia abajo con el papel.
@Composable
fun FondoFitXO(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxSize().background(Tinta.papel)) {
        // The second background draws over the first, so the vertical fade covers the colour band.
        // At the bottom it turns to opaque paper.
        Box(
            Modifier
                .fillMaxWidth()
                .height(640.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFA8E6E6), Color(0xFFDBDBF5), Color(0xFFFCD4DB))
                    )
                )
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.3f to Tinta.papel.copy(alpha = 0.5f),
                        0.62f to Tinta.papel.copy(alpha = 0.8f),
                        1f to Tinta.papel,
                    )
                )
        )
        // Box stacks children in order, so the content sits above the band.
        content()
    }
}

// Envuelve la UI con la densidad acotada, el colorScheme claro y la escala de texto
// LETRA_IPHONE.
@Composable
fun TemaFitXO(content: @Composable () -> Unit) {
    // Read before the provider below replaces it, so this is the system density.
    val densidad = LocalDensity.current
    // This is the full display width in physical pixels, not this composable's own size.
    val anchoPx = LocalContext.current.resources.displayMetrics.widthPixels
    // Keyed on both inputs, so a rotation or resize that changes the width recomputes it. Example:
    // 1080 px at density 3.0 is 360 dp, so density becomes 1080 / 380 ≈ 2.84 and the width reads
    // 380 dp. A font scale of 1.3 becomes 1.1.
    val densidadTope = remember(densidad, anchoPx) { densidadConTope(densidad, anchoPx) }
    // Everything inside, MaterialTheme included, converts dp and sp with the capped density. Only
    // the system density read above sees the uncapped value.
    CompositionLocalProvider(LocalDensity provides densidadTope) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = Tinta.turquesa,
                onPrimary = Color.White,
                background = Tinta.papel,
                surface = Tinta.tarjeta,
                onSurface = Tinta.negro,
            ),
            typography = LETRA_IPHONE,
            content = content,
        )
    }
}
