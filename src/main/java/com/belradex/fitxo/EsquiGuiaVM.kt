/*
 * Turns a guide's JSON object into an immutable view model for the UI. The top-level de reads the
 * flat fields and builds the cover photo and the sources. It hands each chapter to Capitulo.de,
 * which hands each section to Seccion.de, which builds actions with Accion.de. Parsing is lenient:
 * entries missing required text are dropped one by one rather than failing the whole guide. Each
 * parser works only from the object it is given and shares no state with the others.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** La guía traducida a una IU renderizable. */
data class EsquiGuiaVM(
    val disponible: Boolean,
    val texto: String? = null,
    val titulo: String? = null,
    val subtitulo: String? = null,
    val web: String? = null,
    val revisadaTexto: String? = null,
    val aviso: String? = null,
    val fuentes: List<Fuente> = emptyList(),
    val capitulos: List<Capitulo> = emptyList(),
    val portada: Foto? = null,
) {
    data class Foto(val ruta: String, val pie: String, val credito: Credito?)
    data class Credito(val texto: String, val url: String)
    data class Fuente(val titulo: String, val url: String)

    data class Capitulo(
        val id: String,
        val titulo: String,
        val sf: String,
        val hex: String,
        val entradilla: String,
        val secciones: List<Seccion>,
    ) {
        companion object {
            /** Devuelve null si falta algún campo obligatorio o la lista `secciones`. */
            fun de(o: JsonObject): Capitulo? = runCatching {
                // The !! turns a missing required field into an exception that runCatching
                // catches, so the chapter becomes null instead of crashing; an exception thrown
                // inside Seccion.de ends the same way.
                val id = o.esquiDirTexto("id")!!
                val titulo = o.esquiDirTexto("titulo")!!
                val sf = o.esquiDirTexto("sf")!!
                val hex = o.esquiDirTexto("hex")!!
                val entradilla = o.esquiDirTexto("entradilla")!!
                val secciones = o.objs("secciones").map { Seccion.de(it) }
                // Rejects a chapter whose JSON has no secciones key at all, whatever objs returned
                // for it; a present but empty list passes here and is removed by the top-level
                // filter.
                require(o["secciones"] != null)
                Capitulo(id, titulo, sf, hex, entradilla, secciones)
            }.getOrNull()
        }
    }

    data class Seccion(
        val titulo: String?,
        val parrafos: List<String>,
        val consejos: List<String>,
        val terminos: List<Termino>,
        val acciones: List<Accion>,
    ) {
        companion object {
            /**
             * Unlike the other parsers this returns a non-null Seccion, so a section with no title
             * and no content still yields a Seccion with empty lists.
             */
            fun de(o: JsonObject): Seccion {
                val titulo = o.esquiDirTexto("titulo")
                val parrafos = o.esquiDirTextos("parrafos") ?: emptyList()
                val consejos = o.esquiDirTextos("consejos") ?: emptyList()
                // A term needs both termino and definicion; an entry missing either is skipped
                // while the rest of the section is kept.
                val terminos = o.objs("terminos").mapNotNull {
                    val termino = it.esquiDirTexto("termino") ?: return@mapNotNull null
                    val definicion = it.esquiDirTexto("definicion") ?: return@mapNotNull null
                    Termino(termino, definicion)
                }
                // An action is dropped in two ways: when Accion.de returns null, and when
                // EsquiGuiaLogica.vale rejects the parsed value.
                val acciones = o.objs("acciones").mapNotNull { Accion.de(it) }
                    .filter { EsquiGuiaLogica.vale(it) }
                return Seccion(titulo, parrafos, consejos, terminos, acciones)
            }
        }
    }

    data class Termino(val termino: String, val definicion: String)

    data class Accion(
        val tipo: String,
        val titulo: String,
        val sf: String,
        val pantalla: String? = null,
        val web: String? = null,
        val url: String? = null,
        val telefono: String? = null,
        val pistas: List<String> = emptyList(),
        val servicio: String? = null,
        val aparcamiento: String? = null,
        val parque: String? = null,
    ) {
        companion object {
            /** Devuelve null si falta `tipo`, `titulo` o `sf`. */
            fun de(o: JsonObject): Accion? = runCatching {
                // Only tipo, titulo and sf are forced; the other fields stay null or empty, so an
                // object holding just those three still parses.
                Accion(
                    tipo = o.esquiDirTexto("tipo")!!,
                    titulo = o.esquiDirTexto("titulo")!!,
                    sf = o.esquiDirTexto("sf")!!,
                    pantalla = o.esquiDirTexto("pantalla"),
                    web = o.esquiDirTexto("web"),
                    url = o.esquiDirTexto("url"),
                    telefono = o.esquiDirTexto("telefono"),
                    pistas = o.esquiDirTextos("pistas") ?: emptyList(),
                    servicio = o.esquiDirTexto("servicio"),
                    aparcamiento = o.esquiDirTexto("aparcamiento"),
                    parque = o.esquiDirTexto("parque"),
                )
            }.getOrNull()
        }
    }

    companion object {
        /**
         * Traducir el JSON de la guía a la IU. Los capítulos sin secciones se descartan.
         */
        fun de(o: JsonObject): EsquiGuiaVM {
            // `portada` requiere `ruta` no vacía y descarta un crédito sin enlace válido.
            val portada = o.o("portada")?.let { p ->
                val ruta = p.esquiDirTexto("ruta")?.takeIf { it.isNotEmpty() } ?: return@let null
                // The credit needs both texto and url; if either is missing the credit is null,
                // but the photo is still built.
                val credito = p.o("credito")?.let { cred ->
                    val textoCredito = cred.esquiDirTexto("texto") ?: return@let null
                    val urlCredito = cred.esquiDirTexto("url") ?: return@let null
                    Credito(textoCredito, urlCredito)
                }
                Foto(
                    ruta,
                    p.esquiDirTexto("pie") ?: "",
                    credito?.takeIf { EsquiGuiaLogica.web(it.url) != null },
                )
            }

            // A missing disponible flag counts as false.
            val disponible = o.esquiDirBool("disponible") ?: false
            val texto = o.esquiDirTexto("texto")
            val titulo = o.esquiDirTexto("titulo")
            val subtitulo = o.esquiDirTexto("subtitulo")
            val web = o.esquiDirTexto("web")
            val revisada = o.esquiDirTexto("revisadaTexto")
            val aviso = o.esquiDirTexto("aviso")

            // A source needs both titulo and url; incomplete entries are skipped.
            val fuentes = o.objs("fuentes").mapNotNull {
                val t = it.esquiDirTexto("titulo") ?: return@mapNotNull null
                val u = it.esquiDirTexto("url") ?: return@mapNotNull null
                Fuente(t, u)
            }
            // Example: with three chapters, where one lacks hex and one has secciones set to an
            // empty list, the first is dropped by Capitulo.de and the second by the filter,
            // leaving one chapter.
            val capitulos = o.objs("capitulos").mapNotNull { Capitulo.de(it) }
                .filter { it.secciones.isNotEmpty() }

            return EsquiGuiaVM(disponible, texto, titulo, subtitulo, web, revisada, aviso,
                fuentes, capitulos, portada)
        }
    }
}
