/*
 * Keeps mutable state in one process-wide singleton: a nullable date string, a view name that
 * starts as "comida", and a string-keyed map of nullable JSON objects.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

@Suppress("ktlint", "RedundantVisibilityModifier")
public object ComidaEstado {
    public var fecha: String? = null

    public var vista: String = "comida"

    public var ultima: MutableMap<String, JsonObject?> = mutableMapOf()
}
