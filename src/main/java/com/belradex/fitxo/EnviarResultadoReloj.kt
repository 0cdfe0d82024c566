/*
 * Turns the boolean from RelojArranque.alReloj into a note for the user, in English when en is set
 * and in Spanish otherwise, and clears the sending flag.
 */
package com.belradex.fitxo

private suspend fun enviarResultadoReloj(
    contexto: android.content.Context, tipo: String, en: Boolean, mandando: androidx.compose.runtime.MutableState<Boolean>, nota: androidx.compose.runtime.MutableState<String>,
) {
    val ok = RelojArranque.alReloj(contexto, tipo)
    // The sending flag is cleared once alReloj returns, whether or not it succeeded.
    mandando.value = false
    // Success and en together pick one of four messages; for example, ok=false with en=true gives
    // the English retry hint.
    nota.value = when {
        ok && en -> "It's on your watch: start it there with a tap."
        ok -> "Ya está en el reloj: empiézalo allí con un toque."
        en -> "The watch didn't answer. Open FitXO on your watch and try again."
        else -> "El reloj no ha contestado. Abre FitXO en el reloj y vuelve a probar."
    }
}
