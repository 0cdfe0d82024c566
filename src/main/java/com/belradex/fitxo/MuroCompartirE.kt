package com.belradex.fitxo

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Configuración del "Muro comunitario" de un entreno: si se comparte,
 * con quién y qué opciones de publicación hay disponibles.
 */
data class MuroCompartirE(
    val oculto: Boolean,
    val nadie: Boolean = false,
    val fuera: String? = null,
    val enMuro: Boolean? = null,
    val publico: String? = null,
    val opciones: List<String> = emptyList(),
) {
    /**
     * Setting nadie or any fuera text locks the choice; anadiendo clears fuera, so afterwards only
     * nadie keeps it locked.
     */
    val cambiable: Boolean get() = !nadie && fuera == null

    // solo se ve si se puede cambiar y no está oculto
    val visible: Boolean get() = cambiable && !oculto

    enum class Estado { NO_SE_COMPARTE, OCULTAR, ANADIR }

    // sin enMuro explícito se decide por la visibilidad
    val estado: Estado get() = when {
        // nadie wins over enMuro, so even enMuro = true gives NO_SE_COMPARTE.
        nadie -> Estado.NO_SE_COMPARTE
        (enMuro ?: visible) -> Estado.OCULTAR
        else -> Estado.ANADIR
    }

    // los VALORES permitidos por opciones, en el orden de VALORES
    val menu: List<String> get() = VALORES.filter { it in opciones }

    // con "nadie", o sin opciones para añadir, se muestra un aviso
    val aviso: Pair<String, Boolean>? get() = when {
        nadie -> TEXTO_NADIE to true
        // Adding with no menu entries left, for example when opciones is empty, leaves nothing to
        // pick, so a warning is shown.
        estado == Estado.ANADIR && menu.isEmpty() ->
            "Ahora mismo no se puede añadir al muro. Revisa Ajustes → Comunidad." to true
        else -> null
    }

    /**
     * valor is stored as given, without checking it against VALORES; estado becomes OCULTAR unless
     * nadie is set.
     */
    fun anadiendo(valor: String): MuroCompartirE =
        copy(oculto = false, fuera = null, enMuro = true, publico = valor)

    /**
     * oculto and fuera are kept; with enMuro false, estado becomes ANADIR unless nadie is set.
     */
    fun ocultando(): MuroCompartirE = copy(enMuro = false, publico = null)

    companion object {
        const val TEXTO_NADIE = "Tus entrenos no salen en el muro: en Ajustes → Comunidad tienes «Nadie»."

        // los dos valores admitidos para publico
        val VALORES = listOf("todos", "amigos")

        // null si no hay bloque o le falta el campo oculto
        fun de(o: JsonObject?): MuroCompartirE? = o?.takeIf { it["oculto"] != null }?.let { c ->
            MuroCompartirE(
                oculto = c.b("oculto"),
                nadie = c.b("nadie"),
                fuera = c.s("fuera")?.takeIf { it.isNotEmpty() },
                // ausente o null → sin valor explícito
                enMuro = if (c["enMuro"] != null && c["enMuro"] !is JsonNull) c.b("enMuro") else null,
                // cualquier valor fuera de VALORES se descarta
                publico = c.s("publico")?.takeIf { e -> e in VALORES },
                // solo textos, filtrados por VALORES
                opciones = c.a("opciones").mapNotNull { (it as? JsonPrimitive)?.content }
                    .filter { it in VALORES },
            )
        }
    }
}
