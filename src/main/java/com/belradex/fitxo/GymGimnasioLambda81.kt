/*
 * Carries eleven values into lambda81 each time Compose invokes this receiverless composable body.
 * watchState arrives here as a plain Int fixed at construction. rerunToken, descarto, editDiff,
 * watchBitmap, marcados and the edit list are shared holders, so changes made through them reach
 * every other holder of the same objects.
 */
package com.belradex.fitxo

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Contenido @Composable de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda81(
    private val s: String,
    private val watchState: Int,
    private val corrutina: CoroutineScope,
    private val s2: String,
    private val navegador: Navegador,
    private val rerunToken: MutableState<Int>,
    private val edit: SnapshotStateList<JsonObject>,
    private val editDiff: MutableState<JsonObject>,
    private val descarto: MutableState<Int>,
    private val watchBitmap: MutableState<Bitmap?>,
    private val marcados: MutableState<List<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The CoroutineScope is passed through unchanged; this class launches nothing itself.
        lambda81(s, watchState, corrutina, s2, navegador, rerunToken, edit, editDiff, descarto, watchBitmap, marcados)
    }
}
