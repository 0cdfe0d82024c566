package com.belradex.fitxo

import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/// Una entrada del muro, ya materializada.
data class EntradaMuro(
    val id: String,
    val usuario: PersonaAmigo,
    val yo: Boolean,
    val icono: String,
    val texto: String,
    val cuando: String,
    val ahora: Boolean,
    val aplausos: Int,
    val aplaudido: Boolean,
    val aplauden: List<String>,
    val entreno: EntrenoTarjeta?,
    /// Reacciones por tipo: (tipo, cuántos). Null si el JSON no trae la lista.
    val reacciones: List<Pair<String, Int>>?,
    /// La reacción que he puesto yo, si hay alguna.
    val miReaccion: String?,
    val record: RecordMuro?,
    val guardarTexto: String?,
    val guardarTipo: String?,
    val guardarHecho: Boolean,
    val mejor: Boolean,
    val seguido: Boolean,
    val guardarSugerido: String? = null,
) {
    /// Cuántas reacciones hay de este tipo; 0 si no hay ninguna o no hay lista.
    fun cuenta(tipo: String): Int =
        reacciones?.firstOrNull { it.first == tipo }?.second ?: 0

    /// Núcleo puro del gesto de tocar una reacción: da o retira la tuya y ajusta el contador.
    fun tocar(tipo: String): EntradaMuro {
        // Tapping the reaction you already have removes it.
        val nueva = if (miReaccion == tipo) null else tipo
        // Only types already in the list are adjusted; a new type with no entry gets no count. A
        // null list stays null.
        val ajuste = reacciones?.map { (t, n) ->
            val yaMia = t == miReaccion
            val yaNueva = t == nueva
            // Clamped at 0 so a count that never included your reaction cannot go negative.
            // Example: your "a" at 3, tap "b" at 1, giving a=2 and b=2.
            t to max(n - (if (yaMia) 1 else 0) + (if (yaNueva) 1 else 0), 0)
        }
        return copy(reacciones = ajuste, miReaccion = nueva)
    }

    companion object {
        fun de(j: JsonObject): EntradaMuro? {
            val id = j.s("id") ?: return null
            val usuario = PersonaAmigo.de(j.o("usuario")) ?: return null
            val ahora = j.b("ahora")
            // The workout card is dropped for live entries or when it has nothing to show.
            val entreno = EntrenoTarjeta.de(j)?.takeIf { it.tieneAlgo && !ahora }
            val guardar = j.o("guardar")
            return EntradaMuro(
                id = id,
                usuario = usuario,
                yo = j.b("yo"),
                icono = j.s("icono") ?: "figure.run",
                texto = j.s("texto") ?: "",
                cuando = j.s("cuando") ?: "",
                ahora = ahora,
                aplausos = j.enteroPA("aplausos") ?: 0,
                aplaudido = j.b("aplaudido"),
                aplauden = j.textosPA("aplauden"),
                entreno = entreno,
                reacciones = if (j["reacciones"] is JsonArray) {
                    // Items without "tipo" are skipped; a missing "n" counts as 0.
                    j.objs("reacciones").mapNotNull { o -> o.s("tipo")?.let { it to (o.enteroPA("n") ?: 0) } }
                } else null,
                miReaccion = j.s("miReaccion"),
                record = RecordMuro.de(j.o("record")),
                guardarTexto = guardar?.s("texto"),
                guardarTipo = guardar?.s("tipo"),
                guardarHecho = guardar?.b("hecho") ?: false,
                mejor = j.b("mejor"),
                seguido = j.b("seguido"),
                guardarSugerido = guardar?.s("sugerido"),
            )
        }

        /**
         * Invalid entries are dropped; for a repeated id the first one wins.
         */
        fun lista(xs: kotlin.collections.List<JsonObject>): kotlin.collections.List<EntradaMuro> =
            xs.mapNotNull(::de).distinctBy { it.id }
    }
}
