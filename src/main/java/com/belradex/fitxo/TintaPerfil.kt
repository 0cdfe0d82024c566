package com.belradex.fitxo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Los colores de la pantalla Perfil.
internal object TintaPerfil {
    val medio = Color(0xFF118F83)
    val claro = Color(0xFF3FCFB4)
    val hondo = Color(0xFF04413E)
    val espuma = Color(0xFF96DFCE)
    val primario = Color.Black
    /**
     * An alpha of 0x99 is about 60% opacity. ejemplo (0x4D) is about 30%, and raya (0x4A) about
     * 29%.
     */
    val secundario = Color(0x993C3C43)
    val ejemplo = Color(0x4D3C3C43)
    val raya = Color(0x4A3C3C43)
    /**
     * This is a different red from TintaEntrada.rojo.
     */
    val rojo = Color(0xFFFF3B30)

    // El degradado del botón principal
    val botonVerde = Brush.linearGradient(
        0f to Color(0xFF0E7C74),
        0.55f to Color(0xFF1FAF9C),
        1f to Color(0xFF4CC9B4),
    )

    // La sombra de las tarjetas
    val sombraTarjeta = Color(0xFF143D3D).copy(alpha = 0.07f)
}
