package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Guarda el nombre en la ficha del amigo; si falla, desmarca `guardado`. */
internal suspend fun guardarNombreAmigo(
    nombre: String,
    reacciones: MutableState<ReaccionesFichaPA>,
    guardado: MutableState<Boolean>
) {
    // A thrown exception, a null response or a non-null s("error") all count as failure.
    val ok = runCatching {
        Red.post(
            "api/movil/amigos",
            Red.obj(
                "accion" to "guardar",
                "id" to reacciones.value.id,
                "nombre" to nombre
            )
        )
    }.getOrNull().let { it != null && it.s("error") == null }
    // Success leaves guardado unchanged.
    if (!ok) {
        guardado.value = false
    }
}
