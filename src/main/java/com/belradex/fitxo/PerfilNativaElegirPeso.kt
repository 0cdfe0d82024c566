/*
 * Captures profile state in a (UnidadesPerfil.Peso) -> Unit object that forwards a chosen weight
 * unit, together with every captured value, to perfilNativaElegirPeso.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PerfilNativaElegirPeso(
    private val en: Boolean, private val prueba: Boolean, private val alcance: CoroutineScope,
    private val unidades: MutableState<UnidadesPerfil>, private val form: MutableState<FormPerfil>,
    private val base: MutableState<FormPerfil>, private val pendientes: MutableState<PendientesPerfil>,
    private val error: MutableState<String?>, private val c: Context
) : (UnidadesPerfil.Peso) -> Unit {
    /**
     * Unlike the distance handler, this one also passes form and base; en comes first, matching
     * the constructor, and the chosen unit goes last.
     */
    override fun invoke(valor: UnidadesPerfil.Peso) = perfilNativaElegirPeso(
        en, prueba, alcance, unidades, form, base, pendientes, error, c, valor
    )
}
