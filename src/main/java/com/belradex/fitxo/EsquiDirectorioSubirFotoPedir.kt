/*
 * Uploads the photo's JPEG for the given site, clears the uploading flag, and shows a translated
 * success or failure notice; listo runs only after a successful upload, once the notice is set.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Sube la foto y avisa del resultado; si sale bien, llama a [listo].
 */
internal suspend fun esquiDirectorioSubirFotoPedir(
    context: Context,
    foto: ComidaFotos.Foto,
    sitio: String,
    t: (String) -> String,
    listo: () -> Unit,
    subiendo: MutableState<Boolean>,
    aviso: MutableState<String>,
) {
    val ok = EsquiDirectorioSubida.subir(context, foto.jpeg, sitio)
    // Cleared whether the upload succeeded or failed.
    subiendo.value = false
    aviso.value =
        if (ok) {
            t("Gracias: la verás aquí y saldrá para todos cuando se revise.")
        } else {
            t("No se ha podido subir. Prueba otra vez.")
        }
    if (ok) listo()
}
