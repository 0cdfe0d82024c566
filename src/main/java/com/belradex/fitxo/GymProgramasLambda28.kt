/*
 * Wraps box content as a composable function object taking a BoxScope. It stores the screen,
 * preferences, navigator, callbacks, a flag with its key and several MutableState holders, then
 * forwards them all with the scope to gymProgramasCaja.
 */
package com.belradex.fitxo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Envoltura del contenido de la caja; reenvía a la función top-level. */
class GymProgramasLambda28(private val pantalla: PantallaPG, private val preferencias: SharedPreferences, private val navegador: Navegador, private val alAbrir: (String) -> Unit, private val recordar: Boolean, private val claveRecordar: String, private val ocupado: MutableState<Boolean>, private val aviso: MutableState<String?>, private val mostrarDialogo: MutableState<Boolean>, private val busqueda: MutableState<String?>, private val confirmar: MutableState<Boolean>, private val onVolver: () -> Unit) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        // The MutableState objects are passed as holders, not snapshots, so writes made inside
        // gymProgramasCaja are seen by every other holder of these same busy, notice, dialog,
        // search and confirm states.
        gymProgramasCaja(
            pantalla,
            preferencias,
            navegador, alAbrir,
            recordar, claveRecordar,
            ocupado, aviso,
            mostrarDialogo,
            busqueda,
            confirmar,
            onVolver,
            scope
        )
    }
}
