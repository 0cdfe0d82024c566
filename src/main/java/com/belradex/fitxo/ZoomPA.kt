package com.belradex.fitxo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Lógica pura del visor de PA (zoom y desplazamiento), sin Compose.
 */
object ZoomPA {

    /** Zoom al que lleva el doble toque. */
    const val DOBLE_TOQUE = 2.5f

    const val MINIMO = 1f
    const val MAXIMO = 4f

    /** Acota un pellizco a los topes del zoom. Si no es finito
     *  (NaN / infinito) devuelve el mínimo. */
    fun escala(crudo: Float): Float =
        if (crudo.isFinite()) crudo.coerceIn(MINIMO, MAXIMO) else MINIMO

    /** Acota el desplazamiento para que el contenido escalado no deje ver
     *  nada fuera del marco. [rawOffset] es el desplazamiento pedido;
     *  [factorEscala] el zoom actual; [contenido] el tamaño sin zoom;
     *  [marco] el tamaño del área que lo recorta. */
    fun desplazamiento(rawOffset: Offset, factorEscala: Float, contenido: Size, marco: Size): Offset {
        // Half the overflow goes to each side: 400 wide at 2x in a 500 frame allows ±150, and
        // content no larger than the frame cannot move.
        val maxX = maxOf(0f, (contenido.width * factorEscala - marco.width) / 2f)
        val maxY = maxOf(0f, (contenido.height * factorEscala - marco.height) / 2f)
        return Offset(
            minOf(maxX, maxOf(-maxX, rawOffset.x)),
            minOf(maxY, maxOf(-maxY, rawOffset.y)),
        )
    }

    /** Tamaño que mantiene la proporción y cabe entero en el marco.
     *  Sin tamaño real, Size.Zero. */
    fun encajada(contenido: Size, marco: Size): Size {
        // Rejecting non-positive sizes also keeps the divisions below away from zero.
        if (contenido.width <= 0f || contenido.height <= 0f ||
            marco.width <= 0f || marco.height <= 0f) return Size.Zero
        // The smaller ratio wins: 200×100 in 300×300 gives 1.5, so the result is 300×150.
        val r = minOf(marco.width / contenido.width, marco.height / contenido.height)
        return Size(contenido.width * r, contenido.height * r)
    }

    /** Cierra el visor si se arrastró más de 120 dp en vertical. */
    fun cierraAlArrastrar(totDesplazamientoDp: Float): Boolean =
        kotlin.math.abs(totDesplazamientoDp) > 120f

    /** Zoom tras el doble toque: si ya hay zoom se vuelve al mínimo;
     *  si no, se pasa a DOBLE_TOQUE. */
    fun trasDobleToque(zoomActual: Float): Float =
        if (zoomActual > MINIMO + 0.01f) MINIMO else DOBLE_TOQUE
}
