package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Envía la reacción a la ficha del amigo; si falla, restaura `antes`. */
internal suspend fun reaccionarAmigo(
    antes: ReaccionesFichaPA,
    reaccion: TipoReaccion,
    reacciones: MutableState<ReaccionesFichaPA>
) {
    // Exceptions become a null response, so network failures also restore antes; success leaves
    // the current reacciones value as is.
    val resp = runCatching {
        Red.post(
            "api/movil/amigos",
            Red.obj(
                "accion" to "reaccionar",
                "id" to antes.id,
                "tipo" to reaccion.tipo
            )
        )
    }.getOrNull()
    // El servidor devuelve el error dentro del JSON.
    if (resp == null || resp.s("error") != null) {
        reacciones.value = antes   // revierte al estado anterior
    }
}
