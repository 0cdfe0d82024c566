/*
 * Holds an event's calendar span: an all-day flag plus start and end values.
 */
package com.belradex.fitxo

data class EsquiEventosFechas(val todoElDia: Boolean, val inicio: Long, val fin: Long)
