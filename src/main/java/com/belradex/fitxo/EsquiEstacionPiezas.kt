/*
 * Provides the shared Compose pieces for the ski station screens and the station card built from
 * them. iconoEsqui turns symbol names into Material icons and colorEsqui turns hex strings into
 * colours, and the chips, plates, lift icons and status dots use both. abrirEsqui sends each link
 * to a system activity or to the in-app Navegador. EsquiEstacionTarjeta shows the ficha already
 * held in EsquiEstacionDatos.fichas at once. It then loads a fresh ficha, the parte and the meteo
 * one after another, reporting links and attribution through onExtras.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sledding
import androidx.compose.material.icons.filled.Snowboarding
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tram
import androidx.compose.material.icons.filled.Wc
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * Delegates to colorHex with one fixed fallback colour, so every caller gets a usable Color even
 * when colorHex cannot read the string.
 */
internal fun colorEsqui(hex: String): Color = colorHex(hex, Color(0xFF8A8F98))

/**
 * Maps the symbol names used by the data to Material icons, with several names sharing one icon,
 * for example "cablecar.fill" and "tram.fill" both giving Tram. Any name not listed here,
 * including null, goes to iconoSF, so an entry here takes precedence over whatever iconoSF would
 * return for the same name.
 */
internal fun iconoEsqui(sf: String?): ImageVector = when (sf) {
    "house.lodge.fill", "bed.double.fill" -> Icons.Filled.Hotel
    "cross.fill", "cross.case.fill", "staroflife.fill" -> Icons.Filled.LocalHospital
    "medical" -> Icons.Filled.MedicalServices
    "pills.fill" -> Icons.Filled.LocalPharmacy
    "parkingsign" -> Icons.Filled.LocalParking
    "cup.and.saucer.fill" -> Icons.Filled.LocalCafe
    "cart.fill" -> Icons.Filled.ShoppingCart
    "building.columns.fill", "building.fill" -> Icons.Filled.Business
    "car.fill", "car.2.fill" -> Icons.Filled.DirectionsCar
    "bus.fill" -> Icons.Filled.DirectionsBus
    "map", "map.fill" -> Icons.Filled.Map
    "info" -> Icons.Filled.Info
    "cablecar", "cablecar.fill" -> Icons.Filled.Tram
    "safari" -> Icons.Filled.Public
    "mappin", "mappin.and.ellipse" -> Icons.Filled.Place
    "figure.skiing.downhill" -> Icons.Filled.DownhillSkiing
    "figure.skiing.crosscountry" -> Icons.Filled.DownhillSkiing
    "figure.snowboarding" -> Icons.Filled.Snowboarding
    "figure.skating" -> Icons.Filled.Sledding
    "figure.play" -> Icons.Filled.Sledding
    "mountain.2.fill", "mountain.2" -> Icons.Filled.Landscape
    "terrain" -> Icons.Filled.Terrain
    "snowflake" -> Icons.Filled.AcUnit
    "wind" -> Icons.Filled.Air
    "cloud.sun.fill" -> Icons.Filled.Cloud
    "arrow.up.right" -> Icons.Filled.ArrowUpward
    "tag.fill" -> Icons.Filled.LocalOffer
    "globe" -> Icons.Filled.Public
    "tram.fill" -> Icons.Filled.Tram
    "point.topleft.down.to.point.bottomright.curvepath.fill" -> Icons.AutoMirrored.Filled.ArrowForward
    "figure.walk" -> Icons.AutoMirrored.Filled.DirectionsWalk
    "moon.stars.fill" -> Icons.Filled.NightsStay
    "book.fill" -> Icons.AutoMirrored.Filled.MenuBook
    "shield.lefthalf.filled", "shield.fill" -> Icons.Filled.Security
    "figure.and.child.holdinghands", "figure.2.and.child.holdinghands" -> Icons.Filled.FamilyRestroom
    "figure.dress.line.vertical.figure" -> Icons.Filled.Wc
    "fork.knife" -> Icons.Filled.Restaurant
    "building.2.fill" -> Icons.Filled.Business
    "graduationcap.fill" -> Icons.Filled.School
    "calendar" -> Icons.Filled.CalendarMonth
    "stopwatch.fill" -> Icons.Filled.Timer
    "chair.fill" -> Icons.Filled.EventSeat
    else -> iconoSF(sf)
}

internal fun abrirEsqui(c: Context, nav: Navegador, ruta: String) {
    when {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when c is not an Activity context.
        // runCatching swallows the exception thrown when no app can handle the intent, so the tap
        // does nothing instead of crashing.
        ruta.startsWith("http://") || ruta.startsWith("https://") ->
            runCatching {
                c.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(ruta)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is involved.
        ruta.startsWith("tel:") ->
            runCatching { c.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(ruta)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        else -> nav.abrir(ruta)
    }
}

/**
 * Renders a 48dp round, translucent, shadowed button used for header actions such as going back.
 */
@Composable
internal fun EsquiEstacionRedondo(icono: ImageVector, descripcion: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .shadow(4.dp, CircleShape, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.88f))
            .border(1.dp, Color(0xFFD1D1D1), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // descripcion becomes the icon's content description, which is the only accessible label
        // the button has.
        Icon(icono, descripcion, Modifier.size(24.dp), tint = Tinta.negro)
    }
}

/**
 * Renders a header row made of a back button, a centred title with an optional one-line subtitle,
 * and an optional action slot on the right.
 */
@Composable
internal fun EsquiEstacionCabecera(
    titulo: String,
    atras: () -> Unit,
    subtitulo: String? = null,
    accion: (@Composable () -> Unit)? = null
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EsquiEstacionRedondo(Icons.Filled.ChevronLeft, tEst("Volver"), atras)
        // weight(1f) gives the text column all the width left between the two side slots.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                titulo, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            if (subtitulo != null) {
                Text(
                    subtitulo, color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 1,
                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // When there is no action, a 48dp spacer mirrors the back button so the title stays
        // centred. An action of another width shifts the title off centre.
        if (accion != null) accion() else Spacer(Modifier.size(48.dp))
    }
}

/**
 * Renders an icon tinted with color on a circle of the same colour at 11% alpha. The icon is sized
 * to 46% of the circle, so the default 48dp circle gives an icon of about 22dp.
 */
@Composable
internal fun EsquiEstacionCirculoIcono(icono: ImageVector, color: Color, tamano: Dp = 48.dp) {
    Box(
        Modifier
            .size(tamano)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.11f)),
        contentAlignment = Alignment.Center
    ) { Icon(icono, null, Modifier.size(tamano * 0.46f), tint = color) }
}

/**
 * Renders a tall card-like button with a circled icon above up to two lines of centred text. The
 * minimum height is 110dp, and the caller's modifier comes first so weight and fillMaxHeight can
 * size it.
 */
@Composable
internal fun EsquiEstacionBotonVertical(
    texto: String,
    icono: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .heightIn(min = 110.dp)
            .shadow(6.dp, shape, ambientColor = Color(0x0F000000), spotColor = Color(0x0F000000))
            .cristal(shape)
            .background(Color(0xFFE9E9F6).copy(alpha = 0.35f))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)
    ) {
        EsquiEstacionCirculoIcono(icono, color)
        // Picks the font size from the longest word, splitting on spaces and newlines. "Pistas y
        // remontes" has a longest word of 8 letters and gets 15sp, while any word of 13 or more
        // characters drops the size to 13sp. Empty text gives 0.
        val palabraMayor = texto.split(' ', '\n').maxOfOrNull { it.length } ?: 0
        Text(
            texto, color = Tinta.negro,
            fontSize = if (palabraMayor >= 13) 13.sp else 15.sp,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 18.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Renders a pill-shaped chip 32dp high. When selected it is filled with color and shows white
 * content; otherwise it uses the cristal background and shows content in color. habilitado only
 * disables the click and does not change the look.
 */
@Composable
internal fun EsquiEstacionCompacto(
    texto: String,
    icono: ImageVector?,
    color: Color,
    seleccionado: Boolean = false,
    habilitado: Boolean = true,
    onClick: () -> Unit
) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully round at any width.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .height(32.dp)
            .clip(shape)
            .then(
                if (seleccionado) Modifier.background(color)
                else Modifier.cristal(shape)
            )
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (icono != null) {
            Icon(icono, null, Modifier.size(14.dp), tint = if (seleccionado) Color.White else color)
        }
        Text(
            texto, color = if (seleccionado) Color.White else color, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Renders a label plate in white heavy text on the colour parsed from hex. resaltada thickens the
 * white border and makes it more opaque, and grande scales the corner radius, padding and text up.
 */
@Composable
internal fun EsquiEstacionPlaca(
    texto: String,
    hex: String,
    resaltada: Boolean = false,
    grande: Boolean = false
) {
    val shape = RoundedCornerShape(if (grande) 10.dp else 6.dp)
    Text(
        texto,
        modifier = Modifier
            .clip(shape)
            .background(colorEsqui(hex))
            .border(
                width = if (resaltada) 1.5.dp else 1.dp,
                color = Color.White.copy(alpha = if (resaltada) 0.9f else 0.6f),
                shape = shape
            )
            .padding(horizontal = if (grande) 10.dp else 6.dp, vertical = if (grande) 6.dp else 3.dp),
        color = Color.White,
        fontSize = if (grande) 17.sp else 12.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1
    )
}

/**
 * Renders a lift icon as a white symbol at half the circle's size on the lift colour, with sf
 * resolved through iconoEsqui.
 */
@Composable
internal fun EsquiEstacionIconoRemonte(sf: String, tamano: Dp = 28.dp) {
    Box(
        Modifier
            .size(tamano)
            .clip(CircleShape)
            .background(EsquiEstacionColor.remonte)
            .border(1.5.dp, Color.White.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) { Icon(iconoEsqui(sf), null, Modifier.size(tamano * 0.5f), tint = Color.White) }
}

/**
 * Renders a grey tile with a bold single-line value above a caption of up to two lines.
 */
@Composable
internal fun EsquiEstacionCifra(valor: String, texto: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(EsquiEstacionColor.gris94)
            .padding(12.dp)
    ) {
        Text(
            valor, color = Tinta.negro, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, softWrap = false,
            fontSize = when {
                // The value shrinks in steps by character count: "1234" gets 22sp, "12,5 km" (7
                // characters) gets 19sp and "123456789" gets 16sp. softWrap is false, so a value
                // never breaks onto a second line.
                valor.length <= 6 -> 22.sp
                valor.length > 8 -> 16.sp
                else -> 19.sp
            }
        )
        Text(
            texto, color = Tinta.grisTexto, fontSize = 12.sp, lineHeight = 14.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Renders an 11dp status dot for a slope or lift: solid green when open, grey when closed, and
 * half-filled when partial.
 */
@Composable
internal fun EsquiPartePunto(estado: EsquiParteEstado) {
    val verde = colorEsqui("#1FA34A")
    val base = Modifier.size(11.dp).clip(CircleShape)
    val relleno = when (estado) {
        EsquiParteEstado.ABIERTA -> base.background(verde)
        // Two gradient stops at 0.5 make a hard edge, filling the left half green and leaving the
        // right half clear. The green border completes the outline around the empty half.
        EsquiParteEstado.PARCIAL -> base
            .border(1.5.dp, verde, CircleShape)
            .background(
                Brush.horizontalGradient(
                    0f to verde,
                    0.5f to verde,
                    0.5f to Color.Transparent
                )
            )
        EsquiParteEstado.CERRADA -> base.background(Color(0xFFBFBFBF))
    }
    Box(relleno)
}

/**
 * Loads a remote image through Coil and reports the outcome through alCargar, which receives true
 * on success and false on error. The image has no content description, so it is decorative.
 */
@Composable
internal fun EsquiEstacionImagen(
    ruta: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    alCargar: (Boolean) -> Unit = {}
) {
    val c = LocalContext.current
    // The request is remembered per ruta. The session key and language headers are read when the
    // request is built and stay as they are until ruta changes.
    val modelo = remember(ruta) {
        // The image URL comes from EsquiEstacionLogica.urlImagen(ruta). runCatching around
        // Sesion.clave stops a failure to read the key from aborting the request, and the header
        // is then sent without a key.
        ImageRequest.Builder(c)
            .data(EsquiEstacionLogica.urlImagen(ruta))
            .addHeader("Authorization", "Bearer ${runCatching { Sesion.clave(c) }.getOrNull().orEmpty()}")
            .addHeader("X-FitOS-Version", "1.1.2")
            .addHeader("X-FitOS-Plataforma", "android")
            .addHeader("X-FitOS-Idioma-App", Idioma.actual(c))
            .crossfade(true)
            .build()
    }
    AsyncImage(
        modelo, null, modifier,
        onSuccess = { alCargar(true) },
        onError = { alCargar(false) },
        alignment = alignment,
        contentScale = scale
    )
}

/**
 * Shows the message in aviso as a dark pill near the bottom of the enclosing Box and clears it
 * 2200 ms later.
 */
@Composable
internal fun BoxScope.EsquiEstacionAviso(aviso: MutableState<String?>) {
    // Because the effect is keyed on the message, setting a different message cancels the pending
    // timer and starts a new one. Setting the same text again while it is showing does not restart
    // the timer.
    LaunchedEffect(aviso.value) {
        if (aviso.value != null) {
            delay(2200)
            aviso.value = null
        }
    }
    AnimatedVisibility(
        visible = aviso.value != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 120.dp),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // During the fade-out, aviso.value is already null, so the pill fades with empty text.
        Text(
            aviso.value ?: "",
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Color(0xE6202124))
                .padding(horizontal = 18.dp, vertical = 11.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Supplies a text style with an unspecified line height to content. Text that sets no lineHeight
 * uses the font's own spacing, while the explicit values used in this file still apply.
 */
@Composable
internal fun EsquiEstacionEstilo(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
        content = content
    )
}

/**
 * Clipping comes before the background so the card colour follows the rounded corners.
 */
internal fun Modifier.tarjetaEsqui(radio: Dp = 20.dp) =
    fillMaxWidth().clip(RoundedCornerShape(radio)).background(Tinta.tarjeta)

/**
 * Shows a spinner while texto is null, or shows texto in place of the spinner, as the station card
 * does with the notice returned by the ficha load.
 */
@Composable
internal fun EsquiEstacionCargando(texto: String? = null) {
    Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
        if (texto == null) {
            CircularProgressIndicator(color = Tinta.turquesa)
        } else {
            Text(
                texto,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = Tinta.grisTexto,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * La tarjeta de la estación en la portada: el parte y el tiempo, las cifras, el plano y los
 * botones a la lista y al plano 3D. Al llegar la ficha pasa sus enlaces y su atribución.
 */
@Composable
internal fun EsquiEstacionTarjeta(
    idEstacion: String,
    navegador: Navegador,
    onMeteo: (() -> Unit)?,
    visitaTs: Long?,
    onExtras: (EsquiEstacionExtras) -> Unit,
) {
    val ctx = LocalContext.current
    // The miles preference is read once, when the card first enters composition.
    val millas = remember { GpsGrabadora.millas(ctx) }
    // Starts from the ficha already held in memory, so a station seen before shows immediately
    // while the fresh copy loads.
    var ficha by remember { mutableStateOf(EsquiEstacionDatos.fichas[idEstacion]) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var parte by remember { mutableStateOf<EsquiParte?>(null) }
    var meteo by remember { mutableStateOf<EsquiMeteo?>(null) }
    // These steps run in order inside one coroutine. First the cached extras are reported and the
    // fresh ficha is loaded. The ficha and the notice are then replaced, the extras are reported
    // again, and parte and meteo are fetched. onExtras can therefore run twice with possibly
    // different data. A null ficha from the load replaces the cached one, so the card falls back
    // to EsquiEstacionCargando showing texto.
    LaunchedEffect(idEstacion) {
        ficha?.let { onExtras(EsquiEstacionExtras(it.enlaces, EsquiEstacionLogica.atribucionCorta(it.atribucion))) }
        val (f, texto) = EsquiEstacionDatos.ficha(ctx, idEstacion)
        ficha = f
        aviso = texto
        f?.let { onExtras(EsquiEstacionExtras(it.enlaces, EsquiEstacionLogica.atribucionCorta(it.atribucion))) }
        parte = EsquiEstacionDatos.parte(idEstacion)
        meteo = EsquiEstacionDatos.meteo(idEstacion)
    }
    // The copy into a local val lets the smart cast to non-null work, which the delegated ficha
    // property does not allow.
    val f = ficha
    if (f == null) {
        EsquiEstacionCargando(aviso)
        return
    }
    // The hourly weather comes from the "borreguiles" entry of the meteo data. It stays null until
    // meteo has loaded, or when that key is missing.
    val horas = EsquiEstacionDatos.horas(meteo)["borreguiles"]
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val p = parte
        // With a parte the full parte card is shown. Until then, a plain row shows the station
        // name and, if available, the weather.
        if (p != null) {
            EsquiParteTarjeta(f.nombre, p, horas, onMeteo, millas, visitaTs)
        } else {
            Row(Modifier.tarjetaEsqui().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(f.nombre, Modifier.weight(1f), color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                horas?.let { EsquiTiempoBorreguiles(it, onMeteo, visitaTs) }
            }
        }
        f.resumen?.let { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The distance text is formatted by kmEsquiables according to the miles preference
                // read above.
                EsquiEstacionCifra(EsquiEstacionLogica.kmEsquiables(r.kmPistas, millas), tEst("Distancia esquiable"), Modifier.weight(1f))
                EsquiEstacionCifra(r.pistas.toString(), tEst("Pistas"), Modifier.weight(1f))
                EsquiEstacionCifra(r.remontes.toString(), tEst("Remontes"), Modifier.weight(1f))
            }
        }
        // The aspect ratio is plano.ancho divided by plano.alto. A result that is not above zero,
        // NaN included, falls back to 1.5. Tapping the plan opens the same route as the "Explorar
        // en 3D" button.
        f.planoPistas?.let { plano ->
            EsquiEstacionImagen(
                plano.imagen,
                Modifier.fillMaxWidth().aspectRatio((plano.ancho / plano.alto).toFloat().takeIf { it > 0f } ?: 1.5f)
                    .clip(RoundedCornerShape(20.dp)).clickable { navegador.abrir(EsquiEstacionLogica.rutaPlano(idEstacion)) },
            )
        }
        // IntrinsicSize.Min together with fillMaxHeight on both buttons makes them share the
        // height of the taller one, so a two-line label does not leave them uneven.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.height(IntrinsicSize.Min)) {
            // The list route is built with false as its second argument.
            EsquiEstacionBotonVertical(tEst("Pistas y remontes"), Icons.Filled.DownhillSkiing, EsquiEstacionColor.acento,
                Modifier.weight(1f).fillMaxHeight()) { navegador.abrir(EsquiEstacionLogica.rutaLista(idEstacion, false)) }
            EsquiEstacionBotonVertical(tEst("Explorar en 3D"), Icons.Filled.Landscape, EsquiEstacionColor.remonte,
                Modifier.weight(1f).fillMaxHeight()) { navegador.abrir(EsquiEstacionLogica.rutaPlano(idEstacion)) }
        }
    }
}

/** El mapa de la portada cuando no hay estación elegida. */
@Composable
internal fun EsquiEstacionMapaPortada(estacion: EsquiPortadaDatos.Estacion) {
    // Shows the map image at a fixed 220dp height and the description text below it, each only
    // when the station has one.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        estacion.mapa?.let { EsquiEstacionImagen(it, Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(20.dp))) }
        estacion.texto?.let { Text(it, color = Tinta.grisTexto, fontSize = 15.sp) }
    }
}

/** Pie con la fuente de los datos de la estación. */
@Composable
internal fun EsquiEstacionPie(fuente: String) {
    // Shows the source as a small grey line centred across the full width, just below the content
    // above it.
    Text(fuente, Modifier.fillMaxWidth().padding(top = 4.dp), color = Tinta.grisTexto, fontSize = 12.sp, textAlign = TextAlign.Center)
}
