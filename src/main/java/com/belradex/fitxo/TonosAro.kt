/*
 * Fixed ring color sets, each with a gradient for the completed part and a color for the figure.
 * The private constructor means only the three shared instances exist.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Tonos de un aro: colores de la parte hecha y color de la cifra. */
class TonosAro private constructor(val hecho: List<Color>, val cifra: Color) {
    companion object {
        val sueno = TonosAro(
            listOf(Color(0xFF6FD0DC), Color(0xFF4BAEEF), Color(0xFF2F8DF5)),
            Color(0xFF2698FB),
        )

        val bienestar = TonosAro(
            listOf(Color(0xFF96DFCE), Color(0xFF3FCFB4), Color(0xFF118F83)),
            Color(0xFF118F83),
        )

        val cumplido = TonosAro(
            listOf(Color(0xFFA3E4B4), Color(0xFF5CCB7A), Color(0xFF2FA552)),
            Color(0xFF2E9E4F),
        )

        /**
         * The capitalized aliases return the same instances. JvmName keeps their getters from
         * clashing with the lowercase ones.
         */
        @get:JvmName("getSuenoAlias") val Sueno get() = sueno
        @get:JvmName("getCumplidoAlias") val Cumplido get() = cumplido
    }
}
