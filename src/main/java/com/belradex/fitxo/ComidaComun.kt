/*
 * Shared helpers for the food screens: text translation and placeholder filling, JSON accessors
 * and builders, photo paths, and Compose building blocks for cards, sections, images, overlays,
 * headers and menus. Every translation overload funnels into tx(Context, String), which checks
 * Idioma.en and looks the Spanish text up in ComidaTextos.en, falling back to the Spanish original
 * when no entry exists. The photo path helpers produce relative paths with a digit-only version
 * query, and ComidaImagen turns such a path into a request through absoluta, adding the session
 * key as a Bearer header. MenuNiveles keeps a remembered stack of opened entries, so nested lists
 * are walked inside one dropdown, and the stack is emptied whenever the menu closes or a leaf
 * entry is chosen.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Spanish text, or its English translation when the app is in English. */
fun tx(c: Context, es: String): String =
    when { Idioma.en(c) -> ComidaTextos.en[es] ?: es; else -> es }

/**
 * Reads the Context from LocalContext, so code inside composition can translate without passing
 * one.
 */
@Composable fun tx(es: String): String { val c = LocalContext.current; return tx(c, es) }

/**
 * Without the JvmName, this extension and the top-level tx(Context, String) would both compile to
 * a static method taking (Context, String), and their JVM signatures would clash.
 */
@JvmName("txDe") fun Context.tx(es: String): String = tx(this, es)

/** El texto en español o en inglés, según [en]. */
fun tx(en: Boolean, es: String, ing: String): String = if (en) ing else es

/** Replaces `%lld/%ld/%@/%d` with the arguments in order of appearance; `%%` becomes `%`. */
fun fmt(plantilla: String, vararg v: Any?): String {
    // Each argument replaces the earliest placeholder of any of the four kinds, whatever its type,
    // so the placeholder kind does not have to match the argument. Example: fmt("%d de %@", 3,
    // "kg") first replaces %d to give "3 de %@", then replaces %@ to give "3 de kg".
    var s = plantilla
    for (o in v) {
        // At a %lld the search for %ld matches one character later and %d does not match at all,
        // so %lld wins the minimum and is replaced as a whole.
        val cands = listOf("%lld", "%ld", "%@", "%d").map { s.indexOf(it) to it }.filter { it.first >= 0 }
        // Once no placeholder is left, the remaining arguments are ignored. With fewer arguments
        // than placeholders, the extra placeholders stay in the text.
        val prim = cands.minByOrNull { it.first } ?: break
        // String concatenation turns a null argument into the text "null".
        s = s.substring(0, prim.first) + o + s.substring(prim.first + prim.second.length)
    }
    // %% is collapsed only after all substitutions, so a literal %% is never consumed as a
    // placeholder of its own.
    return s.replace("%%", "%")
}

/** Integer with '.' as thousands separator. */
fun miles(v: Int): String { val n = abs(v).toString(); val sb = StringBuilder(); n.forEachIndexed { i, c -> if (i > 0 && (n.length - i) % 3 == 0) sb.append('.'); sb.append(c) }; return (if (v < 0) "-" else "") + sb.toString() }

/**
 * Rounds with kotlin.math.round, which sends ties to the even neighbour: 2.5 gives 2 and 3.5 gives
 * 4. The result is null whenever d(k) is null, and toInt clamps values outside the Int range.
 */
fun JsonObject.i(k: String): Int? = d(k)?.let { kotlin.math.round(it).toInt() }

/**
 * The JvmName avoids a clash with the extension above, which compiles to the same static
 * i(JsonObject, String).
 */
@JvmName("iDe") fun i(o: JsonObject, k: String): Int? = o.i(k)

/** Copy of this object with the given keys added or replaced. */
fun JsonObject.con(vararg pares: Pair<String, JsonElement>): JsonObject =
    JsonObject(toMutableMap().apply { pares.forEach { put(it.first, it.second) } })

/**
 * toMutableMap works on a new map, so the receiver keeps its entries. When two pairs share a key,
 * the later pair wins. The JvmName exists for the same signature reason as iDe.
 */
@JvmName("conDe") fun con(o: JsonObject, vararg pares: Pair<String, JsonElement>): JsonObject = o.con(*pares)

/**
 * Wraps a number as a JSON primitive so it can be passed straight into con pairs; jb below does
 * the same for booleans.
 */
fun jn(v: Number): JsonPrimitive = JsonPrimitive(v)

fun jb(v: Boolean): JsonPrimitive = JsonPrimitive(v)

/**
 * A null fotoKey means there is no photo, so the result is null and ComidaImagen shows its
 * placeholder. Otherwise only the digits of the key are kept, and at most the last ten of them:
 * "a1b2c3" becomes ?v=123. When the key changes, the path changes with it.
 */
fun rutaFotoAlimento(id: String, fotoKey: String?): String? =
    fotoKey?.let { key -> "/api/foto/alimento/$id?v=${key.filter { it.isDigit() }.takeLast(10)}" }

/**
 * Same version scheme as rutaFotoAlimento, under the supplement path.
 */
fun rutaFotoSuplemento(id: String, fotoKey: String?): String? =
    fotoKey?.let { key -> "/api/foto/suplemento/$id?v=${key.filter { it.isDigit() }.takeLast(10)}" }

/** Card look: soft shadow, translucent white fill and thin white border. */
fun Modifier.tarjetaComida(radio: Dp = 22.dp): Modifier {
    val forma = RoundedCornerShape(radio)
    // The shadow comes before clip and has clip = false, so it spreads outside the card. The clip
    // comes before the background, so the fill follows the rounded corners.
    return this
        .shadow(8.dp, forma, clip = false, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
        .clip(forma)
        .background(Color.White.copy(alpha = 0.86f))
        .border(0.8.dp, Color.White.copy(alpha = 0.7f), forma)
}

/** Rounded button look: translucent white (optionally tinted) with thin border. */
fun Modifier.botonComida(tinte: Color? = null): Modifier {
    val forma = RoundedCornerShape(20.dp)
    // The optional tint is drawn over the translucent white base, so a translucent tint mixes with
    // it. The border comes last so it sits above both fills.
    return this
        .shadow(6.dp, forma, clip = false, ambientColor = Color(0x18000000), spotColor = Color(0x18000000))
        .clip(forma)
        .background(Color.White.copy(alpha = 0.86f))
        .let { m -> if (tinte != null) m.background(tinte) else m }
        .border(0.8.dp, Color.White.copy(alpha = 0.7f), forma)
}

/** Full-width card column with spacing and padding, optionally clickable. */
@Composable
fun CajaComida(
    modifier: Modifier = Modifier,
    spacing: Dp = 6.dp,
    padding: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalContext.current
    // clickable comes after the card styling and before the padding, so the ripple is clipped to
    // the rounded shape and the touch area includes the padding.
    Column(
        modifier
            .fillMaxWidth()
            .tarjetaComida()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** White box with a gray caption and an optional side action.
 *  pildora=true: dark pill button; atenuado=true: gray action text. */
@Composable
fun CajaRotulo(
    rotulo: String,
    trailing: Pair<String, () -> Unit>? = null,
    pildora: Boolean = false,
    atenuado: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, Color(0x0F000000), RoundedCornerShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the caption all the leftover width, which pushes the action to the
            // right edge.
            Text(
                rotulo.uppercase(),
                modifier = Modifier.weight(1f),
                color = ComidaTinta.gris(0.63), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.3.sp,
            )
            // The pair is split into its label and callback. Nothing is drawn when trailing is
            // null, and atenuado only affects the non-pill style.
            trailing?.let { (texto, accion) ->
                if (pildora) {
                    // RoundedCornerShape(50) means 50 percent, which gives fully round ends.
                    // clickable comes before the padding, so the whole pill responds to taps.
                    Text(
                        texto,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color(0xFF111111))
                            .clickable(onClick = accion)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(
                        texto,
                        modifier = Modifier.clickable(onClick = accion),
                        color = if (atenuado) ComidaTinta.gris(0.55) else ComidaTinta.medio,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The content shares the column's 8dp spacing with the caption row above it.
        content()
    }
}

/** Food/supplement image loaded with the session key as Bearer authorization;
 *  a null url, loading or error show the placeholder. */
@Composable
fun ComidaImagen(url: String?, size: Dp, cornerRadius: Dp = 10.dp, placeholder: String = "\uD83C\uDF7D\uFE0F") {
    val c = LocalContext.current
    val forma = RoundedCornerShape(cornerRadius)
    // The fallback is a lambda so the null-url case and the loading and error slots all draw the
    // same sized box.
    val fallback: @Composable () -> Unit = {
        Box(Modifier.size(size).background(ComidaTinta.gris(0.95)), contentAlignment = Alignment.Center) {
            // The glyph scales with the box: a 40dp box gives 40 × 0.45 = 18sp.
            Text(placeholder, fontSize = (size.value * 0.45f).sp)
        }
    }
    // The outer box clips both the image and the fallback to the rounded shape.
    Box(Modifier.size(size).clip(forma), contentAlignment = Alignment.TopStart) {
        if (url == null) fallback()
        else {
            // runCatching turns any exception from Sesion.clave into null. The request still goes
            // out, with an empty token after "Bearer ".
            val clave = runCatching { Sesion.clave(c) }.getOrNull()
            // The path is passed through absoluta before loading. Crop fills the square and cuts
            // off overflow, and crossfade fades in from the loading slot.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(c).data(absoluta(url))
                    .addHeader("Authorization", "Bearer ${clave.orEmpty()}")
                    .crossfade(true).build(),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
                loading = { fallback() }, error = { fallback() },
            )
        }
    }
}

/** Dimmed overlay that blocks touches, with a white spinner and a text. */
@Composable
fun VeloComida(texto: String) {
    val c = LocalContext.current
    // The empty click handler takes every tap on the dimmed layer, so controls underneath cannot
    // be pressed while the overlay is shown.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)).clickable(onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding comes before the clip, so it acts as a 40dp margin from the screen
        // edges. The inner 24dp padding sits inside the dark fill.
        Column(
            Modifier
                .padding(horizontal = 40.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.70f))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(texto, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center)
        }
    }
}

/** Sub-screen header: glass back button, centred title and logo. */
@Composable
fun CabeceraComidaSub(titulo: String, volver: () -> Unit, textSize: Int = 24) {
    val c = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A round 44dp glass button whose content description goes through tx, so screen readers
        // hear the current language.
        Box(
            Modifier.size(44.dp).cristal(CircleShape).clickable(onClick = volver),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tx(c, "Volver"), tint = Tinta.negro) }
        // weight(1f) gives the title the space between the button and the logo. Long titles are
        // cut to one line with an ellipsis, and textSize is read as sp.
        Text(
            titulo, modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Tinta.negro, fontSize = textSize.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        LogoFitXO(26)
    }
}

/** Multi-level dropdown menu. An entry with `hijos` opens its list as a new level;
 *  inside a level the first item shows the parent's title and goes back one level. */
@Composable
fun MenuNiveles(expanded: Boolean, cerrar: () -> Unit, raiz: () -> List<Entrada>) {
    val c = LocalContext.current
    // Stack of opened entries; the last one is the current level.
    val pila = remember { mutableStateOf(listOf<Entrada>()) }
    // The stack is reset before cerrar runs, so the menu reopens at the root level instead of the
    // last submenu.
    DropdownMenu(expanded = expanded, onDismissRequest = { pila.value = emptyList(); cerrar() }, containerColor = Color.White) {
        val padre = pila.value.lastOrNull()
        // hijos is invoked on every recomposition of the menu, so child lists are built only when
        // their level is shown. With an empty stack, raiz supplies the list.
        val items = (padre?.hijos?.invoke()) ?: raiz()
        if (padre != null) { // back entry with the parent's title
            // Clicking the back entry pops one level and keeps the menu open.
            DropdownMenuItem(
                text = { Text(padre.texto, fontWeight = FontWeight.SemiBold) },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Tinta.negro) },
                onClick = { pila.value = pila.value.dropLast(1) },
            )
            HorizontalDivider()
        }
        // Entries are checked in order: raya first, then cabecera, and only then as a normal item.
        for (e in items) {
            // A raya entry draws only a divider, and its other fields are ignored.
            if (e.raya) { HorizontalDivider(Modifier.padding(vertical = 2.dp), color = Color(0x1A000000)); continue }
            // A cabecera entry is a plain caption and cannot be clicked.
            if (e.cabecera) { Text(e.texto, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = ComidaTinta.gris(0.5), fontSize = 12.sp); continue }
            val habilitado = !e.apagada
            // For the text colour, rojo wins over apagada. An entry with hijos is pushed onto the
            // stack and the menu stays open. A leaf entry clears the stack and calls cerrar before
            // its action runs.
            DropdownMenuItem(
                text = { Text(e.texto, color = when { e.rojo -> Color(0xFFDC2626); e.apagada -> ComidaTinta.gris(0.6); else -> Tinta.negro }) },
                leadingIcon = e.icono?.let { { Icon(it, contentDescription = null, tint = if (e.rojo) Color(0xFFDC2626) else Tinta.negro) } },
                trailingIcon = if (e.hijos != null) ({ Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.Black.copy(alpha = 0.5f)) }) else null,
                onClick = {
                    if (e.hijos != null) pila.value = pila.value + e // push level
                    else { pila.value = emptyList(); cerrar(); e.accion?.invoke() }
                },
                enabled = habilitado,
            )
        }
    }
}
