package com.belradex.fitxo

/** Lleva a revisar la siguiente solicitud pendiente, una sola vez. */
object SolicitudAlAbrirPA {
    private var mirada = false

    fun mirar(nav: Navegador) {
        if (mirada) return
        val pa = SolicitudesPA.siguiente() ?: return
        // Set only when a request exists, so a call with none pending allows a later retry.
        mirada = true
        nav.abrir("/amigos/solicitud/${pa.id}")
    }
}
