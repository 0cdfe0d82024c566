/*
 * Reloads the profile screen in order: it raises the refreshing flag, loads the profile into the
 * shared states, fills seguimiento, then lowers the flag.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun perfilNativaRefresco(
    refrescando: MutableState<Boolean>, prueba: Boolean, c: Context,
    unidades: MutableState<UnidadesPerfil>, pendientes: MutableState<PendientesPerfil>,
    idiomaApp: MutableState<String>, form: MutableState<FormPerfil>, base: MutableState<FormPerfil>,
    datos: MutableState<MiPerfil?>, fallo: MutableState<String?>, foto: MutableState<ImageBitmap?>,
    en: Boolean, seguimiento: MutableState<Pair<Int, Int>?>,
) {
    // Set before loading so the flag is already true while both suspend loads run.
    perfilNativaSetRefrescando(refrescando, true)
    perfilNativaCargar(
        prueba = prueba, c = c, unidades = unidades, pendientes = pendientes, idiomaApp = idiomaApp,
        form = form, base = base, datos = datos, fallo = fallo, foto = foto, en = en,
    )
    // Runs only after the profile load has returned, so the two loads happen one after the other.
    perfilNativaCargarSeguimiento(prueba, seguimiento)
    perfilNativaSetRefrescando(refrescando, false)
}
