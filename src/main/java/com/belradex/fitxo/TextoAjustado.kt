package com.belradex.fitxo

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Texto que encoge su tamaño poco a poco mientras no cabe o mientras algún salto de renglón
 * parte una palabra, sin bajar de [tamanoMinimo].
 *
 * No se pinta hasta que el tamaño queda ajustado, para que no se vea el salto entre tamaños.
 */
@Composable
internal fun TextoAjustado(
    texto: String,
    tamano: Float,
    tamanoMinimo: Float,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    align: TextAlign? = null,
    // Con más de una línea se deja partir el texto en renglones.
    maxLines: Int = 1,
) {
    // Keyed on texto and tamano, so a new text or base size restarts from scale 1. The font size
    // is tamano * escala, and escala never goes below tamanoMinimo.
    var escala by remember(texto, tamano) { mutableFloatStateOf(1f) }
    // Reset with the same keys, so the text stays hidden again while the new value is being
    // fitted.
    var ajustado by remember(texto, tamano) { mutableStateOf(false) }
    Text(
        text = texto,
        modifier = modifier.drawWithContent { if (ajustado) drawContent() },
        color = color,
        fontSize = (tamano * escala).sp,
        fontWeight = weight,
        letterSpacing = letterSpacing,
        textAlign = align,
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines > 1,
        maxLines = maxLines,
        onTextLayout = { r ->
            // ¿Algún salto de renglón cae entre dos letras de la misma palabra?
            val parte = (0 until r.lineCount - 1).any { renglon ->
                val fin = r.getLineEnd(renglon)
                // This range keeps both fin - 1 and fin inside the string. A letter on each side
                // of a line end means a word was split.
                fin in 1 until texto.length &&
                    texto[fin - 1].isLetter() && texto[fin].isLetter()
            }
            if ((r.hasVisualOverflow || parte) && escala > tamanoMinimo) {
                // Each pass shrinks by 6%. With tamano 20 that gives 20, 18.8, then 17.67 sp,
                // stopping at tamanoMinimo. The new escala causes a fresh layout, so this callback
                // runs again.
                escala = max(tamanoMinimo, escala * 0.94f)
            } else {
                // Reached when the text fits or the floor is hit. It is then drawn, with an
                // ellipsis if it still overflows.
                ajustado = true
            }
        },
    )
}
