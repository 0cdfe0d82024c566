@file:JvmName("EsquiDirectorioTextosKt")

package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Traductor ES→EN de la guía, recordado mientras no cambie el idioma. */
@Composable
fun esquiDirectorioTraductor(): (String) -> String {
    val context = LocalContext.current
    val en = Idioma.en(context)
    // Keyed on en, so the lambda keeps its identity across recompositions until the language
    // changes.
    return remember(en) { { s: String -> EsquiDirectorioTextos.t(en, s) } }
}
