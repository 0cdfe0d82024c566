/*
 * Immutable data record that gets equals, hashCode and copy from its constructor fields; only sf
 * is non-null.
 */
package com.belradex.fitxo

data class EsquiMeteoTiempo(
    val titulo: String?,
    val sf: String,
    val temp: Double?,
    val max: Double?,
    val min: Double?
)
