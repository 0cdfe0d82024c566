/*
 * Uploads a photo's JPEG, clears the uploading flag, then either passes the result to cambiar or
 * shows an error and drops the thumbnail.
 */
package com.belradex.fitxo

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun subirFoto(
    c: Context,
    f: ComidaFotos.Foto,
    cambiar: (String) -> Unit,
    subiendo: MutableState<Boolean>,
    fallo: MutableState<String>,
    miniatura: MutableState<Bitmap?>
) {
    val s = ComidaFotos.subir(c, f.jpeg)
    subiendo.value = false
    // A null upload result counts as failure.
    if (s != null) cambiar(s) else {
        fallo.value = c.tx("No he podido mandarlo al servidor.")
        miniatura.value = null
    }
}
