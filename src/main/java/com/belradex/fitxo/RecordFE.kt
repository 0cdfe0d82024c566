/*
 * Value holder pairing a CifraFE list with the relativo flag; data class equality compares both
 * fields.
 */
package com.belradex.fitxo

data class RecordFE(val cifras: List<CifraFE>, val relativo: Boolean)
