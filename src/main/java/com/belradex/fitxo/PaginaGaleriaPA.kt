/*
 * Sealed set of gallery page variants: a loaded bitmap, two URL-based kinds, or map points with an
 * optional image.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.ImageBitmap

sealed class PaginaGaleriaPA {
    data class Imagen(val img: ImageBitmap) : PaginaGaleriaPA()
    data class Foto(val url: String) : PaginaGaleriaPA()
    data class Muneco(val url: String) : PaginaGaleriaPA()
    data class Mapa(val puntos: List<Pair<Double, Double>>, val imagen: String?) : PaginaGaleriaPA()
}
