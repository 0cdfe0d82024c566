/*
 * Function object that supplies the content of a Box. It captures three callbacks and seventeen
 * MutableState holders, estado3 through estado19. When invoked with a BoxScope, Composer and Int,
 * it forwards them all, in a fixed order, to contenidoCaja. The holders are kept as references, so
 * any reads or writes of their values happen inside contenidoCaja.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

internal class EsquiEventosContenidoCaja(
    private val onNavegar: () -> Unit,
    private val onSeleccion: (EsquiDirectorioEntrada) -> Unit,
    private val onCerrar: () -> Unit,
    private val estado3: MutableState<LocalDate>,
    private val estado4: MutableState<ZoneId>,
    private val estado5: MutableState<LocalDate>,
    private val estado6: MutableState<Boolean>,
    private val estado7: MutableState<java.time.LocalTime>,
    private val estado8: MutableState<java.time.LocalTime>,
    private val estado9: MutableState<Boolean>,
    private val estado10: MutableState<String>,
    private val estado11: MutableState<String>,
    private val estado12: MutableState<String>,
    private val estado13: MutableState<String>,
    private val estado14: MutableState<List<Feature>?>,
    private val estado15: MutableState<String?>,
    private val estado16: MutableState<Boolean>,
    private val estado17: MutableState<String?>,
    private val estado18: MutableState<Set<String>>,
    private val estado19: MutableState<String?>,
) : (BoxScope, Composer, Int) -> Unit {
    /**
     * Caja, composer and i are passed through unchanged after the captured values, so
     * contenidoCaja runs in the caller's composition context.
     */
    override fun invoke(Caja: BoxScope, composer: Composer, i: Int): Unit = contenidoCaja(onNavegar, onSeleccion, onCerrar, estado3, estado4, estado5, estado6, estado7, estado8, estado9, estado10, estado11, estado12, estado13, estado14, estado15, estado16, estado17, estado18, estado19, Caja, composer, i)
}
