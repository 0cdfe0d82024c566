/*
 * Turns an image Uri into a prepared photo. When that succeeds, it hands the photo, with all the
 * caller's upload states and callbacks, to zonaCompartirEntrenoSubirFoto; otherwise it only stores
 * an error text in fallo.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun zonaCompartirEntrenoPrepararFoto(
    c: Context,
    u: Uri,
    alcance: CoroutineScope,
    subiendo: MutableState<Boolean>,
    pendiente: MutableState<ComidaFotos.Foto?>,
    fallo: MutableState<String?>,
    nota: MutableState<String>,
    sesionId: String,
    vibrar: HapticFeedback,
    cambiado: () -> Unit,
    en: Boolean,
    fotoId: MutableState<String?>,
    marca: MutableState<String>,
    bitmap: MutableState<ImageBitmap?>,
    falloImagen: MutableState<Boolean>
) {
    // ComidaFotos.preparar runs on Dispatchers.Default, so its work stays off the calling thread,
    // and this function suspends until it finishes.
    val foto = withContext(Dispatchers.Default) { ComidaFotos.preparar(c, u) }
    if (foto != null) {
        zonaCompartirEntrenoSubirFoto(
            alcance = alcance,
            subiendo = subiendo,
            pendiente = pendiente,
            fallo = fallo,
            nota = nota,
            sesionId = sesionId,
            c = c,
            vibrar = vibrar,
            cambiado = cambiado,
            en = en,
            fotoId = fotoId,
            marca = marca,
            bitmap = bitmap,
            falloImagen = falloImagen,
            foto = foto
        )
    } else {
        // Only fallo changes here; the other states keep their values, and te receives the Spanish
        // and English wording of the message.
        fallo.value = te(c, "No he podido preparar la foto.", "I couldn't prepare the photo.")
    }
}
