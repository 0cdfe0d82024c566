package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

private fun readText(state: MutableState<String?>) = state.value

private fun readText2(state: MutableState<String?>) = state.value

private fun readText3(state: MutableState<String?>) = state.value

private fun readText4(state: MutableState<String?>) = state.value

private fun readInt(state: MutableState<Int>) = state.value

private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }

private fun readPreview(state: MutableState<Pair<ImageBitmap, ByteArray>?>) = state.value

private fun readText5(state: MutableState<String?>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag2(state: MutableState<Boolean>) = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isUploading(state: MutableState<Boolean>) = state.value

private fun setUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText6(state: MutableState<String?>) = state.value

private fun readFlag3(state: MutableState<Boolean>) = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag4(state: MutableState<Boolean>) = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMuro(state: MutableState<MuroCompartirPA?>) = state.value

private fun readFlag5(state: MutableState<Boolean>) = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readLong(state: MutableState<Long>) = state.value

private fun writeLong(state: MutableState<Long>, value: Long) { state.value = value }

private fun readPairTextFlag(state: MutableState<Pair<String, Boolean>?>) = state.value

private fun readFlag6(state: MutableState<Boolean>) = state.value

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag7(state: MutableState<Boolean>) = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMuro2(state: MutableState<MuroCompartirPA?>) = state.value

private fun readFlag8(state: MutableState<Boolean>) = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText7(state: MutableState<String?>) = state.value

private fun readText8(state: MutableState<String?>) = state.value

// --- Subir foto ------------------------------------------------------------

private fun subir(
    scope: CoroutineScope, subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    sesionId: String, context: Context, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>,
    ultimoVideo: MutableState<String?>, uri: Uri,
) {
    // The flag is set before launching, so a second call in the same frame returns here. Photo and
    // video uploads share this flag, so only one runs at a time.
    if (subiendo.value) return
    subiendo.value = true
    fallo.value = null
    scope.launch {
        // Preparing the JPEG runs on Dispatchers.Default, off the main thread. A null result means
        // nothing can be sent, so the flag is cleared before returning.
        val prepared = withContext(Dispatchers.Default) { prepararFoto(context, uri) }
        if (prepared == null) {
            subiendo.value = false
            fallo.value = localized(en, "No he podido preparar la foto.", "Couldn't prepare the photo.")
            return@launch
        }
        try {
            // NO_WRAP keeps the Base64 text on one line with no embedded newlines.
            val b64 = Base64.encodeToString(prepared.jpeg, Base64.NO_WRAP)
            val body = Red.obj("sesionId" to sesionId, "imagen" to b64)
            // A response that is not a JsonObject throws here, and the catch below turns that into
            // the failure message.
            val resp = Red.post("api/movil/sesion-foto", body) as JsonObject
            val foto = resp.o("foto")
            val id = foto?.s("id")
            // Success needs both the "foto" object and its "id". Otherwise the server's "error"
            // text is shown, or a localized fallback if there is none.
            if (foto == null || id == null) {
                fallo.value = resp.s("error")
                    ?: localized(en, "No he podido guardar la foto.", "Couldn't save the photo.")
            } else {
                // Both fotoId and marca take the new id. A photo clears ultimoVideo, while a video
                // sets it to the returned url, which can be null.
                fotoId.value = id
                marca.value = id
                ultimoVideo.value = null
            }
        } catch (e: Exception) {
            // The exception's own message is preferred. The localized text is used only when it
            // has none.
            fallo.value = e.message ?: localized(en, "No he podido subir la foto.", "Couldn't upload the photo.")
        }
        // The flag is cleared after both the success and the failure paths, so the next upload is
        // allowed.
        subiendo.value = false
    }
}

// --- Subir vídeo -----------------------------------------------------------

private fun subirVideo(
    scope: CoroutineScope, subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    context: Context, sesionId: String, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>,
    ultimoVideo: MutableState<String?>, uri: Uri,
) {
    if (subiendo.value) return
    subiendo.value = true
    fallo.value = null
    scope.launch {
        try {
            val resp = CompartirRed.subirVideo(context, sesionId, uri) as JsonObject
            val foto = resp.o("foto")
            val id = foto?.s("id")
            if (foto == null || id == null) {
                fallo.value = resp.s("error")
                    ?: localized(en, "No he podido guardar el vídeo.", "Couldn't save the video.")
            } else {
                fotoId.value = id
                marca.value = id
                // If the response has no "url", ultimoVideo ends up null, the same as after a
                // photo upload.
                ultimoVideo.value = foto.s("url")
            }
        } catch (e: Exception) {
            fallo.value = e.message ?: localized(en, "No he podido subir el vídeo.", "Couldn't upload the video.")
        }
        subiendo.value = false
    }
}

// --- Resultados de la cámara y del selector --------------------------------

private fun readFotoUri(state: MutableState<Uri?>) = state.value

private fun readVideoUri(state: MutableState<Uri?>) = state.value

private fun onFotoResult(
    uriFoto: MutableState<Uri?>, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    sesionId: String, context: Context, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    ok: Boolean,
) {
    // The pending URI is cleared before `ok` is checked, so a cancelled capture does not leave a
    // stale URI for the next result.
    val uri = readFotoUri(uriFoto); setFotoUri(uriFoto, null)
    if (ok && uri != null) subir(scope, subiendo, fallo, sesionId, context, en, fotoId, marca, ultimoVideo, uri)
}

// Recibe el resultado del vídeo y, si salió bien, lo sube.
private fun onVideoResult(
    uriVideo: MutableState<Uri?>, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    context: Context, sesionId: String, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    ok: Boolean,
) {
    val uri = readVideoUri(uriVideo); setVideoUri(uriVideo, null)
    if (ok && uri != null) subirVideo(scope, subiendo, fallo, context, sesionId, en, fotoId, marca, ultimoVideo, uri)
}

// Según el tipo MIME: vídeo -> subirVideo; lo demás -> subir como foto.
private fun onMediaPicked(
    context: Context, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    sesionId: String, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return
    // A URI with no known type becomes "" and is uploaded as a photo. Types such as "video/mp4"
    // match the prefix and go to subirVideo.
    val mime = context.contentResolver.getType(uri) ?: ""
    if (mime.startsWith("video")) subirVideo(scope, subiendo, fallo, context, sesionId, en, fotoId, marca, ultimoVideo, uri)
    else subir(scope, subiendo, fallo, sesionId, context, en, fotoId, marca, ultimoVideo, uri)
}
