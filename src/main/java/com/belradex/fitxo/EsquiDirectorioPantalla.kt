package com.belradex.fitxo

import androidx.compose.runtime.Composable

/** Las pantallas del directorio de la estación, por su ruta: la lista de cada servicio o una ficha. */
@Composable
fun EsquiDirectorioPantalla(ruta: String, nav: Navegador) {
    val d = EsquiDirectorioRutas.de(ruta) ?: return
    val ficha = d.ficha
    when (d.servicio) {
        "escuelas" -> if (ficha != null) EsquiEscuelasFicha(d.estacion, ficha, nav, nav.atras) else EsquiEscuelasPantalla(d.estacion, d.web, nav, irAlId = d.abierta)
        "alquiler" -> if (ficha != null) EsquiAlquilerFicha(d.estacion, ficha, nav, nav.atras) else EsquiAlquilerPantalla(d.estacion, d.web, nav, idInicial = d.abierta)
        "restaurantes" -> if (ficha != null) EsquiRestaurantesFicha(d.estacion, ficha, nav, nav.atras) else EsquiRestaurantesPantalla(d.estacion, d.web, nav, idInicial = d.abierta)
        "hoteles" -> if (ficha != null) EsquiHotelesFicha(d.estacion, ficha, nav, nav.atras) else EsquiHotelesPantalla(d.estacion, d.web, nav, idInicial = d.abierta)
        "eventos" -> if (ficha != null) EsquiEventosFicha(d.estacion, ficha, nav, nav.atras) else EsquiEventosPantalla(d.estacion, d.web, nav, fichaInicial = d.abierta)
        else -> EsquiGuiaPantalla(d.estacion, d.web, nav)
    }
}
