package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.input.pointer.pointerInput
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** Páginas de la galería de una tarjeta de entreno: fotos (sin el parámetro de ancho), mapa y muñeco. */
fun paginasGaleriaPA(t: EntrenoTarjeta): List<PaginaGaleriaPA> =
    t.piezas.map {
        // Strips the width query parameter so the gallery asks for the full-size photo. Everything
        // from "?w=" or "&w=" on is dropped, along with any parameters after it. For example,
        // "a.jpg?w=400" gives "a.jpg" and "a.jpg?x=1&w=400" gives "a.jpg?x=1". A URL without
        // either marker is kept as is.
        when (it) {
            is EntrenoTarjeta.Pieza.Foto -> PaginaGaleriaPA.Foto(it.url.substringBefore("?w=").substringBefore("&w="))
            EntrenoTarjeta.Pieza.Mapa -> PaginaGaleriaPA.Mapa(t.puntos, t.mapaImagen)
            is EntrenoTarjeta.Pieza.Muneco -> PaginaGaleriaPA.Muneco(it.url)
        }
    }

/** Galería a pantalla completa: scroll horizontal entre páginas + zoom con pellizco/doble toque
 *  y cierre con X (botón, o gesto hacia abajo con la página sin ampliar). [paginaInicial] arranca
 *  en la página pulsada. Si no hay páginas, se cierra directamente. */
@Composable
fun GaleriaPA(
    paginas: List<PaginaGaleriaPA>,
    paginaInicial: Int = 0,
    cerrar: () -> Unit,
    compartir: (() -> Unit)? = null,
) {
    // The empty case must return before the pager is built, because coerceIn(0, -1) would throw.
    // Here cerrar is called during composition and no Dialog is shown.
    if (paginas.isEmpty()) { cerrar(); return }
    Dialog(
        onDismissRequest = cerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val desplazamiento = remember { mutableFloatStateOf(0f) }
        val paginaAmpliada = remember { mutableStateOf(false) } // ¿la página visible está ampliada?
        // An out-of-range start page is clamped. For example, paginaInicial 5 with 3 pages opens
        // on page 2.
        val pager = rememberPagerState(
            initialPage = paginaInicial.coerceIn(0, paginas.size - 1),
            pageCount = { paginas.size },
        )
        // The backdrop fades as the gallery's desplazamiento grows: alpha = 1 - min(0.6, |d| /
        // 500). For example, d = 250 gives 0.5, and any |d| of 300 or more stays at the 0.4 floor.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 1f - kotlin.math.min(0.6f, kotlin.math.abs(desplazamiento.floatValue) / 500f))),
        ) {
            // Páginas deslizables; mientras una página está ampliada, el pager deja de avanzar
            // (los gestos del zoom mandan y no se pelean con el scroll horizontal).
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !paginaAmpliada.value,
                key = { it },
            ) { p ->
                val visible = p == pager.currentPage
                // The pager also composes neighbouring pages, so callbacks only write gallery
                // state when this page is the current one. Otherwise an off-screen page could
                // unlock scrolling or change the backdrop.
                PaginaZoomPA(
                    pa = paginas[p],
                    visible = visible,
                    onAmpliadaChange = { if (visible) paginaAmpliada.value = it },
                    onEscalaChange = { if (visible) desplazamiento.floatValue = it },
                    onCerrar = cerrar,
                )
            }
            // Cerrar
            Box(
                Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(onClick = cerrar),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, contentDescription = tPA("Cerrar", "Close"), tint = Color.White)
            }
            // Indicador de página (puntos) si hay más de una.
            if (paginas.size > 1) {
                // The larger bottom padding lifts the dots above the share pill, which sits at 20
                // dp from the bottom.
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = if (compartir != null) 84.dp else 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(paginas.size) { i ->
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = if (i == pager.currentPage) 1f else 0.4f)),
                        )
                    }
                }
            }
            // Píldora "Compartir" — aparece para todas las páginas.
            if (compartir != null) {
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 20.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.92f))
                        .clickable(onClick = compartir)
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp), tint = Tinta.turquesa)
                    Spacer(Modifier.width(8.dp))
                    Text(tPA("Compartir", "Share"), color = Tinta.turquesa, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Una página de la galería con su propio zoom (pellizcar/doble toque) y arrastre. Cada página la
 *  crea su pager; el gesto hacia abajo (con la imagen sin ampliar) cierra toda la galería.
 */
@Composable
private fun PaginaZoomPA(
    pa: PaginaGaleriaPA,
    visible: Boolean,
    onAmpliadaChange: (Boolean) -> Unit,
    onEscalaChange: (Float) -> Unit,
    onCerrar: () -> Unit,
) {
    val density = LocalDensity.current
    val escala = remember { mutableFloatStateOf(1f) }
    val desplazamiento = remember { mutableStateOf(Offset.Zero) }
    val arrastreY = remember { mutableFloatStateOf(0f) }
    // This is keyed on pa so each page starts from its own size. Imagen knows its size up front.
    // The other types stay at Size.Zero until a photo reports its size, and until then the
    // viewport is used as the fitted size.
    val tamanoNatural = remember(pa) { mutableStateOf(if (pa is PaginaGaleriaPA.Imagen) Size(pa.img.width.toFloat(), pa.img.height.toFloat()) else Size.Zero) }

    // Al dejar de ser visible, la página vuelve a escala 1 y centrada.
    LaunchedEffect(visible) {
        // Only scale and pan are reset here. arrastreY is left as it is.
        if (!visible) { escala.floatValue = 1f; desplazamiento.value = Offset.Zero }
    }

    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val tamAnchoPuerto = with(density) { Size(maxWidth.toPx(), maxHeight.toPx()) }
        val tamEncajado = if (tamanoNatural.value == Size.Zero) tamAnchoPuerto else ZoomPA.encajada(tamanoNatural.value, tamAnchoPuerto)

        // Gestos compartidos por todos los tipos (foto, mapa, muñeco, compartida): doble toque ± zoom,
        // pellizco, y arrastre vertical para cerrar con la imagen a escala 1.
        val mods = Modifier
            .pointerInput(tamAnchoPuerto, tamEncajado, visible) {
                // Both pointerInput blocks are keyed on the viewport and fitted sizes and on visible.
                // Their gesture handlers restart when any of them changes, for example once the
                // photo's natural size arrives or the page becomes the current one.
                detectZoomTap(
                    cambiaAcercada = { arriba ->
                        // Propaga a la galería (deshabilita el scroll de páginas) y, al deshacer
                        // el zoom, resetea la transformación de esta página.
                        onAmpliadaChange(arriba)
                        if (!arriba) { escala.floatValue = 1f; desplazamiento.value = Offset.Zero }
                    },
                    escala = escala,
                    mover = desplazamiento,
                )
            }
            .pointerInput(tamAnchoPuerto, tamEncajado, visible) {
                // Scales up to 1.02 count as unzoomed, so a pinch that settles slightly above 1
                // can still close the gallery. When zoomed, onEscalaChange(0f) is called instead
                // of closing.
                gestosArrastre(tamEncajado, tamAnchoPuerto, onAmpliadaChange, onEscalaChange, density, onCerrar, escala, desplazamiento, arrastreY)
            }
            .graphicsLayer {
                // The dismiss drag is added on top of the zoom pan, so the page follows the finger
                // without losing its pan offset.
                scaleX = escala.floatValue
                scaleY = escala.floatValue
                translationX = desplazamiento.value.x
                translationY = desplazamiento.value.y + arrastreY.floatValue
            }

        // Muneco and Mapa are 4:5 cards (aspectRatio 0.8). mods is attached to the card box, so
        // their gestures only respond inside the card rather than the whole screen.
        when (pa) {
            is PaginaGaleriaPA.Imagen ->
                Image(pa.img, tPA("Imagen para compartir", "Image to share"), Modifier.fillMaxSize().then(mods), contentScale = ContentScale.Fit,)
            is PaginaGaleriaPA.Foto -> FotoEnteraPA(pa.url, Modifier.fillMaxSize().then(mods), { tamanoNatural.value = it })
            is PaginaGaleriaPA.Muneco -> Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).aspectRatio(0.8f).then(mods).clip(RoundedCornerShape(20.dp)).background(Color(0xFFF4F6F5)), contentAlignment = Alignment.TopStart) { FotoRedPA(pa.url, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit) }
            is PaginaGaleriaPA.Mapa -> Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).aspectRatio(0.8f).then(mods).clip(RoundedCornerShape(20.dp)), contentAlignment = Alignment.TopStart) {
                if (pa.imagen != null) { Box(Modifier.fillMaxSize().background(Color(0xFFE9EEEA))) { FotoRedPA(pa.imagen, Modifier.fillMaxSize()) } }
                else MapaRutaPA(pa.puntos, Modifier.fillMaxSize())
            }
        }
    }
}

/** Foto a pantalla completa (entera, centrada, sin recortar) que informa de su tamaño natural al
 *  cargar para encajarla con proporción. Envía la clave de sesión para poder ver las fotos privadas.
 */
@Composable
private fun FotoEnteraPA(url: String, modifier: Modifier, onTamano: (Size) -> Unit) {
    val context = LocalContext.current
    // 0 = cargando · 1 = lista · 2 = error. Se reinicia al cambiar de foto (p. ej. al hojearlas).
    val estadoCarga = remember(url) { mutableStateOf(0) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // If Sesion.clave throws or returns null, the request is still sent, with "Bearer "
        // followed by an empty token. The request is rebuilt on every recomposition of this box.
        val modelo = ImageRequest.Builder(context)
            .data(absoluta(url))
            .addHeader("Authorization", "Bearer ${runCatching { Sesion.clave(context) }.getOrNull().orEmpty()}")
            .crossfade(true)
            .build()
        // The size reported on success feeds tamanoNatural, which lets zoom fit the photo by its
        // real proportions.
        AsyncImage(
            model = modelo,
            contentDescription = tPA("Foto del entreno", "Workout photo"),
            modifier = modifier,
            contentScale = ContentScale.Fit,   // foto entera, sin recortar: que quepa toda en pantalla
            onSuccess = { ok -> estadoCarga.value = 1; onTamano(ok.painter.intrinsicSize) },
            onError = { estadoCarga.value = 2 },
        )
        // Indicador mientras carga y mensaje si falla.
        when (estadoCarga.value) {
            // Because estadoCarga is keyed on url, the spinner shows again whenever the page's
            // photo changes.
            0 -> CircularProgressIndicator(color = Color.White)
            2 -> Text(
                tPA("No se ha podido cargar la foto.", "Couldn't load the photo."),
                color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp,
            )
        }
    }
}
