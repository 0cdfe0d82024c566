/*
 * Turns a parsed JSON object into an immutable view model for a hotel directory, holding page
 * texts, filter lists and hotels. The outer companion's de reads the top-level fields and hands
 * each object under "hoteles" to Hotel.de. A hotel that fails to parse becomes null there, and the
 * outer parser then drops it. The JSON accessors and the list readers are all called from these
 * two companions.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * Only disponible has no default. Every list defaults to empty and every text to null, so an
 * instance can be built with just the availability flag.
 */
data class EsquiHotelesVM(
    val disponible: Boolean,
    val texto: String? = null,
    val titulo: String? = null,
    val web: String? = null,
    val fuente: String? = null,
    val filtros: List<EsquiDirectorioFiltro> = emptyList(),
    val hoteles: List<Hotel> = emptyList(),
    val tipos: List<EsquiDirectorioFiltro> = emptyList(),
    val filtros2: List<EsquiDirectorioFiltro> = emptyList(),
) {
    /**
     * Fields without a default, such as id, punto, arriba and quieroIr, must be present for a
     * hotel to parse. Nullable fields simply stay null when their key yields nothing.
     */
    data class Hotel(
        val id: String,
        val nombre: String,
        val tipo: String,
        val zona: String,
        val zonaTitulo: String,
        val sitio: String,
        val linea: String,
        val emoji: String,
        val hex: String,
        val estrellas: Int? = null,
        val nota: String? = null,
        val telefono: String? = null,
        val web: String? = null,
        val piePista: Boolean? = null,
        val spa: Boolean? = null,
        val piscina: Boolean? = null,
        val parking: Boolean? = null,
        val punto: List<Double>,
        val aproximado: Boolean,
        val arriba: Int,
        val abajo: Int,
        val voto: Int,
        val heEstado: Boolean,
        val quieroIr: Boolean,
        val subzona: String? = null,
        val foto: String? = null,
        val fotos: List<EsquiDirectorioFoto>? = null,
        val descripcion: String? = null,
        val habitaciones: Int? = null,
        val gimnasio: Boolean? = null,
        val llaves: Int? = null,
        val reservaUrl: String? = null,
    ) {
        companion object {
            /**
             * Each required field is read through !!, so one missing required key throws. The
             * catch over Throwable turns that, or any error from the helpers, into null. For
             * example, an object lacking "voto" yields null rather than a partial Hotel.
             */
            fun de(o: JsonObject): Hotel? = try {
                // Arguments are evaluated in order, so the first required field that is absent
                // ends construction. The later fields are then never read.
                Hotel(
                    id = o.esquiDirTexto("id")!!,
                    nombre = o.esquiDirTexto("nombre")!!,
                    tipo = o.esquiDirTexto("tipo")!!,
                    zona = o.esquiDirTexto("zona")!!,
                    zonaTitulo = o.esquiDirTexto("zonaTitulo")!!,
                    sitio = o.esquiDirTexto("sitio")!!,
                    linea = o.esquiDirTexto("linea")!!,
                    emoji = o.esquiDirTexto("emoji")!!,
                    hex = o.esquiDirTexto("hex")!!,
                    estrellas = o.esquiDirInt("estrellas"),
                    nota = o.esquiDirTexto("nota"),
                    telefono = o.esquiDirTexto("telefono"),
                    web = o.esquiDirTexto("web"),
                    piePista = o.esquiDirBool("piePista"),
                    spa = o.esquiDirBool("spa"),
                    piscina = o.esquiDirBool("piscina"),
                    parking = o.esquiDirBool("parking"),
                    punto = o.esquiDirNumeros("punto")!!,
                    aproximado = o.esquiDirBool("aproximado")!!,
                    arriba = o.esquiDirInt("arriba")!!,
                    abajo = o.esquiDirInt("abajo")!!,
                    voto = o.esquiDirInt("voto")!!,
                    heEstado = o.esquiDirBool("heEstado")!!,
                    quieroIr = o.esquiDirBool("quieroIr")!!,
                    subzona = o.esquiDirTexto("subzona"),
                    foto = o.esquiDirTexto("foto"),
                    fotos = EsquiDirectorioFoto.lista(o, "fotos"),
                    descripcion = o.esquiDirTexto("descripcion"),
                    habitaciones = o.esquiDirInt("habitaciones"),
                    gimnasio = o.esquiDirBool("gimnasio"),
                    llaves = o.esquiDirInt("llaves"),
                    reservaUrl = o.esquiDirTexto("reservaUrl"),
                )
            } catch (_: Throwable) { null }
        }
    }

    companion object {
        /**
         * Never returns null. A missing or unreadable "disponible" becomes false. Any hotel whose
         * Hotel.de returned null is skipped by mapNotNull, so one bad entry does not discard the
         * whole directory.
         */
        fun de(o: JsonObject): EsquiHotelesVM = EsquiHotelesVM(
            disponible = o.esquiDirBool("disponible") ?: false,
            texto = o.esquiDirTexto("texto"),
            titulo = o.esquiDirTexto("titulo"),
            web = o.esquiDirTexto("web"),
            fuente = o.esquiDirTexto("fuente"),
            filtros = EsquiDirectorioFiltro.lista(o, "filtros"),
            // Only hotels with a full coordinate pair are kept
            hoteles = objs(o, "hoteles").mapNotNull(Hotel.Companion::de).filter { it.punto.size == 2 },
            tipos = EsquiDirectorioFiltro.lista(o, "tipos"),
            filtros2 = EsquiDirectorioFiltro.lista(o, "filtros2"),
        )
    }
}
