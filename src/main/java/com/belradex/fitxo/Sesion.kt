package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Sesión: la clave de acceso guardada cifrada en el dispositivo. */
object Sesion {
    private const val KEY = "clave"
    private var prefs: SharedPreferences? = null
    /** Estado observable por Compose: si hay sesión iniciada. */
    val dentro: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Created on first use and then cached, so only the first call's context counts.
     */
    private fun p(c: Context): SharedPreferences = prefs ?: EncryptedSharedPreferences.create(
        c,
        "fitxo_sesion",
        MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    ).also { prefs = it }

    /**
     * dentro starts false; this syncs it with whatever key survived from a previous launch.
     */
    fun iniciar(c: Context) { dentro.value = clave(c) != null }

    fun clave(c: Context): String? = p(c).getString(KEY, null)

    fun guardar(c: Context, clave: String) {
        // apply() writes in the background, but dentro changes at once.
        p(c).edit().putString(KEY, clave).apply()
        dentro.value = true
    }

    fun salir(c: Context) {
        p(c).edit().remove(KEY).apply()
        dentro.value = false
    }

    /** Sesión caducada: sale solo si aún había una clave guardada. */
    fun caducada(c: Context) {
        // Skipping when no key is stored avoids a redundant write and state change.
        if (clave(c) != null) salir(c)
    }
}
