/*
 * Holds a group as an id, a label and its member ids.
 */
package com.belradex.fitxo

data class GrupoPG(val id: String, val label: String, val ids: List<String>)
