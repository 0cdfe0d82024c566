package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Perfil propio del usuario. */
data class MiPerfil(
    val nombre: String = "",
    val email: String = "",
    val foto: Boolean = false,
    val apodo: String = "",
    val apodoMax: Int = 30,
    val sexo: String = "",
    val nacimiento: String = "",
    /** Altura en cm, o null si no la ha indicado. */
    val alturaCm: Double? = null,
    val unidades: UnidadesPerfil? = null,
    val idiomaVoz: String = "es",
    val ciudad: String? = null,
    /** null = sin preferencia guardada. */
    val idiomaApp: String? = null,
    val instagram: String = ""
) {
    companion object {
        /**
         * Each field falls back to its default when absent or malformed: apodoMax sent as "30" (a
         * string), 0 or -5 yields 30, and alturaCm of 0 or NaN yields null.
         */
        fun de(j: JsonObject): MiPerfil {
            // Sólo primitivos que no son texto (números, booleanos).
            fun prim(k: String): JsonPrimitive? = (j[k] as? JsonPrimitive)?.takeIf { !it.isString }
            // A null from textoJson becomes an empty string, so the text filters below compare
            // against "" rather than null.
            fun texto(k: String): String = textoJson(j, k) ?: ""
            // Trimmed first, so a city made only of spaces also ends up null.
            val ciudadRaw = texto("ciudad").trim()
            return MiPerfil(
                nombre = texto("nombre"),
                email = texto("email"),
                foto = prim("foto")?.booleanOrNull ?: false,
                apodo = texto("apodo"),
                // Límite que viene del servidor; 30 si falta o no es positivo.
                apodoMax = prim("apodoMax")?.intOrNull?.takeIf { it > 0 } ?: 30,
                sexo = texto("sexo").takeIf { it == "m" || it == "f" } ?: "",
                nacimiento = texto("nacimiento").takeIf { PerfilModelo.fechaValida(it) } ?: "",
                alturaCm = prim("alturaCm")?.doubleOrNull?.takeIf { it.isFinite() && it > 0 },
                unidades = UnidadesPerfil.de(j["unidades"] as? JsonObject),
                idiomaVoz = if (texto("idiomaVoz") == "en") "en" else "es",
                // Vacío o ausente → null.
                ciudad = ciudadRaw.ifEmpty { null },
                // Ausente = preferencia aún no guardada, no "español".
                idiomaApp = texto("idiomaApp").takeIf { it == "es" || it == "en" },
                instagram = texto("instagram").trim()
            )
        }
    }
}
