package com.belradex.fitxo

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

@Composable
fun ZonaCompartirPA(
    sesionId: String,
    r: JsonObject,
    abrir: (String) -> Unit,
) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("fitxo", 0) }
    // The format is saved under one global key, so it becomes the default for every session. The
    // text position is saved per session.
    val formato = remember { mutableStateOf(prefs.getString("compartir.formato", "historia") ?: "historia") }
    val texto = remember { mutableStateOf(prefs.getString("compartir.texto.$sesionId", "abajo") ?: "abajo") }
    val fotosB = r.objs("fotos")
    // Por defecto, la última foto.
    val fotoId = remember { mutableStateOf(fotosB.lastOrNull()?.s("id")) }
    // Cache-busting part of v. It starts as the current photo id, or "0" with no photo. The
    // upload, pick and remove handlers receive it so they can change it and force a new image.
    val marca = remember { mutableStateOf(fotoId.value ?: "0") }
    // Retry counter. It is raised by "Try again", and its only effect is to change clave.
    val series = remember { mutableStateOf(0) }
    val imagen = remember { mutableStateOf<Pair<ImageBitmap, ByteArray>?>(null) }
    // Formato con el que se generó la imagen actual.
    val formatoImagen = remember { mutableStateOf("") }
    val cargando = remember { mutableStateOf(false) }
    val falloImagen = remember { mutableStateOf(false) }
    val subiendo = remember { mutableStateOf(false) }
    val errorFoto = remember { mutableStateOf<String?>(null) }
    val confirmarQuitar = remember { mutableStateOf(false) }
    val ampliada = remember { mutableStateOf(false) }

    // Rebuilt only when r changes. ocultarPA is not remembered and is derived again on every
    // recomposition from rutaPA.
    val rutaPA = remember(r) { RutaCompartirPA.de(r.o("rutaCompartir")) }
    val ocultarPA = rutaPA?.let {
        OcultarRutaRecuerdoPA.de(sesionId, it.ocultar)
    }

    val muroPA = remember { mutableStateOf(MuroCompartirPA.de(r.o("muro"))) }
    val enviado = remember { mutableStateOf(false) }
    val enviadoMs = remember { mutableStateOf(0L) }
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

    // The Instagram target depends on both the chosen format and whether the last attachment is a
    // video.
    val destino = DestinoInstagramA.de(formato.value, fotoUrl.value != null)
    val cK = r.d("kcal")?.roundToInt() ?: 0
    val cFc = r.d("fcMedia")?.roundToInt() ?: 0
    val cSe = r.enteroPA("series") ?: 0
    // Only the digits are kept, so separators and units never enter the fingerprint or the URL.
    val cVo = r.s("volumen").orEmpty().filter { it.isDigit() }
    // Stats fingerprint. Example: kcal 312.6, fcMedia 141.2, 18 series and volumen "4.250 kg" give
    // "313-141-18-4250". Missing values become 0, or an empty string for volumen. When any stat
    // changes, the v parameter changes and a new image is fetched.
    val huella = "$cK-$cFc-$cSe-$cVo"
    val esPost = formato.value == "post"
    // Cambiar cualquiera de estos valores vuelve a pedir la imagen al servidor.
    val clave = "${formato.value}|${marca.value}|$huella|${series.value}|${ocultarPA?.consulta ?: ""}|${texto.value}"
    // La vista previa solo vale si se generó con el formato actual.
    val fotoOk = imagen.value != null && formatoImagen.value == formato.value

    // A change in clave cancels this run and starts a new one. Only the last key's result is meant
    // to reach imagen and formatoImagen.
    LaunchedEffect(clave) {
        // The previous imagen is left in place on purpose. If it still matches the format, it
        // stays visible with the small corner spinner while the new one loads.
        cargando.value = true
        falloImagen.value = false
        // The format is read once, at the start. formatoImagen then records the format that was
        // actually requested, not whatever formato holds when the download ends.
        val f = formato.value
        // The hide-route parameter is added only when the session has a route to hide.
        val ruEf = ocultarPA?.let { "&ocultar=${it.consulta}" } ?: ""
        // The text position is sent only with a photo. Without one, the toggle is hidden and the
        // server gets no texto parameter.
        val txtEf = if (texto.value == "arriba" && fotoId.value != null) "&texto=arriba" else ""
        // series is not sent. It only forms part of clave, so bumping it re-runs the same request,
        // which is how a retry works.
        val url = "api/movil/compartir-imagen?sesionId=${codPA(sesionId)}&formato=$f&v=" +
            "${codPA("${marca.value}-$huella")}$ruEf$txtEf"
        val bytes = runCatching { Red.bajar(url).first }.getOrNull()
        // runCatching also swallows CancellationException, so a download cancelled by a newer key
        // can still return here. This check stops a stale result from overwriting the state that
        // the newer run owns.
        if (!isActive) {
            return@LaunchedEffect
        }
        val bmp = if (bytes != null) {
            // Decoding runs off the main thread. decodeByteArray returns null for bytes it cannot
            // decode, and that counts as a failure just like a failed download.
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        } else {
            null
        }
        cargando.value = false
        // The raw bytes are kept alongside the bitmap so the share and Instagram actions can pass
        // on the server's encoded file without re-encoding it.
        if (bmp != null && bytes != null) {
            imagen.value = bmp to bytes
            formatoImagen.value = f
        } else {
            falloImagen.value = true
        }
    }

    val uriFoto = remember { mutableStateOf<Uri?>(null) }
    val uriVideo = remember { mutableStateOf<Uri?>(null) }

    val lanzarCam =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { ok ->
            fotoHechaPA(uriFoto, scope, subiendo, errorFoto, sesionId, context, en, fotoId, marca, fotoUrl, ok)
        }
    val lanzarVid =
        rememberLauncherForActivityResult(
            GrabarVideo(),
        ) { ok ->
            videoGrabadoPA(uriVideo, scope, subiendo, errorFoto, context, sesionId, en, fotoId, marca, fotoUrl, ok)
        }
    val lanzarVideoGal =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            medioElegidoPA(context, scope, subiendo, errorFoto, sesionId, en, fotoId, marca, fotoUrl, uri)
        }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t(en, "Compartir", "Share"), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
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
            Box(
                Modifier.size(if (esPost) 184.dp else 160.dp, if (esPost) 230.dp else 284.dp)
                    .shadow(8.dp, forma).clip(forma).background(Color(0xFFE6E6E6))
                    .clickable(enabled = fotoOk) { ampliada.value = true },
                contentAlignment = Alignment.Center,
            ) {
                val imgData = imagen.value
                // An image generated for the other format is never drawn, so the wrong aspect
                // ratio is not shown while the new one loads.
                if (imgData != null && fotoOk) {
                    Image(
                        imgData.first,
                        t(en, "Vista previa de la imagen para compartir", "Preview of the image to share"),
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                when {
                    // Branch order matters. An upload in progress hides the loading and error
                    // states.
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
                // Hidden during an upload so the attachment cannot be removed while it is being
                // replaced.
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
                RecuadroMedioA(
                    fotoId.value != null,
                    fotoUrl.value != null,
                    subiendo.value,
                    if (esPost) 230.dp else 284.dp,
                    en,
                    Modifier.fillMaxWidth(),
                ) {
                    // Clears any earlier upload error before offering a new choice.
                    errorFoto.value = null
                    menuFoto.value = true
                }
                DropdownMenu(
                    expanded = menuFoto.value,
                    onDismissRequest = { menuFoto.value = false },
                    containerColor = Color.White,
                ) {
                    MenuFotoPA(
                        context, lanzarCam, en, lanzarVid, lanzarVideoGal, menuFoto, uriFoto, errorFoto, uriVideo,
                        fotoId, fotoUrl, confirmarQuitar,
                    )
                }
            }
        }

        // Enabled only when the preview matches the current format and no upload is running.
        // Otherwise the shared bytes could be for the other format or for the old attachment.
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
                compartirImagenPA(imagen, context, sesionId, formato)
            }
            val muro = muroPA.value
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
                    // The "done" look lasts up to 12000 ms after a send. It is worked out when the
                    // row composes, not by a timer.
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
                        pulsarMuroPA(muro, quitarMuro, avisoMuro, menuMuro)
                    }
                    // The add-to-feed menu exists only in the ANADIR state. Other states go
                    // straight through pulsarMuroPA.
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

        // This toggle is offered only with a photo, which matches the rule used when building the
        // URL.
        if (fotoId.value != null) {
            BarraSeleccion(
                listOf(t(en, "Texto abajo", "Text at bottom"), t(en, "Texto arriba", "Text at top")),
                if (texto.value == "arriba") 1 else 0,
            ) { i ->
                val v = if (i == 1) "arriba" else "abajo"
                texto.value = v
                // Stored per session, so each workout keeps its own text position.
                prefs.edit().putString("compartir.texto.$sesionId", v).apply()
            }
        }

        if (ocultarPA != null && rutaPA != null) {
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

        // The hint appears only without a photo. It names the fallback image: muscles worked, or
        // the route map when there is a route.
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
        // fotoUrl is set only when the last attachment is a video, so it decides the dialog
        // wording.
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
        // The second value says whether the message can be fixed in settings. It selects the "Go
        // to Settings" button and the extra "Not now" button.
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

    // ampliada is set only by tapping the preview, and that tap needs fotoOk. The image shown here
    // is the current preview.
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
