package com.belradex.fitxo

/** Opciones sobre la foto, con su texto. */
enum class OpcionFoto(val texto: String) {
    /**
     * Each constant carries its own label, so no separate lookup is needed.
     */
    ELEGIR("Elegir foto"),
    HACER("Hacer foto"),
    QUITAR("Quitar foto")
}
