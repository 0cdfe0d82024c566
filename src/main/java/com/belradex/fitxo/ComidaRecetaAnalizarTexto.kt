package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

// Detrás del cuadro: manda el texto y mete lo que responda dentro de la
// receta; las líneas nuevas se juntan con las que ya había.
suspend fun analizarTexto(
    context: Context,
    texto: String,
    haciendo: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>,
    lineas: MutableState<List<LineaReceta>>,
) {
    haciendo.value = tx(context, "La IA está leyendo lo que has escrito…")
    // Set before the request and reset in finally, so it clears on success, server error or
    // exception.
    ocupado.value = true
    try {
        val resp = Red.post(
            "api/movil/receta",
            Red.obj("accion" to "desdeTexto", "texto" to texto)
        )
        // A server error takes priority and any returned lines are ignored.
        val error = resp.s("error")
        if (error != null) {
            fallo.value = error
        } else {
            val nuevas = resp.objs("lineas").map { LineaReceta.deJson(it) }
            // An empty result keeps the current recipe untouched and reports nothing found.
            if (nuevas.isNotEmpty()) {
                lineas.value = RecetaLogica.juntar(lineas.value, nuevas)
                fallo.value = null
            } else {
                fallo.value = tx(context, "No he encontrado ningún alimento en lo que has escrito.")
            }
        }
    } catch (e: Exception) {
        // An exception without a message still reports a generic error.
        fallo.value = e.message ?: tx(context, "No se ha podido")
    } finally {
        ocupado.value = false
    }
}
