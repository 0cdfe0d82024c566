/*
 * Forwards profile loads to other loaders: CargarPerfil wraps pantallaPerfilPACargar as a
 * coroutine block, and cargarPerfil hands all its arguments, unchanged and in order, to
 * perfilNativaCargar.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing loads until the returned block is launched, and each launch calls the loader again.
 */
private fun CargarPerfil(id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>, aviso: MutableState<Pair<String, String>?>): suspend CoroutineScope.() -> Unit = { pantallaPerfilPACargar(id, p, fallo, aviso) }

// Carga el perfil con el estado de la pantalla.
internal suspend fun cargarPerfil(
    prueba: Boolean,
    c: Context,
    unidades: MutableState<UnidadesPerfil>,
    pendientes: MutableState<PendientesPerfil>,
    idiomaApp: MutableState<String>,
    form: MutableState<FormPerfil>,
    base: MutableState<FormPerfil>,
    datos: MutableState<MiPerfil?>,
    fallo: MutableState<String?>,
    foto: MutableState<ImageBitmap?>,
    en: Boolean
) {
    perfilNativaCargar(prueba, c, unidades, pendientes, idiomaApp, form, base, datos, fallo, foto, en)
}
