package com.belradex.fitxo

/** Opción de la hoja del perfil. */
private class OpcionHojaPerfil(val texto: String, val rojo: Boolean = false, val accion: () -> Unit)
