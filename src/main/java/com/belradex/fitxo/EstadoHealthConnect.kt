package com.belradex.fitxo

/**
 * Conexión con Salud Conectada (Health Connect).
 */
data class EstadoHealthConnect(
    val sdk: Int,         // 3 = SDK disponible
    val concedidos: Int,
    val total: Int,
    val fondo: Boolean,
    val ultima: Long
) {
    /**
     * Only an SDK status of 3 counts as installed; any other value reads as absent.
     */
    val instalado: Boolean get() = sdk == 3
    /** Conectado = instalado y con algún permiso concedido. */
    val conectado: Boolean get() = instalado && concedidos > 0
}
