/*
 * Keeps JSON objects as text in the private "fitxo_cofre" preferences, one per key; guardar writes
 * them and leer reads them back.
 */
package com.belradex.fitxo

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object SaludCofre {
    fun leer(c: Context, clave: String): JsonObject? {
        // A missing key, or stored text that is not a JSON object, gives null.
        return runCatching {
            val s = c.getSharedPreferences("fitxo_cofre", Context.MODE_PRIVATE).getString(clave, null)
            s?.let { Red.json.parseToJsonElement(it).jsonObject }
        }.getOrNull()
    }

    fun guardar(c: Context, clave: String, o: JsonObject) {
        c.getSharedPreferences("fitxo_cofre", Context.MODE_PRIVATE).edit().putString(clave, o.toString()).apply()
    }
}
