/*
 * Holds the profile screen's state in a callable object that, when given a chosen distance unit,
 * passes every captured value plus that unit to perfilNativaElegirDistancia.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PerfilNativaElegirDistancia(
    private val prueba: Boolean, private val alcance: CoroutineScope,
    private val unidades: MutableState<UnidadesPerfil>, private val pendientes: MutableState<PendientesPerfil>,
    private val en: Boolean, private val error: MutableState<String?>, private val c: Context
) : (UnidadesPerfil.Distancia) -> Unit {
    /**
     * Arguments follow constructor order, with the chosen unit appended last.
     */
    override fun invoke(valor: UnidadesPerfil.Distancia) = perfilNativaElegirDistancia(
        prueba, alcance, unidades, pendientes, en, error, c, valor
    )
}
