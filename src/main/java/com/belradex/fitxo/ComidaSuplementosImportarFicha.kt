/*
 * Runs the given importer on the trimmed URL, raising ocupado while it runs, then either loads the
 * result into the form or reports an error.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

/** Importa la ficha desde la URL y la deja en el formulario. */
suspend fun importarFicha(
    importar: suspend (String) -> Pair<FichaSup?, String?>,
    context: Context,
    ocupado: MutableState<Boolean>,
    url: MutableState<String>,
    ficha: MutableState<FichaSup>,
    fallo: MutableState<String?>,
    aviso: MutableState<String?>,
) {
    ocupado.value = true
    val (f, err) = importar(url.value.trim())
    // ocupado is lowered before branching, so it ends false on both outcomes.
    ocupado.value = false
    if (f != null) {
        ficha.value = f
        url.value = ""
        fallo.value = null
        // On success, a non-null err is shown as a notice, not as an error.
        aviso.value = err
    } else {
        // With neither a ficha nor a message, a fixed fallback text from tx is shown.
        fallo.value = err ?: tx(context, "No he podido leer esa página.")
    }
}
