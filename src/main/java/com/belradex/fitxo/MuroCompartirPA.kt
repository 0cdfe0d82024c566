package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Configuración del "Muro comunitario" de un entreno, con las opciones
 * del menú ya etiquetadas.
 */
data class MuroCompartirPA(
    val oculto: Boolean,
    val nadie: Boolean = false,
    val fuera: String? = null,
    val enMuro: Boolean? = null,
    val publico: String? = null,
    val opciones: List<String> = emptyList(),
) {
    enum class Estado { NO_SE_COMPARTE, OCULTAR, ANADIR }

    // sin enMuro explícito se comparte si no está fuera ni oculto
    val estado: Estado get() = when {
        nadie -> Estado.NO_SE_COMPARTE
        // With enMuro null, fuera null and oculto false, estado is OCULTAR; nadie has already been
        // handled above.
        enMuro ?: (fuera == null && !oculto) -> Estado.OCULTAR
        else -> Estado.ANADIR
    }

    // los VALORES permitidos por opciones, en el orden de VALORES
    val menu: List<Opcion> get() =
        VALORES.filter { it in opciones }.map { opcion(it) }

    // nota cuando "todos" no está entre las opciones permitidas
    val notaMenu: String?
        get() = if (nadie || "todos" in opciones)
            /**
             * With nadie no note is given, because aviso already carries TEXTO_NADIE.
             */
            null
        else
            "Para «Todo FitXO», cámbialo en Ajustes → Comunidad."

    val aviso: Pair<String, Boolean>? get() = when {
        nadie -> TEXTO_NADIE to true
        // Adding with no permitted menu entries leaves nothing to pick, so a warning is shown.
        estado == Estado.ANADIR && menu.isEmpty() ->
            "Ahora mismo no se puede añadir al muro. Revisa Ajustes → Comunidad." to true
        else -> null
    }

    data class Opcion(val valor: String, val texto: String, val detalle: String)

    /**
     * valor is stored unchecked; with oculto and fuera cleared and enMuro true, estado is OCULTAR
     * unless nadie is set.
     */
    fun anadiendo(valor: String): MuroCompartirPA =
        copy(oculto = false, fuera = null, enMuro = true, publico = valor)

    /**
     * oculto and fuera stay; enMuro false makes estado ANADIR unless nadie is set.
     */
    fun ocultando(): MuroCompartirPA = copy(enMuro = false, publico = null)

    companion object {
        const val RUTA_AJUSTES = "/ajustes/comunidad"

        const val TEXTO_NADIE = "Tus entrenos no salen en el muro: en Ajustes → Comunidad tienes «Nadie»."

        // los dos valores admitidos para publico
        val VALORES = listOf("todos", "amigos")

        // cualquier valor distinto de "todos" se etiqueta como amigos
        fun opcion(v: String) = if (v == "todos")
            /**
             * valor is fixed as well, so opcion("x") returns valor "amigos", not "x".
             */
            Opcion("todos", "Todo FitXO", "Lo ve cualquiera en FitXO")
        else
            Opcion("amigos", "Solo mis amigos", "Solo en el muro de tus amigos")

        // null si no hay bloque o oculto no es un booleano
        fun de(j: JsonObject?): MuroCompartirPA? {
            if (j == null) return null
            // A missing, null or non-boolean oculto rejects the whole block.
            val oculto = (j["oculto"] as? JsonPrimitive)?.booleanOrNull ?: return null
            val publico = j.s("publico")
            return MuroCompartirPA(
                oculto = oculto, nadie = j.b("nadie"),
                fuera = j.s("fuera")?.takeIf { it.isNotEmpty() },
                // si el campo falta o no es booleano queda null
                enMuro = (j["enMuro"] as? JsonPrimitive)?.booleanOrNull,
                // cualquier valor fuera de VALORES se descarta
                publico = publico?.takeIf { e -> e in VALORES },
                opciones = textosPA(j, "opciones").filter { it in VALORES },
            )
        }
    }
}
