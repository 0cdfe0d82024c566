/*
 * A no-argument click action bound to one item that sends that item's id.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

internal class EnviarAAmigoClick(
    private val enviar: (String) -> Unit,
    private val x: JsonObject,
) : Function0<Unit> {
    override fun invoke() {
        // If the item has no id, nothing is sent.
        val id = x.s("id") ?: return
        enviar(id)
    }
}
