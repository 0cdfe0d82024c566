/*
 * Adapts a pager page callback to piezasPagina. It holds the shape, callbacks, piece list, card
 * and route-hiding value, and on each call forwards them together with the pager scope, page
 * index, composer and change flags.
 */
package com.belradex.fitxo

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer

class AmigosPiezasLambda(val shape: RoundedCornerShape, val onPieza: (Any?) -> Any?, val onCerrar: () -> Any?, val piezas: List<Any?>, val tarjeta: EntrenoTarjeta, val ocultarRuta: OcultarRutaPA, val onRuta: (Any?) -> Any?) : (PagerScope, Int, Composer, Int) -> Any? {
    override fun invoke(
        pagerScope: PagerScope,
        page: Int,
        composer: Composer,
        changed: Int
    ): Any? = piezasPagina(
        shape,
        onPieza,
        onCerrar,
        piezas,
        tarjeta,
        ocultarRuta,
        onRuta,
        pagerScope,
        page,
        composer,
        changed
    )
}
