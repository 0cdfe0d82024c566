/*
 * Passes the given VistaMuro to the controller's cargarVista suspend call.
 */
package com.belradex.fitxo

internal suspend fun cargarVistaMuro(control: AmigosControl, muro: VistaMuro) {
    control.cargarVista(muro)
}
