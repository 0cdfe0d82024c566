/*
 * Turns a JSON object into an immutable view model for a directory of restaurants. The outer
 * factory reads the page-level fields and three filter lists, then passes each entry of
 * "restaurantes" through Restaurante.de. Entries that fail to parse are discarded, and the rest
 * are filtered by point size. Required restaurant fields are unwrapped with !!, so a missing one
 * rejects only that restaurant, while nullable fields simply stay null.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * The outer list parameters all default to empty, so an instance built without them holds empty
 * lists rather than null.
 */
data class EsquiRestaurantesVM(
    val disponible: Boolean,
    val texto: String? = null,
    val titulo: String? = null,
    val web: String? = null,
    val fuente: String? = null,
    val filtros: List<EsquiDirectorioFiltro> = emptyList(),
    val restaurantes: List<Restaurante> = emptyList(),
    val tipos: List<EsquiDirectorioFiltro> = emptyList(),
    val filtros2: List<EsquiDirectorioFiltro> = emptyList()
) {
    /**
     * The size of punto is not checked here, unlike the two-value check the outer factory applies
     * to restaurants.
     */
    data class Edificio(val id: String, val nombre: String, val punto: List<Double>)

    /**
     * Non-null fields match the keys unwrapped with !! in de, while nullable fields may be absent
     * without rejecting the entry.
     */
    data class Restaurante(
        val id: String,
        val nombre: String,
        val zona: String,
        val zonaTitulo: String,
        val sitio: String,
        val tipos: List<String>,
        val linea: String,
        val emoji: String,
        val hex: String,
        val precio: String? = null,
        val nota: String? = null,
        val telefono: String? = null,
        val web: String? = null,
        val terraza: Boolean? = null,
        val llevar: Boolean? = null,
        val domicilio: Boolean? = null,
        val premium: Boolean,
        val novedad: Boolean,
        val punto: List<Double>,
        val aproximado: Boolean,
        val arriba: Int,
        val abajo: Int,
        val voto: Int,
        val heEstado: Boolean,
        val quieroIr: Boolean,
        val subzona: String? = null,
        val edificio: Edificio? = null,
        val foto: String? = null,
        val fotos: List<EsquiDirectorioFoto>? = null,
        val reserva: String? = null
    ) {
        companion object {
            // Returns null when any required field is missing or malformed
            fun de(o: JsonObject): Restaurante? = runCatching {
                // Any !! on a null helper result throws inside runCatching, so the whole
                // restaurant becomes null instead of an exception reaching the caller. Other
                // exceptions thrown by the helpers are caught the same way.
                Restaurante(
                    id = esquiDirTexto(o, "id")!!,
                    nombre = esquiDirTexto(o, "nombre")!!,
                    zona = esquiDirTexto(o, "zona")!!,
                    zonaTitulo = esquiDirTexto(o, "zonaTitulo")!!,
                    sitio = esquiDirTexto(o, "sitio")!!,
                    tipos = esquiDirTextos(o, "tipos")!!,
                    linea = esquiDirTexto(o, "linea")!!,
                    emoji = esquiDirTexto(o, "emoji")!!,
                    hex = esquiDirTexto(o, "hex")!!,
                    precio = esquiDirTexto(o, "precio"),
                    nota = esquiDirTexto(o, "nota"),
                    telefono = esquiDirTexto(o, "telefono"),
                    web = esquiDirTexto(o, "web"),
                    terraza = esquiDirBool(o, "terraza"),
                    llevar = esquiDirBool(o, "llevar"),
                    domicilio = esquiDirBool(o, "domicilio"),
                    premium = esquiDirBool(o, "premium")!!,
                    novedad = esquiDirBool(o, "novedad")!!,
                    punto = esquiDirNumeros(o, "punto")!!,
                    aproximado = esquiDirBool(o, "aproximado")!!,
                    arriba = esquiDirInt(o, "arriba")!!,
                    abajo = esquiDirInt(o, "abajo")!!,
                    voto = esquiDirInt(o, "voto")!!,
                    heEstado = esquiDirBool(o, "heEstado")!!,
                    quieroIr = esquiDirBool(o, "quieroIr")!!,
                    subzona = esquiDirTexto(o, "subzona"),
                    edificio = o.o("edificio")?.let { e ->
                        runCatching {
                            // The inner runCatching isolates the building: if its id, nombre or
                            // punto is missing, edificio becomes null but the restaurant is still
                            // built.
                            Edificio(esquiDirTexto(e, "id")!!, esquiDirTexto(e, "nombre")!!, esquiDirNumeros(e, "punto")!!)
                        }.getOrNull()
                    },
                    foto = esquiDirTexto(o, "foto"),
                    fotos = EsquiDirectorioFoto.lista(o, "fotos"),
                    reserva = esquiDirTexto(o, "reserva")
                )
            }.getOrNull()
        }
    }

    companion object {
        /**
         * disponible falls back to false when the helper yields null. The point check runs after
         * parsing, so an entry with punto [40.1, 1.2] is kept, while one with [40.1] or with three
         * values is dropped even though Restaurante.de accepted it.
         */
        fun de(o: JsonObject): EsquiRestaurantesVM = EsquiRestaurantesVM(
            disponible = esquiDirBool(o, "disponible") ?: false,
            texto = esquiDirTexto(o, "texto"),
            titulo = esquiDirTexto(o, "titulo"),
            web = esquiDirTexto(o, "web"),
            fuente = esquiDirTexto(o, "fuente"),
            filtros = EsquiDirectorioFiltro.lista(o, "filtros"),
            // Only restaurants with a two-coordinate point are kept
            restaurantes = o.objs("restaurantes").mapNotNull { Restaurante.de(it) }.filter { it.punto.size == 2 },
            tipos = EsquiDirectorioFiltro.lista(o, "tipos"),
            filtros2 = EsquiDirectorioFiltro.lista(o, "filtros2")
        )
    }
}
