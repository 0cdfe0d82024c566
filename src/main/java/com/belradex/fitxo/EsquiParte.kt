package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class EsquiParte(
    val disponible: Boolean,
    val estado: String?,
    val etiqueta: String?,
    val fecha: String?,
    val hora: String?,
    val km: Km?,
    val pistas: Pistas?,
    val remontes: Remontes?,
    val nieve: Nieve?,
    val aviso: String?,
    val estados: Estados?, // texto por clave; null si no hay
    val carretera: List<Carretera>,
    val apertura: Apertura?,
    val fuente: String?,
    val nocturno: Boolean?,
    val parkings: List<Parking>,
) {
    data class Km(val abiertos: Double?, val total: Double?)
    data class Pistas(val abiertas: Int, val total: Int, val porColor: List<Color>)
    data class Color(val color: String, val plural: String, val hex: String, val abiertas: Int, val total: Int)
    data class Remontes(val abiertos: Int, val total: Int)
    data class Nieve(val min: Double?, val max: Double?, val calidad: String?)
    data class Carretera(val tipo: String, val texto: String)
    data class Apertura(val fecha: String, val texto: String, val condicion: String?, val fuente: String?)
    data class Parking(val nombre: String, val corto: String, val abierto: Boolean, val libres: Int?, val total: Int?)
    data class Estados(val pistas: Map<String, String>, val remontes: Map<String, String>)

    companion object {
        /** Mapa clave → texto; descarta los valores que no son cadenas. */
        private fun deMapa(obj: JsonObject?): Map<String, String> =
            obj?.entries?.mapNotNull { (k, v) ->
                val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
                k to s
            }?.toMap() ?: emptyMap()

        fun de(o: JsonObject): EsquiParte {
            val km = o.o("km")
            val pistas = o.o("pistas")
            val remontes = o.o("remontes")
            val nieve = o.o("nieve")
            val estados = o.o("estados")
            val apertura = o.o("apertura")
            return EsquiParte(
                disponible = o.b("disponible"),
                estado = o.s("estado"),
                etiqueta = o.s("etiqueta"),
                fecha = o.s("fecha"),
                hora = o.s("hora"),
                km = km?.let {
                    // Km and snow depths keep null when absent instead of defaulting to 0.
                    Km(EsquiEstacionLogica.numero(it["abiertos"]), EsquiEstacionLogica.numero(it["total"]))
                },
                pistas = pistas?.let {
                    Pistas(
                        it.d("abiertas")?.toInt() ?: 0,
                        it.d("total")?.toInt() ?: 0,
                        it.objs("porColor").mapNotNull { c ->
                            val col = c.s("color") ?: return@mapNotNull null
                            Color(
                                color = col,
                                plural = c.s("plural") ?: col,
                                hex = c.s("hex") ?: EsquiEstacionLogica.hexColor(col),
                                abiertas = c.d("abiertas")?.toInt() ?: 0,
                                total = c.d("total")?.toInt() ?: 0,
                            )
                        },
                    )
                },
                remontes = remontes?.let {
                    Remontes(it.d("abiertos")?.toInt() ?: 0, it.d("total")?.toInt() ?: 0)
                },
                nieve = nieve?.let {
                    Nieve(
                        EsquiEstacionLogica.numero(it["min"]),
                        EsquiEstacionLogica.numero(it["max"]),
                        it.s("calidad"),
                    )
                },
                aviso = o.s("aviso"),
                estados = estados?.let {
                    // A missing "pistas" or "remontes" inside estados gives an empty map. Estados
                    // is null only when "estados" itself is absent.
                    Estados(deMapa(it.o("pistas")), deMapa(it.o("remontes")))
                },
                carretera = o.objs("carretera").mapNotNull { c ->
                    val t = c.s("texto") ?: return@mapNotNull null
                    Carretera(c.s("tipo") ?: "", t)
                },
                apertura = apertura?.let {
                    // Without a "fecha" the whole apertura is null, even when "texto" is present;
                    // a missing texto only becomes "".
                    val f = it.s("fecha") ?: return@let null
                    Apertura(f, it.s("texto") ?: "", it.s("condicion"), it.s("fuente"))
                },
                fuente = o.s("fuente"),
                nocturno = EsquiEstacionLogica.siNo(o["nocturno"]),
                parkings = o.objs("parkings").mapNotNull { c ->
                    val nombre = c.s("nombre") ?: return@mapNotNull null
                    Parking(
                        nombre,
                        c.s("corto") ?: nombre,
                        c.b("abierto"),
                        c.d("libres")?.toInt(),
                        c.d("total")?.toInt(),
                    )
                },
            )
        }
    }
}
