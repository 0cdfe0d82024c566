package com.belradex.fitxo

/** Enlaces y atribución adicionales de la estación. */
data class EsquiEstacionExtras(
    val enlaces: List<EsquiEstacionFicha.Enlace> = emptyList(),
    val atribucion: String? = null,
)
