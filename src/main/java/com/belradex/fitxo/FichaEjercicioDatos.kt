package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * Datos de la Ficha de ejercicio tal y como llegan del servidor.
 */
data class FichaEjercicioDatos(
    val titulo: String,
    val apellido: String?,
    val subtitulo: String?,
    val foto: String?,
    val video: String?,
    val insignia: String?,
    val principal: String?,
    val secundarios: String?,
    val material: String?,
    val enlaceTexto: String?,
    val enlaceRuta: String?,
    val anadir: JsonObject?,
    val anadirTexto: String?,
    val yaEnSesion: String?,
    val rutinas: RutinasFE?,
    val favorito: Boolean,
    val favoritoAccion: JsonObject?,
    val ultima: UltimaFE?,
    val notas: NotasFE?,
    val record: RecordFE?,
    val usadas: Set<Int>,
    val indiceMedia: Int,
) {
    /** Posiciones anteriores a indiceMedia (y menores que total) que no están en usadas. */
    fun antes(total: Int): List<Int> =
        (0 until minOf(indiceMedia, total)).filter { it !in usadas }

    /** Posiciones posteriores a indiceMedia (y menores que total) que no están en usadas. */
    fun despues(total: Int): List<Int> =
        (indiceMedia + 1 until total).filter { it !in usadas }
}
