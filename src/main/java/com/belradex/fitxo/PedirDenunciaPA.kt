package com.belradex.fitxo

/* Datos para pedir una denuncia: tipo, objeto, qué y nombre. */
data class PedirDenunciaPA(
    val tipo: String, val objeto: String, val que: String, val nombre: String,
)
