package com.belradex.fitxo

import kotlinx.serialization.json.JsonElement

/** Atajos sobre [EsquiEstacionLogica] para la ficha de estación. */
internal fun EsquiEstacionFicha.Companion.numeros(e: JsonElement?): List<Double> = EsquiEstacionLogica.numeros(e)

/**
 * Nullable result, unlike numeros and textos, which return lists.
 */
internal fun EsquiEstacionFicha.Companion.numero(e: JsonElement?): Double? = EsquiEstacionLogica.numero(e)

internal fun EsquiEstacionFicha.Companion.textos(e: JsonElement?): List<String> = EsquiEstacionLogica.textos(e)

/**
 * Accepts null yet always returns a non-null String.
 */
internal fun EsquiEstacionFicha.Companion.hexColor(c: String?): String = EsquiEstacionLogica.hexColor(c)
