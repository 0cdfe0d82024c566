package com.belradex.fitxo

/** Tipos de vibración del GPS. */
enum class VibraGps { AVISO, EXITO, MITAD }
