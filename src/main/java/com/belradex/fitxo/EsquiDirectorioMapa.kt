/*
 * Opens the ski 3D map from lists of directory markers, either through a replaceable hook or by
 * navigating to a URL. `abrir` first takes the framing and town flag from the markers via
 * `EsquiDirectorioLogica`. It then calls `abrirPlano`, which converts the markers to
 * `EsquiPlano3DMarca`. Only when that hook is null does it navigate to the URL built by `ruta`
 * from the first marker.
 */
package com.belradex.fitxo

import java.util.Locale

/**
 * Abre el **mapa 3D** (`/entrenar/esqui/plano3d`) desde listas del directorio.
 */
object EsquiDirectorioMapa {
    const val RUTA_PLANO = "/entrenar/esqui/plano3d"

    /**
     * Mutable hook; setting it to null makes `abrir` fall back to URL navigation.
     */
    var abrirPlano: ((Navegador, String, List<EsquiDirectorioMarca>, encuadre: List<Double>?, pueblo: Boolean) -> Unit)? =
        { nav, estacion, marcas, encuadre, pueblo ->
            esquiPlano3DAbrir(
                nav,
                estacion,
                marcas.map { EsquiPlano3DMarca(it.id, it.lat, it.lon, it.sf, it.hex, it.texto, it.nombre, it.detalle) },
                encuadre,
                pueblo,
            )
        }

    /**
     * Maps id prefixes to the map's type, e.g. "tienda-5" gives "alquiler"; other ids add no
     * `tipo` parameter.
     */
    fun tipoServicio(id: String): String? = when {
        id.startsWith("restaurante-") -> "restaurante"
        id.startsWith("escuela-") -> "escuela"
        id.startsWith("tienda-") -> "alquiler"
        else -> null
    }

    /** URL sin encuadre pre-calculado; centrada en [marca] si la hay. */
    fun ruta(estacion: String, marca: EsquiDirectorioMarca?, pueblo: Boolean): String = buildString {
        append(RUTA_PLANO).append("?estacion=").append(EsquiDirectorioLogica.codificar(estacion))
        // A non-finite coordinate such as NaN drops the marker, name and type parameters together.
        if (marca != null && marca.lat.isFinite() && marca.lon.isFinite()) {
            // Locale.US keeps a dot as the decimal separator, e.g. 37.0956 gives "37.095600".
            append("&marca=").append(String.format(Locale.US, "%.6f,%.6f", marca.lat, marca.lon))
            append("&nombre=").append(EsquiDirectorioLogica.codificar((marca.nombre ?: marca.texto).take(120)))
            tipoServicio(marca.id)?.let { append("&tipo=").append(it) }
        }
        if (pueblo) append("&pueblo=1")
    }

    /**
     * Abre el plano 3D con [marcas] mediante [abrirPlano]; si no está asignado,
     * navega a la ruta del plano.
     */
    fun abrir(
        nav: Navegador,
        estacion: String,
        marcas: List<EsquiDirectorioMarca>,
        encuadre: List<Double>? = EsquiDirectorioLogica.cajaMarcas(marcas),
        pueblo: Boolean = EsquiDirectorioLogica.todasEnElPueblo(marcas),
    ) {
        // `invoke` yields Unit when the hook is set, so the elvis runs only when `abrirPlano` is
        // null; an empty list then gives a URL with just `estacion`.
        abrirPlano?.invoke(nav, estacion, marcas, encuadre, pueblo)
            ?: nav.abrir(ruta(estacion, marcas.firstOrNull(), pueblo))
    }
}
