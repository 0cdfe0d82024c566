/*
 * Shared helpers for the Entrenar screens: image URL resolution and authenticated photo loading,
 * card and header layouts, a base scrolling screen, loading placeholders, a progress bar and time
 * formatting. Relative photo paths from JSON are joined to the build's server base by urlEntrenar,
 * and FotoEntrenar sends them through Coil. FotoEntrenar adds the session key as a bearer header
 * only when esServidorEntrenar matches the resolved URL to that same base. The layout composables
 * wrap caller content in slot lambdas and never hold state of their own.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Reads LocalContext, so it can only be called from composition; it re-chooses the text on each
 * recomposition.
 */
@Composable
internal fun trE(es: String, en: String): String =
    if (Idioma.en(LocalContext.current)) en else es

/**
 * Returns the value directly when the key holds a primitive that parses as an Int. Otherwise it
 * falls back to d(k) and converts that result with toInt(). A missing key where both paths yield
 * null gives null.
 */
internal fun JsonObject.entero(k: String): Int? =
    (this[k] as? JsonPrimitive)?.intOrNull ?: this.d(k)?.toInt()

/**
 * Both this and the extension would compile to a static entero(JsonObject, String) in the same
 * file class, so JvmName gives this one a distinct JVM name to avoid the clash.
 */
@JvmName("enteroDe") internal fun entero(o: JsonObject, k: String): Int? = o.entero(k)

// ===== Comunes del módulo Entrenar: fotos, cajas, cabecera, clave API =====

private val BASE_ENTRENAR: String get() = BuildConfig.SERVIDOR

/**
 * Null or blank input gives null, which callers treat as having no photo.
 */
internal fun urlEntrenar(u: String?): String? {
    if (u.isNullOrBlank()) return null
    // Anything starting with "http" (https too) is used as is. Otherwise slashes are trimmed on
    // both sides of the join, so "/fotos/a.jpg" and "fotos/a.jpg" both end up with exactly one
    // slash after the base.
    return if (u.startsWith("http")) u
    else BASE_ENTRENAR.trimEnd('/') + "/" + u.trimStart('/')
}

/** true si la URL apunta al mismo servidor (esquema, host y puerto) que la base del módulo. */
private fun esServidorEntrenar(u: String): Boolean {
    // An unparsable base or URL counts as a different server, so no key is sent.
    val base = runCatching { java.net.URI(BASE_ENTRENAR) }.getOrNull() ?: return false
    val d = runCatching { java.net.URI(u) }.getOrNull() ?: return false
    return d.scheme.equals(base.scheme, ignoreCase = true) &&
        d.host != null && d.host.equals(base.host, ignoreCase = true) &&
        d.port == base.port
}

/** Clave API de la sesión para pedir las imágenes al servidor; null si no se puede obtener. */
internal fun claveEntrenar(c: Context): String? =
    runCatching { Sesion.clave(c) }.getOrNull()

/**
 * The modifier is passed to both branches, so the placeholder and the image take the same size and
 * place in the layout.
 */
@Composable
fun FotoEntrenar(url: String?, modifier: Modifier = Modifier, escala: ContentScale = ContentScale.Crop, alineacion: Alignment = Alignment.Center) {
    val ctx = LocalContext.current
    val u = urlEntrenar(url)
    // With no usable URL, only a flat grey box is drawn and no request is made.
    if (u == null) { Box(modifier.background(Color(0xFFF2F2F4))); return }
    AsyncImage(
        model = ImageRequest.Builder(ctx).data(u)
            .apply {
                // The key is attached only for the module's own server, so the session key is not
                // sent to other hosts.
                if (esServidorEntrenar(u)) addHeader("Authorization", "Bearer ${claveEntrenar(ctx).orEmpty()}")
            }
            .crossfade(true).build(),
        contentDescription = null, modifier = modifier, contentScale = escala, alignment = alineacion,
    )
}

/** Foto recortada desde arriba, para que no se corten las cabezas. */
@Composable
internal fun FotoArribaE(url: String?, modifier: Modifier) = FotoEntrenar(url, modifier, alineacion = Alignment.TopCenter)

/** Velo de transparente a negro para que se lea el texto sobre una foto. */
internal fun veloAbajo(alfa: Float): Brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = alfa)))

/**
 * A rounded card whose header row is optional, with the caller's content placed below it.
 */
@Composable
internal fun CajaE(
    rotulo: String, modifier: Modifier = Modifier,
    iconoRotulo: (@Composable () -> Unit)? = null,
    accion: (@Composable RowScope.() -> Unit)? = null,
    dentro: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Tinta.tarjeta)
            .border(0.8.dp, Color(0x0F000000), RoundedCornerShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row appears only when there is a label or an action. An icon on its own, with
        // neither, is not shown.
        if (rotulo.isNotEmpty() || accion != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                iconoRotulo?.invoke()
                // weight(1f) lets the label take the free width, which pushes the action to the
                // end of the row.
                Text(
                    rotulo.uppercase(), modifier = Modifier.weight(1f),
                    color = Color(0xFFA1A1A1), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.3.sp,
                )
                accion?.invoke(this)
            }
        }
        dentro()
    }
}

/**
 * With solemne set, the back button, title and logo are drawn larger for a more prominent screen.
 */
@Composable
internal fun CabeceraEntrenar(
    titulo: String, volver: () -> Unit, subtitulo: String? = null, solemne: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.align(Alignment.CenterStart)
                    .size(if (solemne) 44.dp else 40.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.8f)).clickable(onClick = volver),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Tinta.negro) }
            // The horizontal padding (56/64dp) is wider than the back button (40/44dp), so the
            // centred title stays clear of it. Long titles are cut to one line with an ellipsis.
            Text(
                titulo, modifier = Modifier.align(Alignment.Center).padding(horizontal = if (solemne) 64.dp else 56.dp),
                color = Tinta.negro, fontSize = (if (solemne) 30 else 20).sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
            Box(modifier = Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) {
                LogoFitXO(if (solemne) 34 else 22)
            }
        }
        if (subtitulo != null) Text(subtitulo, color = Tinta.grisTexto, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

/** Icono de deporte sobre un cuadrado redondeado con degradado turquesa. */
@Composable
fun IconoDeporteE(simbolo: String, lado: Dp = 42.dp) {
    // The corner radius and icon size scale with the side. For the default 42dp the corners are
    // 11.76dp and the icon is 21dp.
    Box(
        modifier = Modifier.size(lado).clip(RoundedCornerShape(0.28f * lado))
            .background(Brush.linearGradient(listOf(Tinta.turquesaClaro, Tinta.turquesa))),
        contentAlignment = Alignment.Center,
    ) {
        Icon(iconoSF(simbolo), null, modifier = Modifier.size(0.5f * lado), tint = Color.White)
    }
}

// ===== UI compartida del módulo =====

@Composable
fun PantallaEntrenarBase(contenido: @Composable ColumnScope.() -> Unit) {
    // Scroll is applied before the padding, so the 14dp side margins and the 120dp of bottom space
    // scroll with the content.
    FondoFitXO {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) { contenido() }
    }
}

/**
 * A placeholder screen for GPS sports, picking its title from the route.
 */
@Composable
fun EntrenarProximamente(ruta: String, nav: Navegador) {
    // "/entrenar/gps/bici?x=1" gives "bici". A route without that prefix gives an empty string.
    val deporte = ruta.substringAfter("/entrenar/gps/", "").substringBefore('?')
    val en = Idioma.en(LocalContext.current)
    // Any value not listed, the empty one included, falls through to the meditation title.
    val titulo = when (deporte) {
        "correr" -> if (en) "Run" else "Correr"
        "bici" -> if (en) "Cycling" else "Bici"
        "andar" -> if (en) "Walk" else "Andar"
        else -> if (en) "Meditation" else "Meditación"
    }
    PantallaEntrenarBase {
        CabeceraEntrenar(titulo, nav.atras)
        Tarjeta {
            Text(
                if (en) "Recording with GPS is coming soon to Android. In the meantime, record it with your watch: it will show up in your history."
                else "Grabar con el GPS llegará pronto a Android. Mientras, grábalo con el reloj: aparecerá en tu historial.",
                color = Tinta.negro, fontSize = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The history link needs a sport for its query, so it is hidden when none was parsed.
            if (deporte.isNotEmpty()) {
                BotonCristal(
                    if (en) "History" else "Historial",
                    iconoSF("clock"), onClick = { nav.abrir("/entrenar/historial?deporte=$deporte") },
                )
            }
        }
    }
}

/**
 * Turns seconds into clock text. 3725 gives h=1, m=2, s=5, so "1:02:05". 125 has no hours and
 * shows as "2:05", with minutes unpadded.
 */
internal fun relojEntrenar(t: Int): String {
    val h = t / 3600; val m = (t % 3600) / 60; val s = t % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

// ===== Esqueletos de carga =====

@Composable
internal fun EsqueletoEntrenar(altos: List<Int>) {
    // Draws one rounded translucent block per entry, each that many dp tall. An empty list draws
    // nothing.
    altos.forEach { alto ->
        Box(
            modifier = Modifier.fillMaxWidth().height(alto.dp)
                .clip(RoundedCornerShape(22.dp)).background(Color.White.copy(alpha = 0.6f)),
        )
    }
}

/** Barra de progreso fina (0..1) del color dado. */
@Composable
internal fun BarraProgresoE(progreso: Float, color: Color) {
    // The track is the same colour at 15% alpha. The fill width is clamped, so 1.4 draws full and
    // -0.2 draws empty.
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f))) {
        Box(Modifier.fillMaxWidth(progreso.coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(50)).background(color))
    }
}
