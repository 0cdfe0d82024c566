/*
 * Turns the JSON object for the ski front page into a typed, immutable holder. The companion's de
 * reads each top-level key and builds the optional featured station, the station list and the two
 * MiEstacion values. It then passes them all to the constructor. List entries and nested objects
 * that lack an id or nombre are turned into null or dropped, so they never make the whole parse
 * fail.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

data class EsquiPortadaDatos(
    val disponible: Boolean,
    val texto: String?,
    val estacion: Estacion?,
    val ficha: String?,
    val estaciones: List<EstacionLista>,
    val miEstacion: MiEstacion?,
    /** `true` si la clave "miEstacion" llegó en la respuesta (aunque sea null). */
    val tieneMiEstacion: Boolean,
    val sugerencia: MiEstacion?,
    val solicitar: Boolean,
) {
    data class Estacion(
        val id: String,
        val nombre: String,
        val mapa: String?,
        val texto: String?,
    )

    data class EstacionLista(
        val id: String,
        val nombre: String,
        val zona: String?,
        val emoji: String?,
        val web: String?,
        val cifras: String?,
        val pronto: Boolean,
        val etiqueta: String?,
        val ficha: String?,
        val votada: Boolean?,
    )

    data class MiEstacion(
        val id: String,
        val nombre: String,
    )

    companion object {
        /**
         * Yields null when the object is absent or when either id or nombre is missing; since let
         * is inline, each return exits mi itself rather than only the lambda.
         */
        private fun mi(o: JsonObject?): MiEstacion? =
            o?.let {
                val id = it.s("id") ?: return null
                val nombre = it.s("nombre") ?: return null
                MiEstacion(id, nombre)
            }

        fun de(o: JsonObject): EsquiPortadaDatos {
            val disponible = o.b("disponible")
            val texto = o.s("texto")

            val objEstacion = o.o("estacion")
            val estacion = objEstacion?.let { e ->
                val id = e.s("id")
                val nombre = e.s("nombre")
                // The station is kept only when both id and nombre are present, so a sent but
                // incomplete object still leaves estacion null.
                if (id != null && nombre != null) {
                    Estacion(
                        id = id,
                        nombre = nombre,
                        mapa = e.s("mapa"),
                        texto = e.s("texto"),
                    )
                } else null
            }

            val ficha = o.s("ficha")

            // Items without id or nombre are skipped by mapNotNull, so the result can be shorter
            // than the received array.
            val estaciones = o.objs("estaciones").mapNotNull { item ->
                val id = item.s("id") ?: return@mapNotNull null
                val nombre = item.s("nombre") ?: return@mapNotNull null
                val fichaItem = item.s("ficha")
                // Sin valor de "pronto" se marca pronto; sin ficha
                // tampoco puede abrirse, así que también se marca pronto.
                val pronto = (EsquiEstacionLogica.siNo(item["pronto"]) ?: true) || fichaItem == null
                // pronto ends false only when siNo yields false and a ficha exists; for example,
                // pronto false with no ficha still gives true.
                EstacionLista(
                    id = id,
                    nombre = nombre,
                    zona = item.s("zona"),
                    emoji = item.s("emoji"),
                    web = item.s("web"),
                    cifras = item.s("cifras"),
                    pronto = pronto,
                    etiqueta = item.s("etiqueta"),
                    ficha = fichaItem,
                    votada = EsquiEstacionLogica.siNo(item["votada"]),
                )
            }

            // "miEstacion" distingue "no viene" de "viene null".
            val miEstacion = mi(o.o("miEstacion"))
            // A key sent as null, or as an object missing id or nombre, gives miEstacion null but
            // tieneMiEstacion true.
            val tieneMiEstacion = o.containsKey("miEstacion")

            val sugerencia = mi(o.o("sugerencia"))
            val solicitar = o.b("solicitar")

            // Arguments are positional, so their order must match the constructor's parameter
            // order.
            return EsquiPortadaDatos(
                disponible, texto, estacion, ficha, estaciones,
                miEstacion, tieneMiEstacion, sugerencia, solicitar,
            )
        }
    }
}
