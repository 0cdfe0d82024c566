/*
 * Holds a gallery page, its density, callbacks and shared zoom, offset and drag-down state, and
 * when invoked as content for a BoxWithConstraintsScope, passes all of them to
 * contenidoPaginaZoomPA together with the scope, composer and change flags.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

class AmigosAmpliadaKtExternalSyntheticLambda1(
    val densidad: Density,
    val cambiaAcercada: (Boolean) -> Unit,
    val cambiaBajar: (Float) -> Unit,
    val cerrar: () -> Unit,
    val pagina: PaginaGaleriaPA,
    val tamanoContenido: MutableState<*>,
    val escala: MutableFloatState,
    val mover: MutableState<Offset>,
    val bajar: MutableFloatState,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {

    /**
     * The captured values go first, then the scope, composer and changed flags.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) =
        contenidoPaginaZoomPA(densidad, cambiaAcercada, cambiaBajar, cerrar, pagina, tamanoContenido, escala, mover, bajar, scope, composer, changed)
}
