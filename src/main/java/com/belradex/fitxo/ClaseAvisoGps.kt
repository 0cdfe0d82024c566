/*
 * Closed set of notice kinds that a `when` can cover exhaustively; every kind is a singleton data
 * object except CuentaTramo, the only one that holds data.
 */
package com.belradex.fitxo

/** Qué clase de aviso es. */
sealed class ClaseAvisoGps {
    data object Empieza : ClaseAvisoGps()
    data object Terminado : ClaseAvisoGps()
    data object Pausa : ClaseAvisoGps()
    data object Navegacion : ClaseAvisoGps()
    data object ObjetivoCumplido : ClaseAvisoGps()
    data object MitadSesion : ClaseAvisoGps()
    data object MitadMeta : ClaseAvisoGps()
    data object FinSesion : ClaseAvisoGps()
    data object UltimoKm : ClaseAvisoGps()
    data object Entrenador : ClaseAvisoGps()
    data object Record : ClaseAvisoGps()
    data object RitmoMeta : ClaseAvisoGps()
    data object Km : ClaseAvisoGps()
    data object Accion : ClaseAvisoGps()
    data object Tramo : ClaseAvisoGps()
    data object UnMinuto : ClaseAvisoGps()
    /**
     * Two CuentaTramo values are equal only when their marca matches, so each marca gives a
     * distinct value.
     */
    data class CuentaTramo(val marca: Int) : ClaseAvisoGps()
}
