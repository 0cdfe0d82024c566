/*
 * Bundles seven fixed values once and exposes them as a function of a Composer and an int.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class EsquiInfoComposableLambda(
    val navegador: Navegador,
    val info: EsquiInfo,
    val context: Context,
    val valor: Long,
    val estacion: String,
    val nombre: String,
    val alCambiar: Function1<*, *>
) : Function2<Composer?, Int, Any?> {
    /**
     * Each call passes every stored value unchanged, then composer and changed, to
     * esquiInfoLambdaBody and returns its result.
     */
    public override operator fun invoke(composer: Composer?, changed: Int): Any? {
        return esquiInfoLambdaBody(navegador, info, context, valor, estacion, nombre, alCambiar, composer, changed)
    }
}
