/*
 * Holds fifteen captured values for a composable block and exposes it as a Function2 over a
 * Composer and an int; each invocation passes all fifteen, then the composer and int, to
 * pantallaLambda9.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

/** Lambda [9] extraída de EsquiPlano3DPantalla. */
class EsquiPlano3DPantallaLambda9(
    private val texto: String,
    private val par: Pair<*, *>,
    private val listaA: List<*>,
    private val listaB: List<*>,
    private val conA: Boolean,
    private val conB: Boolean,
    private val marca: EsquiPlano3DLogica.MarcaUrl?,
    private val alElegir: Function1<*, *>,
    private val alCerrar: () -> Unit,
    private val contenido: Function4<*, *, *, *, *>,
    private val estacion: EsquiPlano3DEstacion,
    private val ficha: EsquiPlano3DLogica.Ficha?,
    private val primero: Int,
    private val segundo: Int,
    private val tercero: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Star projections on par, both lists, alElegir and contenido leave their element and argument
     * types unchecked here.
     */
    override operator fun invoke(p1: Composer, p2: Int): Any {
        pantallaLambda9(texto, par, listaA, listaB, conA, conB, marca, alElegir, alCerrar, contenido, estacion, ficha, primero, segundo, tercero, p1, p2)
        // Unit satisfies the Any? result type of Function2.
        return kotlin.Unit
    }

}
