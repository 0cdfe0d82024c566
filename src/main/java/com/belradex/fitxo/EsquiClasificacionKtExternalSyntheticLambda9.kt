/*
 * Wraps eight captured values as a function of BoxScope, Composer and an Int, so it can be passed
 * wherever box content of that shape is expected; each call forwards everything to
 * contenidoClasificacion.
 */
package com.belradex.fitxo

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

/** Contenido de caja de la clasificación: reenvía los valores capturados junto a los de la composición. */
class EsquiClasificacionKtExternalSyntheticLambda9(
    val primeraAccion: () -> Unit,
    val datos: EsquiClasificacionLogica.Datos,
    val primerIndicador: Boolean,
    val funcion: Function2<Any?, Any?, Unit>,
    val segundoIndicador: Boolean,
    val texto: String,
    val segundaAccion: () -> Unit,
    val context: Context,
) : Function3<BoxScope, Composer, Int, Any?> {

    /**
     * Passes the captured values in constructor order, then scope, composer and changed, and
     * returns contenidoClasificacion's result as Any?.
     */
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int): Any? =
        contenidoClasificacion(
            primeraAccion, datos, primerIndicador, funcion, segundoIndicador, texto, segundaAccion, context,
            scope, composer, changed
        )
}
