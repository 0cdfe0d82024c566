/*
 * Calls RelojArranque.cerrarEspejo only when the live state equals "parado".
 */
package com.belradex.fitxo

private fun cerrarEspejoSiParado(estadoVivo: String) { if (estadoVivo == "parado") RelojArranque.cerrarEspejo() }
