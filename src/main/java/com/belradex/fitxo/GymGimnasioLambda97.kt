/*
 * Packs ten values into an ordinary () -> Unit action for lambda97. Because invoke is not
 * @Composable, it can run from event handlers outside composition, and lambda97 cannot be a
 * composable function.
 */
package com.belradex.fitxo

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Acción de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda97(
    private val corrutina: CoroutineScope,
    private val glTime: String,
    private val navegador: Navegador,
    private val rerunToken: MutableState<Int>,
    private val s2: String,
    private val edit: SnapshotStateList<JsonObject>,
    private val editDiff: MutableState<JsonObject>,
    private val descarto: MutableState<Int>,
    private val watchState: MutableState<Int>,
    private val watchBitmap: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        // Unlike in GymGimnasioLambda81, watchState is passed here as a MutableState<Int>, so
        // lambda97 can write to it.
        lambda97(corrutina, glTime, navegador, rerunToken, s2, edit, editDiff, descarto, watchState, watchBitmap)
    }
}
