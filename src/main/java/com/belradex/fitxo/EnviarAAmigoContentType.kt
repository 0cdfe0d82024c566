/*
 * Turns a per-item content-type function into an index-based one by looking each index up in
 * items.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

class EnviarAAmigoContentType(
    private val contentType: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        val contentTypeOf = contentType
        // An index outside items throws.
        val item = items[p1]
        return contentTypeOf(item)
    }
}
