package com.belradex.fitxo

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * El lienzo vivo del mapa: cada cambio (2D/3D, capa, día/noche, contenido)
 * se aplica sobre este mismo estado en vez de sustituir el mapa.
 *
 * Contiene lo genérico del lienzo (encuadre por claves, centrado + seguir,
 * seguido de la ubicación, geometría viva, 3D, capa, encima del mapa). Lo
 * específico de quien lo usa (qué geometría pintar, qué tocar...) lo pone la ficha
 * como listas y callbacks.
 */
class MapaVivo {
    /**
     * Both stay null until a map and style exist. Each pair below keeps a wanted value next to the
     * one already applied, so comparing them shows what still needs applying.
     */
    var mapa: MapLibreMap? = null
    var estilo: Style? = null
    var claveEncuadre: Pair<Any, List<Pair<Double, Double>>>? = null
    var encuadrado: Any? = null                // la clave de encuadre ya aplicada
    var centrar = 0                            // botón de centrar (sube un contador → centra)
    var centrado = 0                           // el último botón de centrar ya aplicado
    var margenInferior = 0                     // dp que tapa el área inferior (p. ej. una tarjeta)
    /**
     * seguido is the applied counterpart of seguir, as encuadrado is of claveEncuadre.
     */
    var seguir: Pair<Double, Double>? = null
    var seguido: Pair<Double, Double>? = null
    var capaPuesta: String? = null             // la capa ya puesta en el mapa
    var encimaPuesto: Pair<Boolean, Boolean>? = null // (caminos, carriles) ya pintados encima
    /**
     * Applied counterpart of tresD. It starts false, matching tresD's default.
     */
    var tresDPuesto = false
    var alTocar: ((Double, Double) -> Unit)? = null
    var alParar: ((Double, Double) -> Unit)? = null
    var alArrastrar: (() -> Unit)? = null      // el usuario movió el mapa a mano

    /** La geometría viva, pintada encima de la capa. */
    var lineas: List<LineaMapa> = emptyList()

    /** Los puntos sueltos. */
    var marcas: List<MarcaMapa> = emptyList()

    /** Caminos y ferrocarriles, encima de la capa. */
    var caminos = false
    /**
     * Together with caminos, this is the wanted state that encimaPuesto records once drawn.
     */
    var carriles = false
    var tresD = false

    /** La capa del mapa. */
    var capa: String = "estandar"
}
