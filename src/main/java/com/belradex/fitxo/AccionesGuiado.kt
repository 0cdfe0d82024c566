package com.belradex.fitxo

// Acciones del flujo guiado de día, empaquetadas en un objeto. Por defecto no hacen nada.
class AccionesGuiado(
    val hecha: (bloque: String, rondas: Int) -> Unit = { _, _ -> },
    val deshacer: (bloque: String, rondas: Int) -> Unit = { _, _ -> },
    val cerrar: () -> Unit = {},
    val avanzado: () -> Unit = {},
    val acabar: () -> Unit = {},
    val salirGuardando: () -> Unit = {},
    val descartar: () -> Unit = {},
    val verResumen: () -> Unit = {},
)
