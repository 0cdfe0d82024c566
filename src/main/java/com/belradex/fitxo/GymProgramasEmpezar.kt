/*
 * Starts a routine by posting "empezar" with only the routine's id. It shows any server error in
 * aviso, and on a returned sesionId it clears aviso and navigates to that session.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Empieza la rutina: pantalla-entrenar ("empezar") y abre /entrenar/sesion/{id}. */
internal suspend fun empezarRutina(rutina: RutinaPG, ocupado: MutableState<Boolean>, aviso: MutableState<String?>, nav: Navegador) {
    ocupado.value = true
    try {
        val r = Red.post(
            "api/movil/pantalla-entrenar", Red.obj("accion" to "empezar", "templateId" to rutina.id)
        )
        val e = r.s("error")
        if (e != null) aviso.value = e
        else {
            r.s("sesionId")?.let {
                // The previous message is cleared only when navigation actually happens. A
                // response with neither field leaves aviso untouched.
                aviso.value = null
                nav.abrir("/entrenar/sesion/$it")
            }
        }
    } catch (ex: Exception) { aviso.value = ex.message }
    ocupado.value = false
}
