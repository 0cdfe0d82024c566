/*
 * de turns a raw type and an optional suggested name into a request whose type is only "rutina" or
 * "ruta" and whose name is not empty.
 */
package com.belradex.fitxo

data class PeticionNombrePA(
    val id: String,
    val tipo: String,
    val nombre: String
) {
    companion object {
        fun de(id: String, tipo: String?, sugerido: String?, en: Boolean): PeticionNombrePA {
            // Any other value, null included, becomes "ruta".
            val tipoNorm = if (tipo == "rutina") "rutina" else "ruta"
            var nombre = sugerido?.trim().orEmpty()
            // A null or whitespace-only suggestion is empty after trim, so a default name is used,
            // in English when en is true.
            if (nombre.isEmpty()) {
                nombre = if (tipoNorm == "rutina") {
                    if (en) "My routine" else "Mi rutina"
                } else {
                    if (en) "My route" else "Mi ruta"
                }
            }
            return PeticionNombrePA(id, tipoNorm, nombre)
        }
    }
}
