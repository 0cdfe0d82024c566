/*
 * Captures the station, hotel, id, context and name so that a no-argument callback can later run
 * esquiHotelesHotelAccion with them.
 */
package com.belradex.fitxo

import android.content.Context

class EsquiHotelesHotelAction(
    private val estacion: String,
    private val hotel: EsquiHotelesVM.Hotel,
    private val id: String,
    private val context: Context,
    private val nombre: String
) : () -> Unit {

    override fun invoke() {
        esquiHotelesHotelAccion(estacion, hotel, id, context, nombre)
    }
}
