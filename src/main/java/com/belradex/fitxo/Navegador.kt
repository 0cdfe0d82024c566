package com.belradex.fitxo

/** Callbacks de navegación: abrir un destino y volver atrás. */
class Navegador(
    val abrir: (String) -> Unit,
    val atras: () -> Unit,
)
