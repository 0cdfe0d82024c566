/*
 * Turns a JSON object into a ski rental view model. The outer de reads optional texts and two
 * filter lists. It then passes each object under "tiendas" to Tienda.de, keeping only shops that
 * parse and whose punto holds exactly two numbers. Tienda.de builds the shop inside runCatching,
 * so any failed !! or require turns the whole shop into null. The reserva field is parsed in its
 * own runCatching, so a bad reserva becomes null without losing the shop.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/// Datos del alquiler.
data class EsquiAlquilerVM(
    val disponible: Boolean, val texto: String? = null, val titulo: String? = null, val web: String? = null, val fuente: String? = null,
    val material: List<EsquiDirectorioFiltro> = emptyList(), val filtros2: List<EsquiDirectorioFiltro> = emptyList(), val tiendas: List<Tienda> = emptyList()
) {
    /**
     * Booking link for a shop. A missing tipo or url makes only this value null, and the shop is
     * still kept.
     */
    data class Reserva(val tipo: String, val url: String, val descuento: String? = null)
    /**
     * Fields read with !! in de are required, and the rest stay null when absent from the JSON.
     */
    data class Tienda(
        val id: String, val nombre: String, val estacion: Boolean, val linea: String, val sitio: String,
        val otraTienda: String? = null, val zona: String? = null, val zonaTitulo: String? = null, val alquila: List<String>,
        val chips: List<EsquiDirectorioChip>, val vende: Boolean? = null, val taller: Boolean? = null, val guardaesquis: Boolean? = null,
        val reserva: Reserva? = null, val telefono: String? = null, val web: String? = null, val escuela: String? = null,
        val nota: String, val punto: List<Double>, val aproximado: Boolean,
        val foto: String? = null, val arriba: Int, val abajo: Int, val voto: Int, val heEstado: Boolean, val quieroIr: Boolean,
        val fotos: List<EsquiDirectorioFoto>? = null, val logo: String? = null, val premium: Boolean? = null, val resumen: String? = null
    ) {
        companion object {
            // campo obligatorio ausente o inválido -> null
            fun de(o: JsonObject): Tienda? = runCatching {
                // The arguments are positional and must follow the constructor order. Chips that
                // EsquiDirectorioChip.de rejects are dropped one by one, but the require fails the
                // whole shop when the chips key is absent.
                Tienda(
                    esquiDirTexto(o, "id")!!, esquiDirTexto(o, "nombre")!!, esquiDirBool(o, "estacion")!!,
                    esquiDirTexto(o, "linea")!!, esquiDirTexto(o, "sitio")!!,
                    esquiDirTexto(o, "otraTienda"), esquiDirTexto(o, "zona"), esquiDirTexto(o, "zonaTitulo"),
                    esquiDirTextos(o, "alquila")!!,
                    objs(o, "chips").mapNotNull { EsquiDirectorioChip.de(it) }.also { require(o["chips"] != null) },
                    esquiDirBool(o, "vende"), esquiDirBool(o, "taller"), esquiDirBool(o, "guardaesquis"),
                    o(o, "reserva")?.let { r ->
                        runCatching { Reserva(esquiDirTexto(r, "tipo")!!, esquiDirTexto(r, "url")!!, esquiDirTexto(r, "descuento")) }.getOrNull()
                    },
                    esquiDirTexto(o, "telefono"), esquiDirTexto(o, "web"), esquiDirTexto(o, "escuela"),
                    esquiDirTexto(o, "nota")!!, esquiDirNumeros(o, "punto")!!, esquiDirBool(o, "aproximado")!!,
                    esquiDirTexto(o, "foto"), esquiDirInt(o, "arriba")!!, esquiDirInt(o, "abajo")!!, esquiDirInt(o, "voto")!!,
                    esquiDirBool(o, "heEstado")!!, esquiDirBool(o, "quieroIr")!!,
                    EsquiDirectorioFoto.lista(o, "fotos"), esquiDirTexto(o, "logo"), esquiDirBool(o, "premium"), esquiDirTexto(o, "resumen")
                )
            }.getOrNull()
        }
    }

    companion object {
        /**
         * disponible falls back to false when absent. For example, three shop objects, one missing
         * nota and one with a three-number punto, give a tiendas list of one shop.
         */
        fun de(o: JsonObject) = EsquiAlquilerVM(
            esquiDirBool(o, "disponible") ?: false, esquiDirTexto(o, "texto"), esquiDirTexto(o, "titulo"),
            esquiDirTexto(o, "web"), esquiDirTexto(o, "fuente"),
            material = EsquiDirectorioFiltro.lista(o, "material"),
            filtros2 = EsquiDirectorioFiltro.lista(o, "filtros2"),
            tiendas = objs(o, "tiendas").mapNotNull { Tienda.de(it) }
                .filter { it.punto.size == 2 }  // solo tiendas con punto de dos coordenadas
        )
    }
}
