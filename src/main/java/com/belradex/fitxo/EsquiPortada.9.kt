package com.belradex.fitxo

import androidx.compose.runtime.Composable

/** Despachador central de las rutas de estación de esquí: decide la pantalla por ruta. */
@Composable
fun PantallaEsquiEstacion(ruta: String, nav: Navegador) {
    // Dispatch ignores the query, so "/entrenar/esqui/ficha?id=4" still opens the ficha screen.
    when (ruta.substringBefore('?')) {
        "/entrenar/esqui/lista" -> EsquiEstacionListaPantalla(ruta, nav)
        "/entrenar/esqui/ficha" -> EsquiEstacionFichaPantalla(ruta, nav)
        "/entrenar/esqui/info" -> EsquiInfoPantalla(ruta, nav)
        "/entrenar/esqui/meteo" -> EsquiMeteoPantalla(ruta, nav)
        else -> EsquiPortadaPantalla(nav)
    }
}

fun esRutaEsquiEstacion(ruta: String): Boolean {
    val base = ruta.substringBefore('?')
    // Must match the when branches above; the bare base path reaches the cover screen through
    // else.
    return base == "/entrenar/esqui" || base in setOf(
        "/entrenar/esqui/lista", "/entrenar/esqui/ficha",
        "/entrenar/esqui/info", "/entrenar/esqui/meteo"
    )
}
