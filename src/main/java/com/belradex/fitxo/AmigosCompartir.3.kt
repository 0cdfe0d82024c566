package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun compartirInstagram(
    destino: DestinoInstagramA, context: Context, en: Boolean, scope: CoroutineScope,
    imagenRef: MutableState<Pair<ImageBitmap, ByteArray?>?>, abriendoRef: MutableState<Boolean>,
    avisoRef: MutableState<String>, ultimoVideoRef: MutableState<String?>
) {
    val (_, png) = imagenRef.value ?: return
    if (png == null) return
    // While a reel download is running, every share tap is ignored, whatever the destination.
    if (abriendoRef.value) return
    // The share is recorded before it is attempted, even if it then fails.
    CompartidoA.apuntar(destino.clave, "entreno")
    when (destino) {
        DestinoInstagramA.HISTORIA -> setAvisoInstagram(avisoRef, InstagramA.historia(context, png))
        DestinoInstagramA.PUBLICACION -> setAvisoInstagram(avisoRef, InstagramA.publicacion(context, png, false))
        DestinoInstagramA.REEL -> {
            if (!InstagramA.instalado(context)) { setAvisoInstagram(avisoRef, InstagramA.sinInstagram(en)); return }
            // With no last video or no mp4 for it, this returns before the busy flag is set and
            // shows no notice.
            val video = ultimoVideo(ultimoVideoRef)?.let { CompartirLogica.mp4(it) } ?: return
            setAbriendoInstagram(abriendoRef, true)
            scope.launch {
                // Un vídeo vacío cuenta como fallo.
                val mp4 = runCatching { Red.bajar(video).first }.getOrNull()?.takeIf { it.isNotEmpty() }
                // The busy flag drops before the notice on success and on failure alike, so
                // another share can start.
                setAbriendoInstagram(abriendoRef, false)
                setAvisoInstagram(avisoRef,
                    if (mp4 == null) InstagramA.falloVideo(en) else InstagramA.publicacion(context, mp4, true))
            }
        }
    }
}

/** Quitar la foto: la borra en el servidor y deja la marca «sin-X». */
private fun quitarFoto(scope: CoroutineScope, fotoIdRef: MutableState<String?>,
                       falloRef: MutableState<String>, marcaRef: MutableState<String>,
                       ultimoVideoRef: MutableState<String?>, en: Boolean) {
    val fotoId = fotoId(fotoIdRef) ?: return
    scope.launch {
        try {
            val res = Red.post("api/movil/sesion-foto", Red.obj("accion" to "borrar", "fotoId" to fotoId))
            val error = res.s("error")
            // On a server error the photo id is kept, so removing can be tried again.
            if (error != null) { setFallo(falloRef, error); return@launch }
            // For fotoId "42" the mark becomes "sin-42".
            setFotoId(fotoIdRef, null); setMarca(marcaRef, "sin-$fotoId")
            setUltimoVideo(ultimoVideoRef, null)
        } catch (e: Exception) { setFallo(falloRef, e.message ?: texto(en, "No he podido quitarla.", "Couldn't remove it.")) }
    }
}

private fun cambiarOcultar(recordPA: OcultarRutaPA?, claveRutaId: String,
                           enParam: Boolean, falloSetter: MutableState<String>,
                           nuevo: OcultarRutaPA) {
    val pa = recordPA ?: return
    OcultarRutaRecuerdoPA.poner(claveRutaId, nuevo, pa) {
        setFallo(falloSetter, texto(enParam,
            "No he podido guardar lo que ocultas del recorrido. Comprueba la conexión y vuelve a tocarlo.",
            "Couldn't save what you hide of the route. Check your connection and tap it again."))
    }
}

/** Cambia cómo se ve en el muro, aplicado en el acto; si el servidor responde,
 *  valdrá lo suyo, si falla, vuelve a lo de antes y avisa. */
private fun ponerMuro(scope: CoroutineScope, guardandoRef: MutableState<Boolean>, ultimoMuroRef: MutableState<Long>,
                      muroRef: MutableState<MuroCompartirPA>, sesionId: String, en: Boolean, avisoMuroRef: MutableState<Pair<String, Boolean>>,
                      antes: MuroCompartirPA, valor: String) {
    // Mientras se guarda un cambio, ignorar el siguiente; pasados 12 s se
    // deja probar de nuevo.
    if (guardandoRef.value && System.currentTimeMillis() - ultimoMuroRef.value < 12_000L) return
    // Applied before the request is sent so the wall changes at once; antes is kept so a failure
    // can restore it.
    muroRef.value = if (valor == "ocultar") antes.ocultando() else antes.anadiendo(valor)
    guardandoRef.value = true
    ultimoMuroRef.value = System.currentTimeMillis()
    scope.launch {
        var fallo = texto(en, "No he podido cambiarlo. Comprueba la conexión y vuelve a probar.",
            "Couldn't change it. Check your connection and try again.")
        val nuevo = try {
            val res = Red.post("api/movil/amigos",
                Red.obj("accion" to "muro", "id" to sesionId, "valor" to valor))
            res.s("error")?.let { fallo = it }
            MuroCompartirPA.de(res.o("muro"))
                ?: if (valor == "ocultar") antes.ocultando() else antes.anadiendo(valor)
        } catch (e: Exception) { fallo = e.message ?: fallo; null }
        // The guard is cleared on every outcome, so the next change is accepted without waiting 12
        // s.
        guardandoRef.value = false
        // Only a thrown request gives null and reverts to antes; without a muro in the reply, the
        // locally applied value stands.
        if (nuevo != null) muroRef.value = nuevo
        else { muroRef.value = antes; avisoMuroRef.value = Pair(fallo, false) }
    }
}

/** Pone el formato elegido y lo recuerda en SharedPreferences. */
private fun guardarFormato(s: String, prefs: SharedPreferences, formatoRef: MutableState<String>) {
    // The state changes at once; apply() writes the preference in the background.
    formatoRef.value = s; prefs.edit().putString("compartir.formato", s).apply()
}
