package com.belradex.fitxo

/**
 * Un aviso del tiempo por días (nieve arriba hoy, nieve hasta Pradollano mañana...). [nieve] marca
 * los que reportan nieve, frente a los de sólo lluvia.
 */
data class EsquiAvisoTiempo(val texto: String, val nieve: Boolean)
