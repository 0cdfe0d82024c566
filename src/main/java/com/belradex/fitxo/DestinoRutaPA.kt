/*
 * Closed set of destinations: eight data classes each carry strings (VueltaConexion also a string
 * map) and two data objects carry nothing, so a when over them can be exhaustive.
 */
package com.belradex.fitxo

sealed class DestinoRutaPA {
    data class Pantalla(val ruta: String) : DestinoRutaPA()

    data class Progreso(val pagina: String) : DestinoRutaPA()

    data class Documento(val ruta: String) : DestinoRutaPA()

    data class Otra(val ruta: String) : DestinoRutaPA()

    data class VueltaConexion(val p: String, val q: Map<String, String>) : DestinoRutaPA()

    data class Compartir(val url: String) : DestinoRutaPA()

    data class Conectar(val p: String) : DestinoRutaPA()

    data class Fuera(val url: String) : DestinoRutaPA()

    data object Salir : DestinoRutaPA()

    data object Nada : DestinoRutaPA()
}
