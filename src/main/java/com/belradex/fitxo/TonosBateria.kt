/*
 * Turns an optional score into one of four levels and builds a fixed battery palette from that
 * level: liquid gradient stops, surface, border, light border, deep cap, halo and halo strength.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

internal class TonosBateria(score: Int?) {
    /**
     * A null score gives level 3. Otherwise, 60 or more gives 0, 45 gives 1 and 30 gives 2.
     */
    private val nivel = when {
        score == null -> 3
        score >= 60 -> 0
        score >= 40 -> 1
        else -> 2
    }
    val liquido: List<Color> = when (nivel) {
        1 -> listOf(Color(0xFFFFDE8A), Color(0xFFFFC752), Color(0xFFF6AA28))
        2 -> listOf(Color(0xFFFFAA9E), Color(0xFFFF8072), Color(0xFFF05C54))
        else -> listOf(Color(0xFF80F7CE), Color(0xFF58F5BC), Color(0xFF2CE8A0))
    }
    val superficie = Color(when (nivel) {
        1 -> 0xFFFFEEBEL
        2 -> 0xFFFFD6CFL
        else -> 0xFFBEFFE7L
    })
    val borde = Color(when (nivel) {
        1 -> 0xFFF0B646L
        2 -> 0xFFF0786CL
        else -> 0xFF46DCB2L
    })
    val bordeClaro = Color(when (nivel) {
        1 -> 0xFFFFE4AAL
        2 -> 0xFFFFCAC2L
        else -> 0xFFB0F6DEL
    })
    val taponHondo = Color(when (nivel) {
        1 -> 0xFFE8A028L
        2 -> 0xFFE8645AL
        else -> 0xFF34C8A5L
    })
    /**
     * Level 3 shares level 0's colours everywhere else and differs only in its halo colour and its
     * weaker halo strength.
     */
    val halo = Color(when (nivel) {
        1 -> 0xFFFFDE96L
        2 -> 0xFFFFBEB4L
        3 -> 0xFFC8ECE2L
        else -> 0xFF96F8D2L
    })
    val fuerzaHalo = if (nivel == 3) 0.45f else 0.85f
}
