/*
 * No-argument action that hands a click callback, a coroutine scope, a time zone, a station, a
 * completion callback and fourteen state holders (estado0 to estado13) to accionFicha when
 * invoked. Nothing is read or changed here. All work on the holders happens in accionFicha.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

internal class EsquiEventosFichaAccion(
    private val onClick: (EsquiDirectorioEntrada) -> Unit,
    private val scope: CoroutineScope,
    private val estado0: MutableState<EsquiDirectorioEntrada?>,
    private val estado1: MutableState<EsquiEventosVM.Evento?>,
    private val estado2: MutableState<String?>,
    private val zona: ZoneId,
    private val estado3: MutableState<java.time.LocalDate>,
    private val estado4: MutableState<Boolean>,
    private val estado5: MutableState<Map<String, EsquiRestaurantesVM.Rest>>,
    private val estado6: MutableState<Boolean>,
    private val estado7: MutableState<Map<String, Double>?>,
    private val estado8: MutableState<Map<String, Double>?>,
    private val estacion: String,
    private val onListo: () -> Unit,
    private val estado9: MutableState<String>,
    private val estado10: MutableState<String>,
    private val estado11: MutableState<java.time.LocalDate>,
    private val estado12: MutableState<java.time.LocalDate>,
    private val estado13: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order must match accionFicha's parameters. Three holders are LocalDate and
     * three are Boolean, so swapping two of the same type would still compile.
     */
    override fun invoke(): Unit = accionFicha(onClick, scope, estado0, estado1, estado2, zona, estado3, estado4, estado5, estado6, estado7, estado8, estacion, onListo, estado9, estado10, estado11, estado12, estado13)
}
