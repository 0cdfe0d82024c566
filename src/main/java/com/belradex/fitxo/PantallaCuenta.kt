package com.belradex.fitxo

/**
 * Private, so only this file can refer to these states.
 */
private enum class PantallaCuenta { Entrada, Registro, Revisa }
