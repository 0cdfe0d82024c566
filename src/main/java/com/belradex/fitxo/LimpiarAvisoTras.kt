package com.belradex.fitxo

/** Quita el aviso a los 6 s, salvo que ya lo haya sustituido otro. */
private suspend fun limpiarAvisoTras(mensaje: String) {
    // Runs only after the 6 s have passed, so a newer notice can replace this one first.
    kotlinx.coroutines.delay(6000)
    // Compares by text, so an identical newer notice is also cleared.
    if (RelojArranque.aviso.value == mensaje) RelojArranque.aviso.value = null
}
