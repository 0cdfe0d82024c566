package com.belradex.fitxo

/** Medida de cuerpo que se pide. */
internal enum class RuedaMedida { Altura, Peso }
