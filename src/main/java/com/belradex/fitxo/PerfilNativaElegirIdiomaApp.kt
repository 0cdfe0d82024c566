/*
 * Packs the profile screen's state into a (String) -> Unit object, so a chosen app language can be
 * handed to perfilNativaElegirIdiomaApp along with all thirteen captured values.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class PerfilNativaElegirIdiomaApp(
    private val prueba: Boolean, private val alcance: CoroutineScope,
    private val idiomaApp: MutableState<String>, private val c: Context, private val en: Boolean,
    private val error: MutableState<String?>, private val unidades: MutableState<UnidadesPerfil>,
    private val pendientes: MutableState<PendientesPerfil>, private val form: MutableState<FormPerfil>,
    private val base: MutableState<FormPerfil>, private val datos: MutableState<MiPerfil?>,
    private val fallo: MutableState<String?>, private val foto: MutableState<ImageBitmap?>
) : (String) -> Unit {
    /**
     * Arguments follow constructor order with the language string last; passing form, base, datos,
     * fallo and foto gives the handler the whole loaded profile state, not just the language.
     */
    override fun invoke(valor: String) = perfilNativaElegirIdiomaApp(
        prueba, alcance, idiomaApp, c, en, error, unidades, pendientes, form, base, datos, fallo, foto, valor
    )
}
