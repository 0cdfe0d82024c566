package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Atajo: traducir un literal en un `@Composable` con el idioma del móvil. */
@Composable
fun tEst(es: String): String {
    val ctx = LocalContext.current
    // The language is read from the context on every call and stored before translating, so a
    // language change applies on the next recomposition.
    EsquiEstacionTextos.setIngles(Idioma.en(ctx))
    return EsquiEstacionTextos.t(es)
}

/** Igual que `tEst(es)`, con argumentos de formato. */
@Composable
fun tEst(es: String, vararg a: Any): String {
    val ctx = LocalContext.current
    EsquiEstacionTextos.setIngles(Idioma.en(ctx))
    return EsquiEstacionTextos.f(es, *a)
}
