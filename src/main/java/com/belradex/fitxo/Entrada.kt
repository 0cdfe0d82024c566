package com.belradex.fitxo

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Un nodo del menú: con [hijos] abre un submenú, con [accion] ejecuta algo al tocarlo.
 * Una [cabecera] titula un grupo y una [raya] separa entradas.
 */
class Entrada(
    val texto: String,
    val icono: ImageVector? = null,
    val rojo: Boolean = false,
    val apagada: Boolean = false,
    val cabecera: Boolean = false,
    val raya: Boolean = false,
    val hijos: (() -> List<Entrada>)? = null,
    val accion: (() -> Unit)? = null,
)
