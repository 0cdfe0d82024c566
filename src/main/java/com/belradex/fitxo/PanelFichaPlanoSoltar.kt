/*
 * Decides, when a panel drag is released, whether to close the panel or toggle its height, then
 * clears the offset.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Lambda extraída de PanelFichaPlano: lo que pasa al soltar el arrastre del panel. */
internal class PanelFichaPlanoSoltar(
    private val densidad: Density,
    private val cerrar: () -> Unit,
    private val grande: Boolean,
    private val alternarAltura: () -> Unit,
    private val arrastre: MutableFloatState
) {
    operator fun invoke(velocidad: Float) {
            // At density 2 the threshold is 180 px; the first matching branch wins, so 200 px
            // closes and −100 px toggles when not grande.
            val umbral = densidad.run { 90.dp.toPx() }
            when {
                arrastre.floatValue > umbral || velocidad > 1800f -> cerrar()
                arrastre.floatValue < -umbral / 2 && !grande -> alternarAltura()
                arrastre.floatValue > umbral / 3 && grande -> alternarAltura()
            }
            // Runs on every release, even when no branch fired.
            arrastre.floatValue = 0f
        }

}
