/*
 * Uploads a JPEG through ComidaFotos.subir, then sends a foto action linking the returned id to
 * the current ficha, and on success points fotoUrl at that supplement's image.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Sube la foto y, si va, la vincula al suplemento. */
suspend fun pedirFoto(
    context: Context,
    jpeg: ByteArray,
    mandar: suspend (JsonObject) -> String?,
    fallo: MutableState<String?>,
    ficha: MutableState<FichaSup>,
) {
    val ok = ComidaFotos.subir(context, jpeg)
    // A null upload result stops here, so no link is attempted.
    if (ok == null) {
        fallo.value = tx(context, "No he podido mandar la foto.")
        return
    }
    val err = mandar(
        Red.obj(
            "accion" to "foto", "id" to ficha.value.id, "fotoId" to ok,
        ),
    )
    // The v parameter from ahora() gives fotoUrl a new value on each update.
    if (err != null) fallo.value = err
    else ficha.value = ficha.value.copy(fotoUrl = "/api/foto/suplemento/${ficha.value.id}?v=${ahora()}")
}
