/*
 * Saves the profile by passing every form, unit, language, photo and status state to
 * perfilNativaGuardar, then moves to route r through seguir only when that call returns true.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Guarda el perfil y, si salió bien, sigue hacia la ruta r.
internal suspend fun guardarPerfil(
    r: String,
    form: MutableState<FormPerfil>,
    en: Boolean,
    error: MutableState<String?>,
    hecho: MutableState<String?>,
    guardando: MutableState<Boolean>,
    pendientes: MutableState<PendientesPerfil>,
    c: Context,
    unidades: MutableState<UnidadesPerfil>,
    base: MutableState<FormPerfil>,
    prueba: Boolean,
    idiomaApp: MutableState<String>,
    datos: MutableState<MiPerfil?>,
    fallo: MutableState<String?>,
    foto: MutableState<ImageBitmap?>,
    nav: Navegador
) {
    // When perfilNativaGuardar returns false, nothing navigates and the user stays on this screen.
    if (perfilNativaGuardar(
            form, en, error, hecho, guardando, pendientes, c, unidades, base,
            prueba, idiomaApp, datos, fallo, foto
        ))
        // Navigation happens only after the save call has finished, because this function suspends
        // until then.
        seguir(nav, r)
}
