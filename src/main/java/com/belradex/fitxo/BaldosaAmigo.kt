package com.belradex.fitxo

/**
 * Una baldosa de amigos con su título, [sf], ruta y un [aviso] opcional.
 */
internal data class BaldosaAmigo(
    val titulo: String,
    val sf: String,
    val ruta: String?,
    val aviso: String? = null,
)
