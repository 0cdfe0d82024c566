package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Estado compartido de la página de Salud elegida.
object SaludEstado {
    // Página de Salud abierta ahora mismo; null si no hay ninguna.
    val elegida: MutableState<String?> = mutableStateOf(null)

    private var leida = false

    // Lee una vez la última página usada (persistida).
    fun iniciar(c: Context) {
        // Only the first call reads preferences; later calls return at once, even if the page has
        // since been cleared.
        if (leida) return
        leida = true
        // A page already set through elegir before this first read is kept and not replaced by the
        // stored one.
        if (elegida.value == null) {
            elegida.value = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
                .getString("salud.pagina", null)
        }
    }

    // Apunta la página abierta y la recuerda (también para la próxima vez).
    fun elegir(c: Context?, id: String) {
        // The state changes even with a null context, but then nothing is stored, so the next
        // launch restores the previous page.
        elegida.value = id
        c?.getSharedPreferences("fitxo", Context.MODE_PRIVATE)?.edit()
            ?.putString("salud.pagina", id)?.apply()
    }
}
