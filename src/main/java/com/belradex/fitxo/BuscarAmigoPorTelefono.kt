/*
 * Looks up accounts matching one phone number and refills two observable lists from the reply.
 * Both lists are cleared before filling, so earlier results are dropped even when the request
 * fails.
 */
package com.belradex.fitxo

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun buscarAmigoPorTelefono(tel: String, encontrados: SnapshotStateList<Triple<PersonaAmigo, String, String>>, sinCuenta: SnapshotStateList<Pair<String, String>>, nombre: String) {
    // Wraps the number as a single contact with a fixed id and no emails.
    val contactos = JsonArray(listOf<JsonObject>(Red.obj("id" to "1", "emails" to JsonArray(emptyList()), "telefonos" to JsonArray(listOf<JsonElement>(JsonPrimitive(tel))))))
    // A failed request gives null; it lists no matches and does not mark the contact as without account.
    val r = kotlin.runCatching { Red.post("api/movil/amigos", Red.obj("accion" to "buscar", "contactos" to contactos)) }.getOrNull()
    val lista = r?.let { objs(it, "encontrados") } ?: emptyList()
    encontrados.clear()
    sinCuenta.clear()
    for (o in lista) {
        // Entries that PersonaAmigo.de cannot read are skipped.
        val amigo = PersonaAmigo.de(o) ?: continue
        // Matches without a state string count as new.
        val pendiente = s(o, "estado") ?: "nuevo"
        encontrados.add(Triple(amigo, pendiente, tel))
    }
    if (r != null && lista.isEmpty()) sinCuenta.add(Pair(nombre, tel))
}
