package com.belradex.fitxo

/** Plano: pistas, servicios, aparcamientos y parques. */
data class EsquiGuiaPlano(
    val pistas: List<EsquiGuiaPista>,
    val servicios: List<EsquiGuiaPunto>,
    val aparcamientos: List<EsquiGuiaPunto>,
    val parques: List<EsquiGuiaParque>
)
