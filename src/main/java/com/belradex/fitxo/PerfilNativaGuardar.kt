/*
 * Exposes profile saving as perfilNativaGuardarPerfil, a suspend function that forwards every
 * argument unchanged and in the same order to perfilNativaGuardar.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Being suspend, it must be called from a coroutine or another suspend function, such as one
 * launched in the screen's scope.
 */
internal suspend fun perfilNativaGuardarPerfil(
    form: MutableState<FormPerfil>, en: Boolean, error: MutableState<String?>,
    hecho: MutableState<String?>, guardando: MutableState<Boolean>,
    pendientes: MutableState<PendientesPerfil>, c: Context, unidades: MutableState<UnidadesPerfil>,
    base: MutableState<FormPerfil>, prueba: Boolean,
    idiomaApp: MutableState<String>, datos: MutableState<MiPerfil?>, fallo: MutableState<String?>, foto: MutableState<ImageBitmap?>
) {
    perfilNativaGuardar(
        form, en, error, hecho, guardando, pendientes, c, unidades, base,
        prueba, idiomaApp, datos, fallo, foto,
    )
}
