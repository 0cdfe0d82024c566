/*
 * Stores the data and callbacks of a column-scoped composable body and passes them, followed by
 * the ColumnScope receiver, to lambda139 whenever Compose invokes it.
 */
package com.belradex.fitxo

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

/** Contenido @Composable de columna de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda139(
    private val onA: () -> Unit,
    private val d: JsonObject,
    private val onC: () -> Unit,
    private val text: String,
    private val onCaptura: (String) -> Unit,
    private val onCapturaVolver: (String) -> Unit,
    private val onGaleria: (Uri?) -> Unit,
    private val onGaleriaVolver: (String) -> Unit,
    private val modoRuta: Boolean,
    private val onCamaraImg: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Several callbacks share a type: onA and onC, and also onCaptura, onCapturaVolver and
        // onGaleriaVolver. The order here must match lambda139 exactly, or the wrong handler is
        // wired without any compile error.
        lambda139(onA, d, onC, text, onCaptura, onCapturaVolver, onGaleria, onGaleriaVolver, modoRuta, onCamaraImg, p1)
    }
}
