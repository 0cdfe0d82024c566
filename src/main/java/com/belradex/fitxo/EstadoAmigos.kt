/*
 * Turns one JSON object into an immutable snapshot of the Friends tab through the companion
 * function de. Each list is handed to its own parser (PersonaAmigo.de, EntradaMuro.lista,
 * TipoReaccion.lista, PreguntaCiudad.de), and items those parsers reject are dropped. Where a
 * lookup yields null, most fields fall back to an empty string, zero or an empty list, while
 * optional sections stay null.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** El estado de la pestaña Amigos: solicitudes, enviadas, amigos y el muro. */
data class EstadoAmigos(
    val enlace: String,
    val solicitudes: List<Solicitud>,
    val enviadas: List<PersonaAmigo>,     // las que el usuario ha pedido
    val amigos: List<PersonaAmigo>,
    val muro: List<EntradaMuro>,
    val muroSiguiente: String?,
    /** Tipos de reacción disponibles. */
    val tipos: List<TipoReaccion>,
    val ocultos: Int,
    /** Si las marcas de amigos están encendidas. */
    val marcasAmigos: Boolean,
    /** Pregunta por la ciudad; null si no viene. */
    val preguntaCiudad: PreguntaCiudad?,
    /** «Cerca de ti»: (rótulo, entradas); null si no hay entradas. */
    val cerca: Pair<String, List<EntradaMuro>>?,
    /** Tarjeta «Descubrir personas»: (título, tras, personas); null si no hay personas. */
    val descubrir: Triple<String, Int, List<PersonaDescubrir>>?,
    val seguidores: Int?,
    val siguiendo: Int?,
    /** Si las normas de la comunidad están aceptadas (null si no viene el dato). */
    val normasAceptadas: Boolean?,
    val normasTitulo: String?,
    val normasPuntos: List<String>,
) {
    /**
     * The friendship id is kept apart from the person because the request falls back to the
     * person's id when amistadId is absent.
     */
    data class Solicitud(val amistadId: String, val persona: PersonaAmigo)

    companion object {
        fun de(j: JsonObject): EstadoAmigos {
            // Descubrir is built first and stays null when the key is missing or when no person
            // survives the filters below.
            val descubrir = j.o("descubrir")?.let { d ->
                val vistos = HashSet<String>()
                // Entries without a non-empty id or nombre are skipped, and the later filter keeps
                // only the first entry per id because HashSet.add returns false on repeats; ids a,
                // b, a give a, b.
                val personas = d.objs("personas").mapNotNull { o ->
                    val id = o.s("id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val nombre = o.s("nombre")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    PersonaDescubrir(
                        persona = PersonaAmigo(id, nombre, o.s("foto") ?: ""),
                        estado = o.s("estado") ?: "nuevo",
                        texto = o.s("texto")?.takeIf { it.isNotBlank() }
                            ?: run {
                                // Used only when texto is null or blank; a missing entrenos count
                                // becomes 0, so 1 gives "1 entrenamiento" and 0 gives "0
                                // entrenamientos".
                                val n = o.enteroPA("entrenos") ?: 0
                                if (n == 1) "1 entrenamiento" else "$n entrenamientos"
                            },
                        completo = o.s("completo"),
                    )
                }.filter { vistos.add(it.persona.id) }
                // Tras defaults to 2 and negatives are clamped, so -3 becomes 0; a blank title
                // falls back to the default heading.
                if (personas.isEmpty()) null else Triple(
                    d.s("titulo")?.takeIf { it.isNotBlank() } ?: "Descubrir personas",
                    (d.enteroPA("tras") ?: 2).coerceAtLeast(0),
                    personas,
                )
            }
            // Aceptadas is parsed strictly, so only the exact content true or false counts and
            // anything else leaves normasAceptadas null.
            val normas = j.o("normas")
            return EstadoAmigos(
                enlace = j.s("enlace") ?: "",
                solicitudes = j.objs("solicitudes").mapNotNull { o ->
                    PersonaAmigo.de(o)?.let { Solicitud(o.s("amistadId") ?: it.id, it) }
                },
                enviadas = j.objs("enviadas").mapNotNull { PersonaAmigo.de(it) },
                amigos = j.objs("amigos").mapNotNull { PersonaAmigo.de(it) },
                muro = EntradaMuro.lista(j.objs("muro")),
                muroSiguiente = j.s("muroSiguiente")?.takeIf { it.isNotEmpty() },
                tipos = TipoReaccion.lista(j),
                ocultos = j.enteroPA("ocultos") ?: 0,
                marcasAmigos = j.b("marcasAmigos"),
                preguntaCiudad = PreguntaCiudad.de(j.o("preguntaCiudad")),
                cerca = j.o("cerca")?.let { c ->
                    val entradas = EntradaMuro.lista(c.objs("entradas"))
                    // An empty list of nearby entries drops the whole section; otherwise a missing
                    // label becomes an empty string.
                    if (entradas.isEmpty()) null
                    else (c.s("rotulo")?.trim().orEmpty() to entradas)
                },
                descubrir = descubrir,
                seguidores = j.o("seguimiento")?.enteroPA("seguidores"),
                siguiendo = j.o("seguimiento")?.enteroPA("siguiendo"),
                normasAceptadas = (normas?.get("aceptadas") as? JsonPrimitive)
                    ?.content?.toBooleanStrictOrNull(),
                normasTitulo = normas?.s("titulo"),
                normasPuntos = normas?.textosPA("puntos") ?: emptyList(),
            )
        }
    }
}
