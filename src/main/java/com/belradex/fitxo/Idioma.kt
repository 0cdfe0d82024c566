package com.belradex.fitxo

import android.content.Context
import java.util.Locale

// Idioma de la INTERFAZ de la app. Preferencia local en SharedPreferences;
// por defecto es español salvo que el teléfono esté en inglés.
object Idioma {
    private const val CLAVE = "idiomaApp"

    fun actual(c: Context): String {
        val sp = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        // A saved choice always wins; otherwise only an English device locale gives "en", and any
        // other gives "es".
        return sp.getString(CLAVE, null) ?: if (Locale.getDefault().language == "en") "en" else "es"
    }

    fun guardar(c: Context, i: String) {
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).edit().putString(CLAVE, i).apply()
    }

    fun en(c: Context): Boolean = actual(c) == "en"
}
