/*
 * Holds the inputs of a route request so that a coroutine can compute the route later through
 * EsquiRutaLogica.ruta and get its Resultado.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Cálculo de la ruta con el nivel que tenga el estado al ejecutarse. */
internal class EsquiRutaPantallaSuspendLambda(
    private val ficha: EsquiRutaFicha,
    private val ls: List<EsquiRutaLogica.LineaRuta>,
    private val ubicacion: EsquiRutaLogica.Origen,
    private val tgt: EsquiRutaLogica.Destino,
    private val en: Boolean,
    private val millas: Boolean,
    private val nivelDelegate: MutableState<EsquiRutaLogica.Nivel>
) : suspend (CoroutineScope) -> EsquiRutaLogica.Resultado {
    /**
     * The scope argument is unused; the level goes between the destination and the two flags, as
     * ruta expects.
     */
    override suspend fun invoke(scope: CoroutineScope): EsquiRutaLogica.Resultado =
        EsquiRutaLogica.ruta(ficha, ls, ubicacion, tgt, nivelDelegate.value, en, millas)
}
