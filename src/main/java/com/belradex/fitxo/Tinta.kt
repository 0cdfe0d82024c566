package com.belradex.fitxo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Paleta de colores común a las pantallas.
internal object Tinta {
    // Los fondos
    val papel = Color(0xFFFBFAF7)
    val tarjeta = Color(0xFFFFFFFF)

    val negro = Color(0xFF070B17)
    val botonNegro = Color(0xFF0D0E0F)
    /**
     * These are two different greys. grisTexto is the darker one.
     */
    val gris = Color(0xFF8A8C99)
    val grisTexto = Color(0xFF6F7280)

    val turquesa = Color(0xFF02A092)

    val turquesaClaro = Color(0xFF17C3B0)

    /**
     * This is a separate teal from turquesa and turquesaClaro, so changing those leaves the logo
     * as it is.
     */
    val logoXO = Color(0xFF03BBA7)

    val verdeSelector = Color(0xFF34C759)

    // Los semáforos y los avisos
    val bien = Color(0xFF16A34A)
    val aviso = Color(0xFFD97706)
    val mal = Color(0xFFDC2626)
    val info = Color(0xFF2563EB)

    // El degradado del botón principal
    val botonVerde = Brush.linearGradient(
        0f to Color(0xFF0E7C74),
        0.55f to Color(0xFF1FAF9C),
        1f to Color(0xFF4CC9B4),
    )

    // Los mismos colores con los nombres con que también se llaman.
    @get:JvmName("getNegroAlias") val Negro = negro
    @get:JvmName("getTarjetaAlias") val Tarjeta = tarjeta
    @get:JvmName("getGrisAlias") val Gris = gris
    @get:JvmName("getGrisTextoAlias") val GrisTexto = grisTexto
    @get:JvmName("getTurquesaAlias") val Turquesa = turquesa
    val texto = negro
    val textoTenue = gris
    val textoSecundario = grisTexto
    val acento = turquesa
    val negro05 = negro.copy(alpha = 0.05f)
    val negro10 = negro.copy(alpha = 0.10f)
}
