/*
 * Bundles the route guidance display: a state, an optional turn, title, detail and remaining text.
 */
package com.belradex.fitxo

data class VistaGuia(
    val estado: Estado,
    val giro: GiroRuta?,
    val titulo: String,
    val detalle: String,
    val quedan: String?,
) {
    enum class Estado { HACIA_LA_RUTA, EN_RUTA, FUERA, LLEGADO }
}
