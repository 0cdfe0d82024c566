/*
 * Fixed set of three account screen states: Entrada, Registro and Revisa.
 */
package com.belradex.fitxo

enum class PantallaCuenta { Entrada, Registro, Revisa }
