/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

class EnviarAAmigoKey(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        val keyOf = key
        val item = items[p1]
        return keyOf(item)
    }
}
