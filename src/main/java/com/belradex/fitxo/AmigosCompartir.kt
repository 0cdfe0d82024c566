/*
 * Drives the share sheet for a finished workout: it loads the workout summary, requests a rendered
 * share image, and lets the user attach a photo or video, choose story or post, hide route ends,
 * share to Instagram or the system chooser, and add the workout to or remove it from the feed.
 * ZonaCompartirPA owns the state as MutableState holders and hands them to top-level helpers,
 * which change them from coroutines on its scope. A string key combining format, attachment mark,
 * stats fingerprint, retry count, hidden-route query and text position drives the image request,
 * so any helper that changes one part triggers a new render.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Two pill toggles, one for the start and one for the end of the route. Each tap passes the value
 * from cambiandoSalida() or cambiandoLlegada() to cambiar, and no state is kept here, so a pill
 * only changes once the caller passes back a new o.
 */
@Composable
fun PulsadoresOcultarRutaPA(o: OcultarRutaPA, cambiar: (OcultarRutaPA) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PulsadorPA(tPA("Ocultar inicio", "Hide start"), o.salida) { cambiar(o.cambiandoSalida()) }
        PulsadorPA(tPA("Ocultar fin", "Hide finish"), o.llegada) { cambiar(o.cambiandoLlegada()) }
    }
}

@Composable
private fun PulsadorPA(texto: String, marcado: Boolean, accion: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent of the size, so the pill has fully round ends at any
    // width. The shadow, clip, fill and border all use this one shape, so they line up.
    val forma = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .shadow(3.dp, forma).clip(forma)
            .background(
                if (marcado) verdeMedioPA.copy(alpha = 0.92f) else Color.White.copy(alpha = 0.85f),
            )
            .border(0.8.dp, Color.White.copy(alpha = if (marcado) 0.25f else 0.6f), forma)
            .clickable(onClick = accion)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A marked toggle means that end is hidden, so it shows the crossed-out eye on the green
        // fill, with a white icon and white text for contrast.
        Icon(
            if (marcado) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (marcado) Color.White else Tinta.negro,
        )
        Text(
            texto,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (marcado) Color.White else Tinta.negro,
        )
    }
}

/** El botón de compartir. */
@Composable
fun BotonCompartirMuroPA(tocar: () -> Unit) {
    // A 40 dp square with a turquoise outline. Its only behaviour is calling tocar, and the icon
    // carries the accessibility label because the box has no text.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Tinta.tarjeta)
            .border(1.5.dp, Tinta.turquesaClaro, RoundedCornerShape(12.dp))
            .clickable(onClick = tocar),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Share, contentDescription = tPA("Compartir", "Share"),
            modifier = Modifier.size(19.dp), tint = Tinta.turquesaClaro,
        )
    }
}

/**
 * Writes the PNG bytes to cache/fotos/compartir-<nombre>.png, overwriting any earlier file of that
 * name, and offers the file through a FileProvider content URI so the receiving app can read a
 * file kept in private cache. The authority packageName + ".archivos" has to match a provider
 * declared in the manifest, or getUriForFile throws. runCatching swallows every failure (disk,
 * provider, no activity), so a failed share does nothing visible.
 */
fun compartirImagenPA(c: Context, bytes: ByteArray, nombre: String) {
    runCatching {
        val dir = File(c.cacheDir, "fotos"); dir.mkdirs()
        val f = File(dir, "compartir-$nombre.png"); f.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(c, c.packageName + ".archivos", f)
        // FLAG_GRANT_READ_URI_PERMISSION on the send intent lets the chosen app open the content
        // URI; without it the target app gets a permission error when it reads the stream.
        val send = Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // NEW_TASK is added because c may be a non-Activity context, and startActivity from such a
        // context requires it. The grant flag is repeated on the chooser so the permission reaches
        // the app picked inside it.
        c.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}

/**
 * Bottom sheet that hosts the workout share zone. Its three states are created here with remember,
 * so they survive recomposition, and are handed to HojaCompartirEntrenoContent as MutableState, so
 * the Retry button there can bump vuelta and restart the load below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaCompartirEntrenoPA(sesionId: String, cerrar: () -> Unit, abrir: (String) -> Unit, resumenInicial: JsonObject? = null) {
    val resumenE = remember { mutableStateOf(resumenInicial) }
    val falloE = remember { mutableStateOf(false) }
    val vueltaE = remember { mutableStateOf(0) }
    var resumen by resumenE
    // resumen and fallo are delegated views of the same holders passed down to the content, so
    // writes here show up there directly.
    var fallo by falloE
    val vuelta by vueltaE
    // Keyed on vuelta: the first run happens on entry, and each retry increment cancels any
    // running request and starts a new one.
    LaunchedEffect(vuelta) {
        // The initial summary is used as-is until the user asks to retry
        if (resumenInicial != null && vuelta == 0) return@LaunchedEffect
        // The error flag is cleared before each attempt, so the content falls back to the spinner
        // while the request runs.
        fallo = false
        try {
            resumen = Red.get("api/movil/sesion?id=${codPA(sesionId)}&resumen=1")
        } catch (e: Exception) {
            // A failure only raises the error screen when there is nothing to show. If a summary
            // is already present, it stays on screen and the failure is silent.
            if (resumen == null) fallo = true
        }
    }
    // skipPartiallyExpanded opens the sheet at full height, so the tall share zone isn't cut off
    // at a half-open stop.
    ModalBottomSheet(onDismissRequest = cerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tinta.papel) {
        HojaCompartirEntrenoContent(sesionId, cerrar, abrir, resumenE, falloE, vueltaE)
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Sends the current preview image to Instagram, or for REEL the last uploaded video. A rendered
 * image is required even for REEL, and abriendoRef blocks a second tap while a video download is
 * in progress. Whatever InstagramA returns goes into avisoRef, which ZonaCompartirPA shows as an
 * Instagram dialog whenever it is non-null.
 */
internal fun compartirInstagram(
    destino: DestinoInstagramA, context: Context, en: Boolean, scope: CoroutineScope,
    imagenRef: MutableState<Pair<ImageBitmap, ByteArray>?>, abriendoRef: MutableState<Boolean>,
    avisoRef: MutableState<String?>, ultimoVideoRef: MutableState<String?>
) {
    val (_, png) = imagenRef.value ?: return
    if (png == null) return
    if (abriendoRef.value) return
    // The share is recorded under the destination's key before branching, so it is noted even when
    // the REEL branch later returns early.
    CompartidoA.apuntar(destino.clave, "entreno")
    when (destino) {
        // Story and post both send the rendered PNG; only REEL uses the uploaded video.
        DestinoInstagramA.HISTORIA -> setAvisoInstagram(avisoRef, InstagramA.historia(context, png))
        DestinoInstagramA.PUBLICACION -> setAvisoInstagram(avisoRef, InstagramA.publicacion(context, png, false))
        DestinoInstagramA.REEL -> {
            // Without Instagram installed, the REEL path stops at once with a message instead of
            // downloading a video that can't be used.
            if (!InstagramA.instalado(context)) { setAvisoInstagram(avisoRef, InstagramA.sinInstagram(en)); return }
            // A missing video URL, or a null from CompartirLogica.mp4, ends the call silently
            // here, before the busy flag is set.
            val video = ultimoVideo(ultimoVideoRef)?.let { CompartirLogica.mp4(it) } ?: return
            // The busy flag is set before launching, so a quick second tap hits the guard above
            // instead of starting a parallel download.
            setAbriendoInstagram(abriendoRef, true)
            scope.launch {
                // Un vídeo vacío cuenta como fallo.
                val mp4 = runCatching { Red.bajar(video).first }.getOrNull()?.takeIf { it.isNotEmpty() }
                // The busy flag is cleared before the result is posted, whatever the outcome, so
                // the button works again even after a failed download.
                setAbriendoInstagram(abriendoRef, false)
                setAvisoInstagram(avisoRef,
                    if (mp4 == null) InstagramA.falloVideo(en) else InstagramA.publicacion(context, mp4, true))
            }
        }
    }
}

/** Quitar la foto: la borra en el servidor y deja la marca «sin-X». */
internal fun quitarFoto(scope: CoroutineScope, fotoIdRef: MutableState<String?>,
                       falloRef: MutableState<String?>, marcaRef: MutableState<String?>,
                       ultimoVideoRef: MutableState<String?>, en: Boolean) {
    // With no attachment id there is nothing to delete on the server, so the call does nothing.
    val fotoId = fotoId(fotoIdRef) ?: return
    scope.launch {
        try {
            val res = Red.post("api/movil/sesion-foto", Red.obj("accion" to "borrar", "fotoId" to fotoId))
            val error = res.s("error")
            // An error string from the server is shown as it came, and the photo stays attached.
            if (error != null) { setFallo(falloRef, error); return@launch }
            // Clearing fotoId removes the delete badge and the text-position bar. The new marca
            // changes the image key so the preview re-renders without the photo: removing photo
            // 42, for example, puts "sin-42" into the key.
            setFotoId(fotoIdRef, null); setMarca(marcaRef, "sin-$fotoId")
            // Clearing the video URL means ZonaCompartirPA no longer treats the attachment as a
            // video.
            setUltimoVideo(ultimoVideoRef, null)
        } catch (e: Exception) { setFallo(falloRef, e.message ?: texto(en, "No he podido quitarla.", "Couldn't remove it.")) }
    }
}

/**
 * Saves a new hide-start or hide-finish choice for the route through OcultarRutaRecuerdoPA.poner,
 * passing the current value pa along with the new one. Without a stored record there is nothing to
 * change. The trailing lambda, whenever poner calls it, writes a connection message into the
 * shared error state shown in red under the share zone.
 */
internal fun cambiarOcultar(recordPA: OcultarRutaPA?, claveRutaId: String,
                           enParam: Boolean, falloSetter: MutableState<String?>,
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
internal fun ponerMuro(scope: CoroutineScope, guardandoRef: MutableState<Boolean>, ultimoMuroRef: MutableState<Long>,
                      muroRef: MutableState<MuroCompartirPA?>, sesionId: String, en: Boolean, avisoMuroRef: MutableState<Pair<String, Boolean>?>,
                      antes: MuroCompartirPA, valor: String) {
    // Mientras se guarda un cambio, ignorar el siguiente; pasados 12 s se
    // deja probar de nuevo.
    if (guardandoRef.value && System.currentTimeMillis() - ultimoMuroRef.value < 12_000L) return
    // The new feed state is applied before the request, so the capsule updates at once. The value
    // "ocultar" hides the workout; any other value, such as an option picked in MenuMuroPA, adds
    // it with that audience.
    muroRef.value = if (valor == "ocultar") antes.ocultando() else antes.anadiendo(valor)
    // guardandoRef and ultimoMuroRef are the enviado/enviadoMs pair of ZonaCompartirPA. The same
    // 12 s window therefore also drives the capsule's done look while the save runs.
    guardandoRef.value = true
    ultimoMuroRef.value = System.currentTimeMillis()
    scope.launch {
        var fallo = texto(en, "No he podido cambiarlo. Comprueba la conexión y vuelve a probar.",
            "Couldn't change it. Check your connection and try again.")
        // nuevo is the server's muro if the reply has one, otherwise the optimistic value again.
        // It is null only on an error reply or a thrown request.
        val nuevo = try {
            val res = Red.post("api/movil/amigos",
                Red.obj("accion" to "muro", "id" to sesionId, "valor" to valor))
            val error = res.s("error")
            if (error != null) { fallo = error; null }
            else MuroCompartirPA.de(res.o("muro"))
                ?: if (valor == "ocultar") antes.ocultando() else antes.anadiendo(valor)
        } catch (e: Exception) { fallo = e.message ?: fallo; null }
        // The guard is released before the result is applied, so a later tap is accepted as soon
        // as this reply arrives rather than after 12 s.
        guardandoRef.value = false
        // A thrown request or an error in the reply gives null and reverts to antes; without a muro
        // in the reply, the locally applied value stands.
        if (nuevo != null) muroRef.value = nuevo
        else { muroRef.value = antes; avisoMuroRef.value = Pair(fallo, false) }
    }
}

/** Pone el formato elegido y lo recuerda en SharedPreferences. */
private fun guardarFormato(s: String, prefs: SharedPreferences, formatoRef: MutableState<String>) {
    // Writes to the same compartir.formato key that ZonaCompartirPA reads when it starts, so the
    // chosen format becomes the default next time. apply() saves in the background.
    formatoRef.value = s; prefs.edit().putString("compartir.formato", s).apply()
}

// Items of the sharing zone's dropdown menu: taking a photo, recording a video,
// picking from the gallery and removing the attached media.
@Composable
internal fun ColumnScope.zonaCompartirPAMenu(
    context: Context,
    soltarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    ingles: Boolean,
    soltarVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    soltarGaleria: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    abierto: MutableState<Boolean>,
    uriFoto: MutableState<Uri?>,
    mensaje: MutableState<String?>,
    uriVideo: MutableState<Uri?>,
    fotoRuta: MutableState<String?>,
    videoRuta: MutableState<String?>,
    pendienteOcultar: MutableState<Boolean>
) {
    // Each item closes the menu first, so the menu is gone before the camera or picker takes over
    // the screen.
    DropdownMenuItem(
        text = { Text(t(ingles, "Hacer foto", "Take photo")) },
        onClick = {
            abierto.value = false
            try {
                // The target file URI is stored in uriFoto before launching, because TakePicture
                // returns only a Boolean. onFotoResult reads the URI back from that state, which
                // the caller keeps with rememberSaveable so it survives the activity being
                // recreated while the camera is open.
                val f = ComidaFotos.ficheroCamara(context)
                uriFoto.value = f
                soltarFoto.launch(f)
            } catch (e: Throwable) {
                // Catching Throwable covers both a file that can't be created and a camera
                // activity that can't be launched, turning either into the red message.
                mensaje.value = t(ingles, "No he podido abrir la cámara.", "Couldn't open the camera.")
            }
        },
        leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
    )
    // The 30 in the label is only text; any real limit on the recording length is up to
    // GrabarVideo and the camera app.
    DropdownMenuItem(
        text = {
            Text(
                if (ingles) "Record video (up to %d s)".format(30)
                else "Grabar vídeo (hasta %d s)".format(30)
            )
        },
        onClick = {
            abierto.value = false
            try {
                // Same pattern as the photo item: the output URI is saved in uriVideo for
                // onVideoResult, since the result carries only ok.
                val f = CompartirRed.ficheroVideo(context)
                uriVideo.value = f
                soltarVideo.launch(f)
            } catch (e: Throwable) {
                mensaje.value = t(ingles, "No he podido abrir la cámara.", "Couldn't open the camera.")
            }
        },
        leadingIcon = { Icon(Icons.Filled.Videocam, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(t(ingles, "Elegir de la galería", "Choose from gallery")) },
        onClick = {
            abierto.value = false
            // A failure to open the picker is ignored.
            try {
                // ImageAndVideo lets one picker return either kind; onMediaPicked then routes the
                // choice by MIME type.
                soltarGaleria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (e: Throwable) {}
        },
        leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
    )
    // fotoRuta receives the attached photo id, so removal is offered only when something is
    // attached. videoRuta is the last video URL and only decides the label.
    if (fotoRuta.value != null) {
        // Removal doesn't delete anything here. It sets pendienteOcultar (the caller's
        // confirmarQuitar), which opens the confirmation dialog that then calls quitarFoto.
        DropdownMenuItem(
            text = {
                Text(
                    if (videoRuta.value != null) t(ingles, "Quitar el vídeo", "Remove video") else t(ingles, "Quitar la foto", "Remove photo"),
                    color = Tinta.mal,
                )
            },
            onClick = {
                abierto.value = false
                pendienteOcultar.value = true
            },
            leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        )
    }
}

// Shares the generated image, named after the prefix and the current name.
internal fun zonaCompartirPAGuardar(imagen: MutableState<Pair<ImageBitmap, ByteArray>?>, c: Context, prefijo: String, estado: MutableState<String>) {
    // With no rendered image there is nothing to share, and the call returns before recording
    // anything.
    val r = imagen.value ?: return
    CompartidoA.apuntar("hoja", "entreno")
    // The file name is the prefix plus the current value of estado, which the caller passes as
    // sesionId and the format. A session abc in post format, for example, becomes
    // compartir-abc-post.png.
    compartirImagenPA(c, r.second, "$prefijo-${estado.value}")
}

/**
 * Handles a tap on the feed capsule according to its state. OCULTAR (already on the feed) puts pa
 * into muro, which the caller uses to open the remove-from-feed dialog. ANADIR shows the server's
 * notice if there is one and otherwise opens the audience menu. NO_SE_COMPARTE shows its notice,
 * and a null notice shows nothing.
 */
internal fun zonaCompartirPAMuro(
    pa: MuroCompartirPA,
    muro: MutableState<MuroCompartirPA?>,
    mostrarAviso: MutableState<Pair<String, Boolean>?>,
    mostrarAnadir: MutableState<Boolean>
) {
    when (pa.estado) {
        MuroCompartirPA.Estado.OCULTAR -> muro.value = pa
        MuroCompartirPA.Estado.ANADIR -> {
            val aviso = pa.aviso
            if (aviso != null) mostrarAviso.value = aviso else mostrarAnadir.value = true
        }
        MuroCompartirPA.Estado.NO_SE_COMPARTE -> mostrarAviso.value = pa.aviso
    }
}

// Content of the workout share sheet: the workout title and date, the share zone,
// the error state with retry, and the loading indicator.
@Composable
internal fun ColumnScope.HojaCompartirEntrenoContent(
    texto: String,
    onStartShare: () -> Unit,
    onFinishShare: (String) -> Unit,
    entrenoState: MutableState<JsonObject?>,
    errorState: MutableState<Boolean>,
    retryCountState: MutableState<Int>,
) {
    // texto here is the session id, and onStartShare and onFinishShare are the sheet's cerrar and
    // abrir, as HojaCompartirEntrenoPA passes them. This composable only reads the three states,
    // except that Retry increments the count.
    val entreno = entrenoOf(entrenoState)
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 30.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = entreno?.s("titulo") ?: tPA("Compartir", "Share"),
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty date is treated like a missing one. The first letter is capitalised with
            // Locale.ROOT, so the result doesn't depend on the device locale; "lunes", for
            // example, becomes "Lunes".
            entreno?.s("fecha")?.takeIf { it.isNotEmpty() }?.let { fecha ->
                Text(
                    text = fecha.replaceFirstChar { it.uppercase(Locale.ROOT) },
                    fontSize = 15.sp,
                    color = Tinta.grisTexto,
                )
            }
        }

        if (entreno != null) {
            // When the zone asks to open a route, the sheet is closed first and the route opened
            // afterwards.
            ZonaCompartirPA(texto, entreno) {
                onStartShare()
                onFinishShare(it)
            }
        } else if (hasError(errorState)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(tPA("No he podido abrir el entreno.", "Couldn't open the workout."), fontWeight = FontWeight.SemiBold)
                // Incrementing the count changes the LaunchedEffect key in HojaCompartirEntrenoPA,
                // which reloads the summary.
                TextButton({ setRetryCount(retryCountState, retryCountOf(retryCountState) + 1) }) {
                    Text(tPA("Reintentar", "Retry"))
                }
            }
        } else {
            Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
    }
}

/**
 * Owns all share-zone state. The rendered image is fetched again whenever the key clave changes,
 * and uploads, removals and feed changes run in helpers on scope and write back into these states.
 * The dialogs at the end are driven by nullable or flag states: each one shows while its value is
 * set and closes by setting it back.
 */
@Composable
fun ZonaCompartirPA(
    sesionId: String,
    r: JsonObject,
    abrir: (String) -> Unit,
) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    val scope = rememberCoroutineScope()
    // Mode 0 is MODE_PRIVATE. The format is one global preference, while the text position is
    // stored per session.
    val prefs = remember { context.getSharedPreferences("fitxo", 0) }
    // Without a saved value, the format starts as historia and the text position as abajo.
    val formato = remember { mutableStateOf(prefs.getString("compartir.formato", "historia") ?: "historia") }
    val texto = remember { mutableStateOf(prefs.getString("compartir.texto.$sesionId", "abajo") ?: "abajo") }
    val fotosB = r.objs("fotos")
    // Por defecto, la última foto.
    val fotoId = remember { mutableStateOf(fotosB.lastOrNull()?.s("id")) }
    // marca identifies the attachment in the image key: the photo id, or "0" when there is none.
    // Uploads set it to the new id and removal sets it to sin-<id>.
    val marca = remember { mutableStateOf<String?>(fotoId.value ?: "0") }
    // series is only a retry counter; bumping it changes the key and re-runs the image request
    // without changing anything else.
    val series = remember { mutableStateOf(0) }
    // Holds the decoded bitmap for display together with the raw PNG bytes used for sharing.
    val imagen = remember { mutableStateOf<Pair<ImageBitmap, ByteArray>?>(null) }
    // Formato con el que se generó la imagen actual.
    val formatoImagen = remember { mutableStateOf("") }
    val cargando = remember { mutableStateOf(false) }
    val falloImagen = remember { mutableStateOf(false) }
    val subiendo = remember { mutableStateOf(false) }
    val errorFoto = remember { mutableStateOf<String?>(null) }
    val confirmarQuitar = remember { mutableStateOf(false) }
    val ampliada = remember { mutableStateOf(false) }

    // Parsed once per summary r. It is null when the workout has no route to share, which hides
    // the route toggles and the trim notice and switches the hint text.
    val rutaPA = remember(r) { RutaCompartirPA.de(r.o("rutaCompartir")) }
    // Not remembered, so it is rebuilt on each recomposition from the session id and the route's
    // ocultar value.
    val ocultarPA = rutaPA?.let {
        OcultarRutaRecuerdoPA.de(sesionId, it.ocultar)
    }

    // Seeded once from the summary; after that, only ponerMuro changes it.
    val muroPA = remember { mutableStateOf(MuroCompartirPA.de(r.o("muro"))) }
    val enviado = remember { mutableStateOf(false) }
    val enviadoMs = remember { mutableStateOf(0L) }
    // A pair of the message and whether to offer the Settings button.
    val avisoMuro = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val menuMuro = remember { mutableStateOf(false) }
    val menuFoto = remember { mutableStateOf(false) }
    val quitarMuro = remember { mutableStateOf<MuroCompartirPA?>(null) }
    val instagramOcupado = remember { mutableStateOf(false) }
    val errorInstagram = remember { mutableStateOf<String?>(null) }

    // Solo si el último adjunto es un vídeo.
    val fotoUrl = remember {
        mutableStateOf(
            fotosB.lastOrNull()?.let {
                it.s("url")?.takeIf { u ->
                    CompartirLogica.esVideo(
                        u
                    )
                }
            },
        )
    }

    // The Instagram destination depends on the format and on whether the current attachment is a
    // video.
    val destino = DestinoInstagramA.de(formato.value, fotoUrl.value != null)
    // These four stats form a fingerprint, so a changed summary changes the image key. For
    // example, kcal 312.6, fcMedia 141.2, series 18 and volumen "4.250 kg" give "313-141-18-4250";
    // missing numbers become 0 and a missing volume becomes empty.
    val cK = r.d("kcal")?.roundToInt() ?: 0
    val cFc = r.d("fcMedia")?.roundToInt() ?: 0
    val cSe = r.enteroPA("series") ?: 0
    val cVo = r.s("volumen").orEmpty().filter { it.isDigit() }
    val huella = "$cK-$cFc-$cSe-$cVo"
    val esPost = formato.value == "post"
    // Cambiar cualquiera de estos valores vuelve a pedir la imagen al servidor.
    val clave = "${formato.value}|${marca.value}|$huella|${series.value}|${ocultarPA?.consulta ?: ""}|${texto.value}"
    // La vista previa solo vale si se generó con el formato actual.
    val fotoOk = imagen.value != null && formatoImagen.value == formato.value

    // Keyed on clave: a new key cancels the previous run, so only the latest request can set the
    // image.
    LaunchedEffect(clave) {
        cargando.value = true
        falloImagen.value = false
        // The format is captured at the start, so formatoImagen records the format this request
        // used even if the user switches while it runs.
        val f = formato.value
        val ruEf = ocultarPA?.let { "&ocultar=${it.consulta}" } ?: ""
        // Text at the top is requested only when a photo is attached; without one the parameter is
        // left out, whatever the saved choice.
        val txtEf = if (texto.value == "arriba" && fotoId.value != null) "&texto=arriba" else ""
        // The v parameter carries marca and the fingerprint passed through codPA, so a new
        // attachment or new stats give a different URL: marca 42 with fingerprint 313-141-18-4250,
        // for example, gives v from "42-313-141-18-4250". series is not in the URL, so a retry
        // repeats the same request.
        val url = "api/movil/compartir-imagen?sesionId=${codPA(sesionId)}&formato=$f&v=" +
            "${codPA("${marca.value}-$huella")}$ruEf$txtEf"
        // A download failure becomes null here instead of ending the effect, so it can be reported
        // through falloImagen below.
        val bytes = runCatching { Red.bajar(url).first }.getOrNull()
        // runCatching also catches the CancellationException of a cancelled run. Without this
        // check, a superseded request would go on to write its result into the states.
        if (!isActive) {
            return@LaunchedEffect
        }
        val bmp = if (bytes != null) {
            // Decoding runs on Dispatchers.Default to keep it off the main thread; decodeByteArray
            // returns null for bytes that aren't an image.
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        } else {
            null
        }
        cargando.value = false
        // On failure the previous image is kept. If it still matches the current format it stays
        // visible, because the error box only appears when no matching image exists.
        if (bmp != null && bytes != null) {
            imagen.value = bmp to bytes
            formatoImagen.value = f
        } else {
            falloImagen.value = true
        }
    }

    // rememberSaveable keeps the pending camera URIs across activity recreation, which can happen
    // while the camera app is in front.
    val uriFoto = rememberSaveable { mutableStateOf<Uri?>(null) }
    val uriVideo = rememberSaveable { mutableStateOf<Uri?>(null) }

    // The three launchers feed onFotoResult, onVideoResult and onMediaPicked. These upload through
    // subir or subirVideo and then update fotoId, marca and fotoUrl.
    val lanzarCam =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { ok ->
            onFotoResult(uriFoto, scope, subiendo, errorFoto, sesionId, context, en, fotoId, marca, fotoUrl, ok)
        }
    val lanzarVid =
        rememberLauncherForActivityResult(
            GrabarVideo(),
        ) { ok ->
            onVideoResult(uriVideo, scope, subiendo, errorFoto, context, sesionId, en, fotoId, marca, fotoUrl, ok)
        }
    val lanzarVideoGal =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            onMediaPicked(context, scope, subiendo, errorFoto, sesionId, en, fotoId, marca, fotoUrl, uri)
        }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t(en, "Compartir", "Share"), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Format chips. A tap stores the choice globally and changes clave, so the image
            // re-renders in the new format.
            listOf(
                "historia" to t(en, "Historia", "Story"),
                "post" to t(en, "Publicación", "Post"),
            ).forEach { (v, et) ->
                val sel = formato.value == v
                Text(
                    et,
                    Modifier.padding(start = 6.dp).clip(RoundedCornerShape(50))
                        .background(if (sel) verdeMedioPA else Color(0xFFEBEBEB))
                        .clickable {
                            formato.value = v
                            prefs.edit().putString("compartir.formato", v).apply()
                        }.padding(horizontal = 11.dp, vertical = 6.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (sel) Color.White else Tinta.negro,
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val forma = RoundedCornerShape(14.dp)
            // The preview box follows the format: 184×230 dp is 4:5 for a post, and 160×284 dp is
            // about 9:16 for a story. The box can be tapped to enlarge only when the shown image
            // matches the format.
            Box(
                Modifier.size(if (esPost) 184.dp else 160.dp, if (esPost) 230.dp else 284.dp)
                    .shadow(8.dp, forma).clip(forma).background(Color(0xFFE6E6E6))
                    .clickable(enabled = fotoOk) { ampliada.value = true },
                contentAlignment = Alignment.Center,
            ) {
                val imgData = imagen.value
                if (imgData != null && fotoOk) {
                    Image(
                        imgData.first,
                        t(en, "Vista previa de la imagen para compartir", "Preview of the image to share"),
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                when {
                    // The branches are checked in order, so the upload overlay wins over the load
                    // and error states. A central spinner or error box appears only when no
                    // matching image is shown.
                    subiendo.value ->
                        Box(
                            Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                        }
                    cargando.value && !fotoOk -> CircularProgressIndicator(color = Tinta.turquesa)
                    falloImagen.value && !fotoOk ->
                        Column(
                            Modifier.padding(8.dp).clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.85f)).padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                t(en, "No he podido preparar la imagen", "Couldn't prepare the image"),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                            // Retry bumps series, which changes clave and re-runs the image
                            // request.
                            Text(
                                t(en, "Reintentar", "Try again"),
                                Modifier.clickable { series.value = series.value + 1 }.padding(4.dp),
                                color = verdeMedioPA,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    // Se está regenerando una imagen que ya se ve: aviso pequeño en la esquina.
                    cargando.value && fotoOk ->
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp).clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.3f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 1.5.dp)
                        }
                }
                // The corner delete badge only opens the confirmation. It is hidden during
                // uploads, so a removal can't be started on top of an upload.
                if (fotoId.value != null && !subiendo.value) {
                    Box(
                        Modifier.align(Alignment.TopStart).padding(6.dp).size(30.dp).clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.45f))
                            .clickable { confirmarQuitar.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Delete,
                            t(en, "Quitar foto", "Remove photo"),
                            Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            Box(Modifier.weight(1f)) {
                // The box beside the preview takes the preview's height. Tapping it clears any old
                // error before opening the media menu.
                RecuadroMedioA(
                    fotoId.value != null,
                    fotoUrl.value != null,
                    subiendo.value,
                    if (esPost) 230.dp else 284.dp,
                    en,
                    Modifier.fillMaxWidth(),
                ) {
                    errorFoto.value = null
                    menuFoto.value = true
                }
                DropdownMenu(
                    expanded = menuFoto.value,
                    onDismissRequest = { menuFoto.value = false },
                    containerColor = Color.White,
                ) {
                    // fotoId and fotoUrl become the menu's fotoRuta and videoRuta, and
                    // confirmarQuitar becomes its pendienteOcultar.
                    zonaCompartirPAMenu(
                        context, lanzarCam, en, lanzarVid, lanzarVideoGal, menuFoto, uriFoto, errorFoto, uriVideo,
                        fotoId, fotoUrl, confirmarQuitar,
                    )
                }
            }
        }

        // Enabled only with an image in the current format and no upload running. instagramOcupado
        // is the busy flag that compartirInstagram sets while a video downloads.
        BotonInstagramA(destino, fotoOk && !subiendo.value, instagramOcupado.value, en) {
            compartirInstagram(destino, context, en, scope, imagen, instagramOcupado, errorInstagram, fotoUrl)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CapsulaCompartirA(
                Icons.Filled.Share,
                t(en, "Compartir…", "Share…"),
                Modifier.weight(1f),
                false,
                fotoOk && !subiendo.value,
                false,
                false,
            ) {
                // The shared file is named from the session id and the current format.
                zonaCompartirPAGuardar(imagen, context, sesionId, formato)
            }
            val muro = muroPA.value
            // When the summary has no muro, the feed capsule is not shown.
            if (muro != null) {
                Box(Modifier.weight(1f)) {
                    // OCULTAR: ya sale en el muro.
                    val enMuro = muro.estado == MuroCompartirPA.Estado.OCULTAR
                    val noComparte = muro.estado == MuroCompartirPA.Estado.NO_SE_COMPARTE
                    val (es, enTexto) = when {
                        enMuro -> "En el muro" to "On the feed"
                        noComparte -> "No se comparte" to "Not shared"
                        else -> "Añadir al muro" to "Add to feed"
                    }
                    val icono = if (enMuro) {
                        Icons.Filled.CheckCircle
                    } else if (noComparte) {
                        Icons.Filled.VisibilityOff
                    } else {
                        Icons.Filled.Group
                    }
                    // hecho is true while a feed save is in flight and under 12 s old, the same
                    // window as ponerMuro's guard; enviado turns false again when the reply
                    // arrives.
                    val hecho = enviado.value && System.currentTimeMillis() - enviadoMs.value < 12000L
                    CapsulaCompartirA(
                        icono,
                        t(en, es, enTexto),
                        Modifier.fillMaxWidth(),
                        enMuro,
                        true,
                        noComparte,
                        hecho,
                    ) {
                        zonaCompartirPAMuro(muro, quitarMuro, avisoMuro, menuMuro)
                    }
                    // The audience menu exists only in the ANADIR state, where zonaCompartirPAMuro
                    // may open it.
                    if (muro.estado == MuroCompartirPA.Estado.ANADIR) {
                        DropdownMenu(
                            expanded = menuMuro.value,
                            onDismissRequest = { menuMuro.value = false },
                            containerColor = Color.White,
                        ) {
                            MenuMuroPA(muro, en, scope, sesionId, menuMuro, enviado, enviadoMs, muroPA, avisoMuro)
                        }
                    }
                }
            }
        }

        if (ocultarPA != null) {
            // Each toggle saves through cambiarOcultar, and its errors land in errorFoto, the same
            // red line used for uploads.
            FilasOcultarA(
                ocultarPA.salida,
                ocultarPA.llegada,
                en,
                Icons.Filled.LocationOff,
                Icons.Filled.Flag,
                { cambiarOcultar(ocultarPA, sesionId, en, errorFoto, ocultarPA.cambiandoSalida()) },
                { cambiarOcultar(ocultarPA, sesionId, en, errorFoto, ocultarPA.cambiandoLlegada()) },
            )
        }

        // The text position only matters with a photo, so the bar is shown only then. The choice
        // is saved per session and changes the image key.
        if (fotoId.value != null) {
            BarraSeleccion(
                listOf(t(en, "Texto abajo", "Text at bottom"), t(en, "Texto arriba", "Text at top")),
                if (texto.value == "arriba") 1 else 0,
            ) { i ->
                val v = if (i == 1) "arriba" else "abajo"
                texto.value = v
                prefs.edit().putString("compartir.texto.$sesionId", v).apply()
            }
        }

        if (ocultarPA != null && rutaPA != null) {
            // The trim notice depends on the route length and on which ends are hidden; a null
            // result means no notice is shown.
            val aviso = RecorteRutaPA.aviso(rutaPA.metros, ocultarPA, en)
            if (aviso != null) {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Filled.Info,
                        null,
                        Modifier.size(16.dp).padding(top = 2.dp),
                        tint = Tinta.grisTexto,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(aviso, color = Tinta.grisTexto, fontSize = 13.sp)
                }
            }
        }

        val err = errorFoto.value
        if (err != null) {
            Text(err, color = Tinta.mal, fontSize = 13.sp)
        }

        // With no photo, the hint explains what the image shows instead: the worked muscles when
        // there is no route, or the map when there is one.
        if (fotoId.value == null) {
            Text(
                if (rutaPA == null) {
                    t(
                        en,
                        "Para Instagram, WhatsApp o guardarla. Con una foto tuya, sale con tus datos abajo; si no, tus músculos trabajados.",
                        "For Instagram, WhatsApp or to save it. With a photo of yours, it shows your stats at the bottom; otherwise, the muscles you worked.",
                    )
                } else {
                    t(
                        en,
                        "Para Instagram, WhatsApp o guardarla. Con una foto tuya, sale con tus datos abajo; si no, el mapa de tu recorrido.",
                        "For Instagram, WhatsApp or to save it. With a photo of yours, it shows your stats at the bottom; otherwise, the map of your route.",
                    )
                },
                color = Tinta.grisTexto,
                fontSize = 12.sp,
            )
        }
    }

    if (confirmarQuitar.value) {
        // esVideo only chooses the wording; confirming runs quitarFoto, which removes whichever
        // attachment is set.
        val esVideo = fotoUrl.value != null
        ConfirmarPA(
            if (esVideo) {
                t(en, "¿Quitar el vídeo del entreno?", "Remove the video from the workout?")
            } else {
                t(en, "¿Quitar la foto del entreno?", "Remove the photo from the workout?")
            },
            null,
            if (esVideo) t(en, "Quitar el vídeo", "Remove video") else t(en, "Quitar la foto", "Remove photo"),
            false,
            { confirmarQuitar.value = false },
            { quitarFoto(scope, fotoId, errorFoto, marca, fotoUrl, en) },
        )
    }

    val aviso = avisoMuro.value
    if (aviso != null) {
        // When irAjustes is true the dialog offers a Settings button plus Not now; when it is
        // false it offers just OK.
        val (mensaje, irAjustes) = aviso
        AlertDialog(
            onDismissRequest = { avisoMuro.value = null },
            confirmButton = {
                if (irAjustes) {
                    TextButton(onClick = { irAAjustesPA(abrir, avisoMuro) }) {
                        Text(
                            t(en, "Ir a Ajustes → Comunidad", "Go to Settings → Community"),
                            color = verdeMedioPA,
                        )
                    }
                } else {
                    TextButton(onClick = { avisoMuro.value = null }) {
                        Text(t(en, "Vale", "OK"), color = verdeMedioPA)
                    }
                }
            },
            dismissButton = if (irAjustes) {
                {
                    TextButton(onClick = { avisoMuro.value = null }) {
                        Text(t(en, "Ahora no", "Not now"), color = Tinta.negro)
                    }
                }
            } else {
                null
            },
            title = { Text(t(en, "Muro", "Feed"), fontWeight = FontWeight.Bold) },
            text = { Text(textoMuroPA(mensaje, en)) },
            containerColor = Tinta.tarjeta,
        )
    }

    val quitar = quitarMuro.value
    if (quitar != null) {
        // Opened by zonaCompartirPAMuro when the workout is already on the feed; confirming hides
        // it through BotonQuitarMuroPA.
        AlertDialog(
            onDismissRequest = { quitarMuro.value = null },
            confirmButton = {
                BotonQuitarMuroPA(scope, en, sesionId, quitar, quitarMuro, enviado, enviadoMs, muroPA, avisoMuro)
            },
            dismissButton = {
                TextButton(onClick = { quitarMuro.value = null }) {
                    Text(t(en, "Cancelar", "Cancel"), color = Tinta.negro)
                }
            },
            title = { Text(t(en, "¿Quitarlo del muro?", "Remove it from the feed?"), fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    t(
                        en,
                        "Dejará de salir en el muro. Lo puedes volver a añadir cuando quieras.",
                        "It will no longer show in the feed. You can add it again whenever you like.",
                    ),
                )
            },
            containerColor = Tinta.tarjeta,
        )
    }

    val errInsta = errorInstagram.value
    if (errInsta != null) {
        AlertDialog(
            onDismissRequest = { errorInstagram.value = null },
            confirmButton = {
                TextButton(onClick = { errorInstagram.value = null }) {
                    Text(t(en, "Vale", "OK"), color = verdeMedioPA)
                }
            },
            title = { Text("Instagram") },
            text = { Text(errInsta) },
            containerColor = Tinta.tarjeta,
        )
    }

    // The enlarged view shows the same image, and its share action uses the same file naming as
    // the Share button.
    if (ampliada.value) {
        val img = imagen.value
        if (img != null) {
            GaleriaPA(
                listOf(PaginaGaleriaPA.Imagen(img.first)),
                0,
                { ampliada.value = false },
                { compartirAmpliadaPA(context, img, sesionId, formato) },
            )
        }
    }
}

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
    // Only one upload runs at a time: a second call while one is running is ignored, not queued.
    if (subiendo.value) return
    subiendo.value = true
    fallo.value = null
    scope.launch {
        // Preparing the photo runs on Dispatchers.Default; a null result means it couldn't be
        // prepared and is reported as a message.
        val prepared = withContext(Dispatchers.Default) { prepararFotoSubida(context, uri) }
        if (prepared == null) {
            subiendo.value = false
            fallo.value = localized(en, "No he podido preparar la foto.", "Couldn't prepare the photo.")
            return@launch
        }
        try {
            // NO_WRAP keeps the Base64 text on one line so it fits inside a JSON string value.
            val b64 = Base64.encodeToString(prepared.jpeg, Base64.NO_WRAP)
            val body = Red.obj("sesionId" to sesionId, "imagen" to b64)
            val resp = Red.post("api/movil/sesion-foto", body)
            val foto = resp.o("foto")
            val id = foto?.s("id")
            // Success needs both a foto object and its id. Otherwise the server's error string is
            // shown, or a generic message if there is none.
            if (foto == null || id == null) {
                fallo.value = resp.s("error")
                    ?: localized(en, "No he podido guardar la foto.", "Couldn't save the photo.")
            } else {
                // Setting marca to the new id changes the image key, so the preview re-renders
                // with the photo; clearing the video URL marks the attachment as a photo.
                fotoId.value = id
                marca.value = id
                ultimoVideo.value = null
            }
        } catch (e: Exception) {
            fallo.value = e.message ?: localized(en, "No he podido subir la foto.", "Couldn't upload the photo.")
        }
        // Reset after every outcome (success, error reply or exception), so the next upload can
        // start.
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
    // Same single-upload guard and result handling as subir, except that the file goes through
    // CompartirRed.subirVideo and the reply's video URL is kept, which marks the attachment as a
    // video for the Instagram destination and the labels.
    if (subiendo.value) return
    subiendo.value = true
    fallo.value = null
    scope.launch {
        try {
            val resp = CompartirRed.subirVideo(context, sesionId, uri)
            val foto = resp.o("foto")
            val id = foto?.s("id")
            if (foto == null || id == null) {
                fallo.value = resp.s("error")
                    ?: localized(en, "No he podido guardar el vídeo.", "Couldn't save the video.")
            } else {
                fotoId.value = id
                marca.value = id
                // A reply without a url leaves fotoUrl null, so the attachment is then treated as
                // a photo.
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

internal fun onFotoResult(
    uriFoto: MutableState<Uri?>, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    sesionId: String, context: Context, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    ok: Boolean,
) {
    // The saved URI is read and cleared before ok is checked, so it is used at most once and a
    // cancelled capture leaves nothing pending.
    val uri = readFotoUri(uriFoto); setFotoUri(uriFoto, null)
    if (ok && uri != null) subir(scope, subiendo, fallo, sesionId, context, en, fotoId, marca, ultimoVideo, uri)
}

// Recibe el resultado del vídeo y, si salió bien, lo sube.
internal fun onVideoResult(
    uriVideo: MutableState<Uri?>, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    context: Context, sesionId: String, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    ok: Boolean,
) {
    // As with photos, the pending URI is consumed whether or not the recording succeeded.
    val uri = readVideoUri(uriVideo); setVideoUri(uriVideo, null)
    if (ok && uri != null) subirVideo(scope, subiendo, fallo, context, sesionId, en, fotoId, marca, ultimoVideo, uri)
}

// Según el tipo MIME: vídeo -> subirVideo; lo demás -> subir como foto.
internal fun onMediaPicked(
    context: Context, scope: CoroutineScope,
    subiendo: MutableState<Boolean>, fallo: MutableState<String?>,
    sesionId: String, en: Boolean,
    fotoId: MutableState<String?>, marca: MutableState<String?>, ultimoVideo: MutableState<String?>,
    uri: Uri?,
) {
    // A null URI means the picker was closed without a choice.
    if (uri == null) return
    // An unknown type gives "" and takes the photo path. For example, video/mp4 goes to subirVideo
    // and image/jpeg goes to subir.
    val mime = context.contentResolver.getType(uri) ?: ""
    if (mime.startsWith("video")) subirVideo(scope, subiendo, fallo, context, sesionId, en, fotoId, marca, ultimoVideo, uri)
    else subir(scope, subiendo, fallo, sesionId, context, en, fotoId, marca, ultimoVideo, uri)
}

@Composable
private fun RedondoPA(
    icono: ImageVector, etiqueta: String, activoPilla: Boolean, modifier: Modifier,
    activado: Boolean = true, atenuado: Boolean = false, onClick: () -> Unit
) {
    Column(
        modifier = modifier.clickable(enabled = activado, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        val bordeCirculo = Color.White.copy(alpha = if (activoPilla) 0.35f else 0.7f)
        val fondoCirculo = if (activoPilla) verdeMedioPA else Color(0xFFEDEBF7).copy(alpha = 0.95f)
        Box(
            Modifier
                .size(52.dp)
                .shadow(4.dp, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50))
                .background(fondoCirculo)
                .border(1.dp, bordeCirculo, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                icono, contentDescription = null, modifier = Modifier.size(22.dp),
                tint = (if (activoPilla) Color.White else Tinta.negro)
                    .copy(alpha = if (activado && !atenuado) 1f else 0.45f)
            )
        }
        Text(
            etiqueta, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            color = if (activoPilla) verdeMedioPA else Tinta.grisTexto,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            lineHeight = 14.sp
        )
    }
}

// Devuelve el texto alternativo cuando el indicador esta activo.
fun t(alternativo: Boolean, texto: String, textoAlternativo: String): String =
    if (alternativo) textoAlternativo else texto

// --- Lecturas y escrituras de los estados de la hoja -------------------------

private fun entrenoOf(s: MutableState<JsonObject?>) = s.value
private fun hasError(s: MutableState<Boolean>) = s.value
private fun retryCountOf(s: MutableState<Int>) = s.value
private fun setRetryCount(s: MutableState<Int>, v: Int) { s.value = v }
private fun fotoId(s: MutableState<String?>) = s.value
private fun setFotoId(s: MutableState<String?>, v: String?) { s.value = v }
private fun setMarca(s: MutableState<String?>, v: String?) { s.value = v }
private fun ultimoVideo(s: MutableState<String?>) = s.value
private fun setUltimoVideo(s: MutableState<String?>, v: String?) { s.value = v }
private fun setFallo(s: MutableState<String?>, v: String?) { s.value = v }
private fun setAvisoInstagram(s: MutableState<String?>, v: String?) { s.value = v }
private fun setAbriendoInstagram(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setFotoUri(s: MutableState<Uri?>, v: Uri?) { s.value = v }
private fun setVideoUri(s: MutableState<Uri?>, v: Uri?) { s.value = v }
/**
 * Both forward to t with the Spanish text first; localized(true, "Hola", "Hello"), for example,
 * gives "Hello".
 */
private fun localized(en: Boolean, es: String, ing: String) = t(en, es, ing)
private fun texto(en: Boolean, es: String, ing: String) = t(en, es, ing)

// --- El muro desde la hoja de compartir --------------------------------------

/** Las opciones de «Añadir al muro» (todos / amigos) y, si toca, la nota de Ajustes. */
@Composable
private fun MenuMuroPA(
    muro: MuroCompartirPA, en: Boolean, scope: CoroutineScope, sesionId: String, menuMuro: MutableState<Boolean>,
    enviado: MutableState<Boolean>, enviadoMs: MutableState<Long>, muroPA: MutableState<MuroCompartirPA?>,
    avisoMuro: MutableState<Pair<String, Boolean>?>,
) {
    // One item per option the muro offers. Each click closes the menu and calls ponerMuro with the
    // option's valor, passing the current muro as the state to revert to if the save fails.
    for (o in muro.menu) {
        DropdownMenuItem(
            text = {
                Column {
                    Text(textoMuroPA(o.texto, en), fontWeight = FontWeight.SemiBold)
                    Text(textoMuroPA(o.detalle, en), fontSize = 12.sp, color = Tinta.grisTexto)
                }
            },
            onClick = {
                menuMuro.value = false
                ponerMuro(scope, enviado, enviadoMs, muroPA, sesionId, en, avisoMuro, muro, o.valor)
            },
        )
    }
    // The note is a disabled item, shown below the options but not clickable.
    muro.notaMenu?.let { DropdownMenuItem(text = { Text(textoMuroPA(it, en), fontSize = 12.sp, color = Tinta.grisTexto) }, onClick = {}, enabled = false) }
}

@Composable
private fun BotonQuitarMuroPA(
    scope: CoroutineScope, en: Boolean, sesionId: String, quitar: MuroCompartirPA, quitarMuro: MutableState<MuroCompartirPA?>,
    enviado: MutableState<Boolean>, enviadoMs: MutableState<Long>, muroPA: MutableState<MuroCompartirPA?>,
    avisoMuro: MutableState<Pair<String, Boolean>?>,
) {
    // The dialog is closed before the request. ponerMuro with "ocultar" applies the hidden state
    // at once and reverts to quitar if the save fails.
    TextButton(onClick = {
        quitarMuro.value = null
        ponerMuro(scope, enviado, enviadoMs, muroPA, sesionId, en, avisoMuro, quitar, "ocultar")
    }) { Text(t(en, "Quitar", "Remove"), color = Tinta.mal, fontWeight = FontWeight.SemiBold) }
}

private fun irAAjustesPA(abrir: (String) -> Unit, avisoMuro: MutableState<Pair<String, Boolean>?>) {
    // The notice is cleared first, so the dialog doesn't stay open over the settings screen.
    avisoMuro.value = null
    abrir(MuroCompartirPA.RUTA_AJUSTES)
}

/** Los textos fijos del muro (MuroCompartirPA) en inglés; el resto (los del servidor) tal cual. */
private fun textoMuroPA(m: String, en: Boolean): String = if (!en) m else when (m) {
    // In Spanish every text is returned unchanged. In English only exact matches of these fixed
    // texts are translated, and any other string, such as a server message, is returned as it
    // came.
    MuroCompartirPA.TEXTO_NADIE -> "Your workouts don't show on the feed: in Settings → Community you have “Nobody”."
    "Para «Todo FitXO», cámbialo en Ajustes → Comunidad." -> "For “All of FitXO”, change it in Settings → Community."
    "Ahora mismo no se puede añadir al muro. Revisa Ajustes → Comunidad." -> "It can't be added to the feed right now. Check Settings → Community."
    "Todo FitXO" -> "All of FitXO"
    "Lo ve cualquiera en FitXO" -> "Anyone on FitXO can see it"
    "Solo mis amigos" -> "Only my friends"
    "Solo en el muro de tus amigos" -> "Only on your friends' feed"
    else -> m
}

/** Comparte la imagen ampliada, como «Compartir…» de la hoja. */
private fun compartirAmpliadaPA(c: Context, img: Pair<ImageBitmap, ByteArray>, sesionId: String, formato: MutableState<String>) {
    // Recorded as a "hoja" share like the Share button, and the file name follows the same
    // sesionId-format pattern.
    CompartidoA.apuntar("hoja", "entreno")
    compartirImagenPA(c, img.second, "$sesionId-${formato.value}")
}
