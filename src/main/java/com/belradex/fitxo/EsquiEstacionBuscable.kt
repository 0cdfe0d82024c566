package com.belradex.fitxo

/** Una estación preparada para buscar, con su elegido ya resuelto. */
data class EsquiEstacionBuscable(
    val elegido: EsquiEstacionElegido,
    val n: String?,
    val nombre: String,
    val clave: String,
    val categoria: String,
)
