package com.belradex.fitxo

import android.content.Context

/**
 * Dice una frase por voz en el idioma pedido, a través de [GpsVoz].
 */
object GuiadoVoz {
    fun decir(c: Context, frase: String, enIngles: Boolean) {
        // Blank phrases are dropped here and never reach GpsVoz.
        if (frase.isBlank()) return
        GpsVoz.decir(c.applicationContext, frase, enIngles)
    }

    fun callar(c: Context) {
        GpsVoz.callar(c.applicationContext)
    }
}
