/*
 * Wraps a composable block that receives a BoxWithConstraintsScope as a Function3 object,
 * capturing grande, a density, the float state arrastre, two callbacks and inner content for
 * pantallaLambda10.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import kotlin.jvm.functions.Function3

/** Lambda [10] extraída de EsquiPlano3DPantalla. */
class EsquiPlano3DPantallaLambda10(
    private val grande: Boolean,
    private val densidad: Density,
    private val arrastre: MutableFloatState,
    private val cerrar: () -> Unit,
    private val alternarAltura: () -> Unit,
    private val contenido: @Composable () -> Unit
) : Function3<BoxWithConstraintsScope, Composer, Int, Any?> {
    override operator fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int): Any {
        // Captured values go first, then the scope, composer and int.
        pantallaLambda10(grande, densidad, arrastre, cerrar, alternarAltura, contenido, p1, p2, p3)
        // Unit satisfies the Any? result type of Function3.
        return kotlin.Unit
    }

}
