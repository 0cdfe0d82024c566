/*
 * Immutable card value holding id, an EsquiMeteoSemaforo color, sf, titulo and frase; equality
 * compares all five fields.
 */
package com.belradex.fitxo

data class EsquiMeteoTarjeta(val id: String, val color: EsquiMeteoSemaforo, val sf: String, val titulo: String, val frase: String)
