package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * La ficha informativa, decodificada de un objeto JSON con [de].
 */
data class EsquiInfo(
    val disponible: Boolean,
    val texto: String?,
    val titulo: String?,
    val nombre: String?,
    val subtitulo: String?,
    val web: String?,
    val revisadaTexto: String?,
    val aviso: String?,
    val fuentes: List<Fuente>,
    val acciones: List<Accion>,
    val secciones: List<Seccion>,
) {
    data class Fuente(val titulo: String, val url: String)

    data class Credito(val texto: String, val url: String)
    data class Foto(val ruta: String, val pie: String, val credito: Credito?)
    data class Cifra(val valor: String, val texto: String, val hex: String?)

    /**
     * Rows lacking `titulo`, `sf` or `hex` are dropped while parsing. `accion` is stored as a
     * plain string, with no check that the id exists.
     */
    data class Fila(
        val titulo: String,
        val texto: String?,
        val detalle: String?,
        val accion: String?,
        val sf: String,
        val hex: String,
    )

    data class Seccion(
        val id: String,
        val titulo: String?,
        val foto: Foto?,
        val parrafos: List<String>,
        val cifras: List<Cifra>,
        val colores: List<Cifra>,
        val filas: List<Fila>,
        val botones: List<String>,
    ) {
        /**
         * `id` and `titulo` are ignored, so a section with only a title counts as empty and `de`
         * removes it.
         */
        val vacia: Boolean
            get() = foto == null && parrafos.isEmpty() && cifras.isEmpty() &&
                colores.isEmpty() && filas.isEmpty() && botones.isEmpty()
    }

    data class Accion(
        val id: String,
        val tipo: String,
        val titulo: String,
        val sf: String,
        val pantalla: String? = null,
        val web: String? = null,
        val escuela: String? = null,
        val url: String? = null,
        val telefono: String? = null,
        val pistas: List<String> = emptyList(),
        val servicio: String? = null,
        val aparcamiento: String? = null,
        val parque: String? = null,
        val sitio: String? = null,
        val nombre: String? = null,
        val rotulo: String? = null,
        val zona: String? = null,
        val pueblo: Boolean = false,
        val remonte: String? = null,
        val punto: List<Double>? = null,
        val marca: String? = null,
    )

    /**
     * Returns null for a null id or an unknown id. Ids are unique after `de`, so `find` cannot
     * pick between duplicates.
     */
    fun accion(id: String?): Accion? = id?.let { id0 -> acciones.find { it.id == id0 } }

    companion object {

        fun de(o: JsonObject): EsquiInfo {
            // Solo las acciones válidas según EsquiInfoLogica, sin ids repetidos.
            val porId = mutableSetOf<String>()
            // The validity check runs before `porId.add`, so an invalid action never claims its
            // id. Among valid duplicates, the first in array order is kept.
            val acciones = o.objs("acciones").mapNotNull { accion(it) }
                .filter { EsquiInfoLogica.vale(it) && porId.add(it.id) }
            return EsquiInfo(
                disponible = o.b("disponible"),
                texto = o.s("texto"),
                titulo = o.s("titulo"),
                nombre = o.s("nombre"),
                subtitulo = o.s("subtitulo"),
                web = o.s("web"),
                revisadaTexto = o.s("revisadaTexto"),
                aviso = o.s("aviso"),
                fuentes = o.objs("fuentes").mapNotNull { f ->
                    val titulo = f.txt("titulo") ?: return@mapNotNull null
                    // A source needs both fields, or it is skipped.
                    val url = f.txt("url") ?: return@mapNotNull null
                    Fuente(titulo, url)
                },
                acciones = acciones,
                secciones = o.objs("secciones").mapNotNull { seccion(it) }.filterNot { it.vacia },
            )
        }

        /**
         * A missing or non-string `id`, `tipo`, `titulo` or `sf` drops the whole action. `punto`
         * is kept only when it has exactly two numbers, otherwise it is null.
         */
        private fun accion(o: JsonObject): Accion? { return Accion(
            id = o.txt("id") ?: return null,
            tipo = o.txt("tipo") ?: return null,
            titulo = o.txt("titulo") ?: return null,
            sf = o.txt("sf") ?: return null,
            pantalla = o.txt("pantalla"),
            web = o.txt("web"),
            escuela = o.txt("escuela"),
            url = o.txt("url"),
            telefono = o.txt("telefono"),
            pistas = EsquiEstacionLogica.textos(o["pistas"]),
            servicio = o.txt("servicio"),
            aparcamiento = o.txt("aparcamiento"),
            parque = o.txt("parque"),
            sitio = o.txt("sitio"),
            nombre = o.txt("nombre"),
            rotulo = o.txt("rotulo"),
            zona = o.txt("zona"),
            pueblo = EsquiEstacionLogica.siNo(o["pueblo"]) ?: false,
            remonte = o.txt("remonte"),
            punto = EsquiEstacionLogica.numeros(o["punto"])?.takeIf { it.size == 2 },
            marca = o.txt("marca"),
        ) }

        /**
         * Only `id` is required here. A `foto` missing `ruta` or `pie` becomes null without
         * dropping the section. A `credito` missing `texto` or `url` is dropped from the photo.
         */
        private fun seccion(o: JsonObject): Seccion? { return Seccion(
            id = o.txt("id") ?: return null,
            titulo = o.txt("titulo"),
            foto = o.o("foto")?.let { f ->
                Foto(
                    ruta = f.txt("ruta") ?: return@let null,
                    pie = f.txt("pie") ?: return@let null,
                    credito = f.o("credito")?.let { c ->
                        Credito(c.txt("texto") ?: return@let null, c.txt("url") ?: return@let null)
                    },
                )
            },
            parrafos = EsquiEstacionLogica.textos(o["parrafos"]),
            cifras = o.objs("cifras").mapNotNull { cifra(it) },
            colores = o.objs("colores").mapNotNull { cifra(it) },
            filas = o.objs("filas").mapNotNull { f ->
                Fila(
                    titulo = f.txt("titulo") ?: return@mapNotNull null,
                    texto = f.txt("texto"),
                    detalle = f.txt("detalle"),
                    accion = f.txt("accion"),
                    sf = f.txt("sf") ?: return@mapNotNull null,
                    hex = f.txt("hex") ?: return@mapNotNull null,
                )
            },
            botones = EsquiEstacionLogica.textos(o["botones"]),
        ) }

        /**
         * Used for both `cifras` and `colores`. A numeric JSON value such as "valor": 3 is not a
         * string, so `txt` returns null and the entry is dropped.
         */
        private fun cifra(o: JsonObject): Cifra? { return Cifra(
            valor = o.txt("valor") ?: return null,
            texto = o.txt("texto") ?: return null,
            hex = o.txt("hex"),
        ) }

        // Solo devuelve el valor si es una cadena JSON.
        private fun JsonObject.txt(k: String): String? =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
