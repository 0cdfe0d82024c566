/*
 * Turns a JSON object into a view model for a list of events. EsquiEventosVM.de reads the
 * top-level fields and builds the optional Banda and each Tuyo inline. It hands every entry of
 * deHoy and proximos to Evento.de. Each of these builders asserts its required fields with !!
 * inside runCatching, so one malformed entry is dropped on its own and the rest of the model still
 * loads.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

data class EsquiEventosVM(
    val disponible: Boolean,
    val texto: String? = null,
    val hoy: String? = null,
    val web: String? = null,
    val fuente: String? = null,
    val banda: Banda? = null,
    val deHoy: List<Evento> = emptyList(),
    val proximos: List<Evento> = emptyList(),
    val puedeProponer: Boolean = false,
    val tuyos: List<Tuyo> = emptyList(),
) {
    data class Banda(val texto: String, val id: String, val dia: String)

    companion object {
        /**
         * Missing top-level booleans become false, and missing texts stay null. For example, if
         * "proximos" holds three objects and one lacks "titulo", Evento.de returns null for that
         * one and mapNotNull keeps the other two.
         */
        fun de(o: JsonObject): EsquiEventosVM = EsquiEventosVM(
            disponible = esquiDirBool(o, "disponible") ?: false,
            texto = esquiDirTexto(o, "texto"),
            hoy = esquiDirTexto(o, "hoy"),
            web = esquiDirTexto(o, "web"),
            fuente = esquiDirTexto(o, "fuente"),
            // Nombre completo: el parámetro `o` tapa la función `o` de Json.kt.
            banda = com.belradex.fitxo.o(o, "banda")?.let {
                // If any of texto, id or dia is missing, the !! throws, runCatching catches it,
                // and banda becomes null instead of holding a partial Banda.
                runCatching {
                    Banda(
                        texto = esquiDirTexto(it, "texto")!!,
                        id = esquiDirTexto(it, "id")!!,
                        dia = esquiDirTexto(it, "dia")!!,
                    )
                }.getOrNull()
            },
            deHoy = objs(o, "deHoy").mapNotNull { Evento.de(it) },
            proximos = objs(o, "proximos").mapNotNull { Evento.de(it) },
            puedeProponer = esquiDirBool(o, "puedeProponer") ?: false,
            tuyos = objs(o, "tuyos").mapNotNull { j ->
                runCatching {
                    // An entry needs id, titulo, fechas and estado. Without any one of them it is
                    // skipped, while motivo may be absent.
                    Tuyo(
                        id = esquiDirTexto(j, "id")!!,
                        titulo = esquiDirTexto(j, "titulo")!!,
                        fechas = esquiDirTexto(j, "fechas")!!,
                        estado = esquiDirTexto(j, "estado")!!,
                        motivo = esquiDirTexto(j, "motivo"),
                    )
                }.getOrNull()
            },
        )
    }

    /**
     * The five strings id, titulo, fechaInicio, fechaFin and fechas, plus comunidad and hoy, are
     * required. favorito and mio are nullable Booleans, so an absent value stays null instead of
     * becoming false.
     */
    data class Evento(
        val id: String,
        val titulo: String,
        val fechaInicio: String,
        val fechaFin: String,
        val fechas: String,
        val hora: String? = null,
        val lugar: String? = null,
        val descripcion: String? = null,
        val categoria: String? = null,
        val web: String? = null,
        val masInformacion: String? = null,
        val comunidad: Boolean,
        val hoy: Boolean,
        val pista: String? = null,
        val zona: String? = null,
        val punto: List<Double>? = null,
        val foto: String? = null,
        val resumen: String? = null,
        val favorito: Boolean? = null,
        val mio: Boolean? = null,
    ) {
        companion object {
            /**
             * Returns null instead of throwing when a required field is missing, which lets the
             * callers filter bad entries with mapNotNull.
             */
            fun de(o: JsonObject): Evento? = runCatching {
                Evento(
                    id = esquiDirTexto(o, "id")!!,
                    titulo = esquiDirTexto(o, "titulo")!!,
                    fechaInicio = esquiDirTexto(o, "fechaInicio")!!,
                    fechaFin = esquiDirTexto(o, "fechaFin")!!,
                    fechas = esquiDirTexto(o, "fechas")!!,
                    hora = esquiDirTexto(o, "hora"),
                    lugar = esquiDirTexto(o, "lugar"),
                    descripcion = esquiDirTexto(o, "descripcion"),
                    categoria = esquiDirTexto(o, "categoria"),
                    web = esquiDirTexto(o, "web"),
                    masInformacion = esquiDirTexto(o, "masInformacion"),
                    comunidad = esquiDirBool(o, "comunidad")!!,
                    hoy = esquiDirBool(o, "hoy")!!,
                    pista = esquiDirTexto(o, "pista"),
                    zona = esquiDirTexto(o, "zona"),
                    punto = esquiDirNumeros(o, "punto"),
                    foto = esquiDirTexto(o, "foto"),
                    resumen = esquiDirTexto(o, "resumen"),
                    favorito = esquiDirBool(o, "favorito"),
                    mio = esquiDirBool(o, "mio"),
                )
            }.getOrNull()
        }
    }

    /**
     * Built only inside EsquiEventosVM.de, where each entry of "tuyos" that lacks a required
     * string is dropped.
     */
    data class Tuyo(
        val id: String,
        val titulo: String,
        val fechas: String,
        val estado: String,
        val motivo: String? = null,
    )
}
