/*
 * Bundles nullable fecha, sesion, unidad and nota strings with a SerieFE list.
 */
package com.belradex.fitxo

data class UltimaFE(val fecha: String?, val sesion: String?, val unidad: String?, val series: List<SerieFE>, val nota: String?)
