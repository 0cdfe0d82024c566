/*
 * A single process-wide String-to-String map that iterates in insertion order.
 */
package com.belradex.fitxo

object CorrerMemoria {
    val vista: MutableMap<String, String> = LinkedHashMap()
}
