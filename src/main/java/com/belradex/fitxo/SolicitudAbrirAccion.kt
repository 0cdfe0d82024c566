/*
 * Navigates to /amigos/solicitud/ plus the request id when invoked.
 */
package com.belradex.fitxo

internal class SolicitudAbrirAccion(private val nav: Navegador, private val solicitud: SolicitudPA) : () -> Unit {
    override fun invoke() {
        nav.abrir("/amigos/solicitud/".plus(solicitud.id));
    }
}
