/*
 * Builds the ski-school directory from one JSON object. The outer de reads the header texts and
 * the three filter lists, and passes each entry of "escuelas" to Escuela.de. Escuela.de returns
 * null when any required field is missing or unreadable, and mapNotNull drops those entries. The
 * surviving schools then go through a location filter before the view model is built. No state is
 * shared between calls; each call reads only the object it is given.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Directorio de escuelas de esquí: textos de cabecera, filtros y la lista de escuelas de la carga.
 *  Las entradas que no se pueden leer como [Escuela] se descartan. */
data class EsquiEscuelasVM(
    val disponible: Boolean,
    val texto: String? = null,
    val titulo: String? = null,
    val web: String? = null,
    val fuente: String? = null,
    val disciplinas: List<EsquiDirectorioFiltro> = emptyList(),
    val filtros2: List<EsquiDirectorioFiltro> = emptyList(),
    val escuelas: List<Escuela> = emptyList(),
    val clases: List<EsquiDirectorioFiltro> = emptyList(),
) {

    /**
     * One school entry. The fields with non-null types are the required ones: de enforces them
     * with !! or require and rejects the whole entry if any is absent.
     */
    data class Escuela(
        val id: String,
        val nombre: String,
        val razonSocial: String? = null,
        val disciplinas: List<String>,
        val disciplinasTitulo: String,
        val linea: String,
        val especialidades: List<String>,
        val chips: List<EsquiDirectorioChip>,
        val idiomas: List<String>,
        val oficina: String? = null,
        val caseta: String? = null,
        val casetaLetra: String? = null,
        val casetaCompartida: String? = null,
        val telefono: String? = null,
        val web: String? = null,
        val correo: String? = null,
        val nota: String,
        val recomendada: Boolean,
        val enLaEstacion: String? = null,
        val punto: List<Double>,
        val aproximado: Boolean,
        val puntoCaseta: List<Double>? = null,
        val arriba: Int,
        val abajo: Int,
        val voto: Int,
        val heEstado: Boolean,
        val quieroIr: Boolean,
        val clase: String? = null,             // «club» | «campamento»: las que pueden ir sin punto
        val insignia: String? = null,
        val oficial: Boolean? = null,
        val tipoClub: String? = null,
        val edades: String? = null,
        val sede: String? = null,
        val entrena: String? = null,
        val foto: String? = null,
        val fotos: List<EsquiDirectorioFoto>? = null,
        val logo: String? = null,
        val federado: String? = null,
        val resumen: String? = null,
        val casetaExacta: Boolean? = null,
        val reservaUrl: String? = null,
    ) {
        // This is true only when punto holds exactly two numbers. For example, a two-number list
        // gives true, while an empty list or a three-number list gives false.
        val conPunto: Boolean get() = punto.size == 2

        // Holds the parser for a single school. It is called once per element of the outer
        // "escuelas" array.
        companion object {
            /** Lee una escuela; devuelve null si falta algún campo obligatorio. */
            fun de(o: JsonObject): Escuela? {
                // The catch on Throwable turns any NullPointerException from a !! and any
                // IllegalArgumentException from the chips require into a null result. So one bad
                // required field rejects the entry, with no error reported.
                return try {
                    // Arguments are evaluated top to bottom, so the first missing required field
                    // ends construction. "chips" is handled differently from the other required
                    // fields. A missing "chips" key fails the require, but individual chips whose
                    // own parse gives null are left out without rejecting the school.
                    Escuela(
                        id = esquiDirTexto(o, "id")!!,
                        nombre = esquiDirTexto(o, "nombre")!!,
                        razonSocial = esquiDirTexto(o, "razonSocial"),
                        disciplinas = esquiDirTextos(o, "disciplinas")!!,
                        disciplinasTitulo = esquiDirTexto(o, "disciplinasTitulo")!!,
                        linea = esquiDirTexto(o, "linea")!!,
                        especialidades = esquiDirTextos(o, "especialidades")!!,
                        chips = objs(o, "chips").mapNotNull { EsquiDirectorioChip.de(it) }
                            .also { require(o["chips"] != null) },
                        idiomas = esquiDirTextos(o, "idiomas")!!,
                        oficina = esquiDirTexto(o, "oficina"),
                        caseta = esquiDirTexto(o, "caseta"),
                        casetaLetra = esquiDirTexto(o, "casetaLetra"),
                        casetaCompartida = esquiDirTexto(o, "casetaCompartida"),
                        telefono = esquiDirTexto(o, "telefono"),
                        web = esquiDirTexto(o, "web"),
                        correo = esquiDirTexto(o, "correo"),
                        nota = esquiDirTexto(o, "nota")!!,
                        recomendada = esquiDirBool(o, "recomendada")!!,
                        enLaEstacion = esquiDirTexto(o, "enLaEstacion"),
                        punto = esquiDirNumeros(o, "punto")!!,
                        aproximado = esquiDirBool(o, "aproximado")!!,
                        puntoCaseta = esquiDirNumeros(o, "puntoCaseta"),
                        arriba = esquiDirInt(o, "arriba")!!,
                        abajo = esquiDirInt(o, "abajo")!!,
                        voto = esquiDirInt(o, "voto")!!,
                        heEstado = esquiDirBool(o, "heEstado")!!,
                        quieroIr = esquiDirBool(o, "quieroIr")!!,
                        clase = esquiDirTexto(o, "clase"),
                        insignia = esquiDirTexto(o, "insignia"),
                        oficial = esquiDirBool(o, "oficial"),
                        tipoClub = esquiDirTexto(o, "tipoClub"),
                        edades = esquiDirTexto(o, "edades"),
                        sede = esquiDirTexto(o, "sede"),
                        entrena = esquiDirTexto(o, "entrena"),
                        foto = esquiDirTexto(o, "foto"),
                        fotos = EsquiDirectorioFoto.lista(o, "fotos"),
                        logo = esquiDirTexto(o, "logo"),
                        federado = esquiDirTexto(o, "federado"),
                        resumen = esquiDirTexto(o, "resumen"),
                        casetaExacta = esquiDirBool(o, "casetaExacta"),
                        reservaUrl = esquiDirTexto(o, "reservaUrl"),
                    )
                } catch (e: Throwable) {
                    // The null result is how the caller's mapNotNull learns to skip this entry.
                    null
                }
            }
        }
    }

    /**
     * Holds the entry point that turns the whole payload into an EsquiEscuelasVM.
     */
    companion object {
        /**
         * This always returns a view model, even when every school is rejected. Example of the
         * location filter: a school with two numbers in punto is kept whatever its clase. A school
         * with an empty punto is kept only if clase is "club" or "campamento", so one with clase
         * null is dropped. A school with one number in punto is dropped even as a club, because it
         * is neither two-valued nor empty.
         */
        fun de(o: JsonObject): EsquiEscuelasVM {
            // Se quedan las que tienen punto de dos coordenadas; sin punto solo pasan clubs y campamentos.
            val escuelas = objs(o, "escuelas")
                .mapNotNull { Escuela.de(it) }
                .filter { it.conPunto || (it.punto.isEmpty() && (it.clase == "club" || it.clase == "campamento")) }
            // disponible falls back to false when esquiDirBool yields null. The escuelas list
            // keeps the source order of the entries that passed both the parse and the filter.
            return EsquiEscuelasVM(
                disponible = esquiDirBool(o, "disponible") ?: false,
                texto = esquiDirTexto(o, "texto"),
                titulo = esquiDirTexto(o, "titulo"),
                web = esquiDirTexto(o, "web"),
                fuente = esquiDirTexto(o, "fuente"),
                disciplinas = EsquiDirectorioFiltro.lista(o, "disciplinas"),
                filtros2 = EsquiDirectorioFiltro.lista(o, "filtros2"),
                escuelas = escuelas,
                clases = EsquiDirectorioFiltro.lista(o, "clases"),
            )
        }
    }
}
