package com.belradex.fitxo

// Lógica del orden de ejercicios de una sesión y del "¿quieres modificar el orden?".
// Pura (sin Android, ni Compose, ni red): basta con las listas y los identificadores.
object OrdenSesionLogica {

    // Clave de la marca "ya se preguntó por el orden".
    const val CLAVE_PREGUNTADO = "orden.preguntado"

    // Umbral para considerar que la sesión está recién empezada.
    const val RECIEN_EMPEZADA = 30

    // Intercambia el ejercicio con el que está a `paso` posiciones (paso = -1 sube, +1 baja).
    // Devuelve la lista nueva, o null si no se mueve (id ausente, destino fuera de rango o paso 0).
    fun mover(ids: List<String>, id: String, paso: Int): List<String>? {
        // indexOf gives -1 when id is absent, and only the first match when id repeats.
        val desde = ids.indexOf(id)
        val hasta = desde + paso
        // desde == hasta only happens with paso 0.
        if (desde < 0 || hasta !in ids.indices || desde == hasta) return null
        // Swaps on a copy, so ids is left as is; e.g. [a, b, c], id c, paso -1 gives [a, c, b].
        return ids.toMutableList().also {
            it[desde] = ids[hasta]
            it[hasta] = ids[desde]
        }
    }

    // ¿Preguntar por la disposición? En sesión libre, en curso, sin ejercicios hechos,
    // con varios ejercicios y sin haberse preguntado ya.
    fun preguntar(libre: Boolean, enCurso: Boolean, hechas: Int, ejercicios: Int, yaPreguntado: Boolean): Boolean =
        libre && enCurso && hechas == 0 && ejercicios >= 2 && !yaPreguntado
}
