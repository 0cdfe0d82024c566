package com.belradex.fitxo

// Grupo de pistas con título, detalle opcional y color.
data class EsquiEstacionGrupo(val id: String, val titulo: String, val detalle: String?, val hex: String?, val pistas: List<EsquiEstacionFicha.Pista>)
