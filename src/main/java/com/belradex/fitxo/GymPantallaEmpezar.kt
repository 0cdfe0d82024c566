/*
 * Posts an "empezar" request for a template, name and exercise, then shows either the server's
 * error or the new session, raising ocupado for the duration of the call.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Empieza la sesión: pantalla-entrenar ("empezar") y abre la sesión. */
internal suspend fun empezarPantalla(plantilla: String, nombre: String, ejercicio: String, ocupado: MutableState<Boolean>, fallo: MutableState<String?>, nav: Navegador) {
    ocupado.value = true
    try {
        val r = Red.post(
            "api/movil/pantalla-entrenar", Red.obj(
                "accion" to "empezar", "templateId" to plantilla,
                "nombre" to nombre, "ejercicioId" to ejercicio
            )
        )
        // An error field takes priority over sesionId. If neither is present, the only effect is
        // that the busy flag is reset.
        val e = r.s("error")
        if (e != null) fallo.value = e
        else r.s("sesionId")?.let { nav.abrir("/entrenar/sesion/$it") }
    } catch (x: Exception) { fallo.value = x.message }
    // Reached both after success and after a caught exception.
    ocupado.value = false
}
