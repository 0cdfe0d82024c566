package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.JsonObject

/** La clase en curso, guardada como JSON en las preferencias. */
internal object ClaseEnCurso {

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    /** La clase guardada, o null si no hay o no se puede leer. */
    fun leer(c: Context): JsonObject? {
        val s = prefs(c).getString("clase.enCurso", null) ?: return null
        // A stored value that fails to parse, or is not a JSON object, gives null instead of
        // throwing.
        return runCatching { Red.json.parseToJsonElement(s) as JsonObject }.getOrNull()
    }

    /** Guarda la clase; con null la borra. */
    fun poner(c: Context, o: JsonObject?) {
        // The write is queued with apply(), so a read right after in this process already sees it.
        prefs(c).edit().apply {
            if (o == null) remove("clase.enCurso") else putString("clase.enCurso", o.toString())
        }.apply()
    }
}
