/*
 * Shared Jetpack Compose building blocks for the app's screens: a rounded card container, a
 * translucent "glass" modifier, pill and wide buttons, a segmented-bar wrapper, circular toolbar
 * buttons and a tab header, plus converters from iOS SF Symbol names and hex strings to Material
 * icons and Colors. BotonCristal draws its surface with the cristal modifier, and CabeceraPestana
 * places CirculoCristal and BotonPerfil, sending each click to a route string through nav.abrir.
 * Both converters return a fallback value instead of throwing when the input is null or
 * unrecognised.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Contenedor base (BloqueAura). ---
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order sets the look: shadow comes before clip so the shadow is drawn outside the
    // rounded edge. Clip comes before background and clickable, so the fill and the ripple both
    // stay inside the 22 dp corners. Padding is last, so it insets only the content while the
    // whole card, padding included, stays clickable. With a null onClick no clickable is added, so
    // the card takes no touches.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(22.dp),
                ambientColor = Color(0x14143C3C), spotColor = Color(0x14143C3C))
            .clip(RoundedCornerShape(22.dp))
            .background(Tinta.Tarjeta)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// --- Estilo “cristal”. ---
fun Modifier.cristal(forma: Shape = RoundedCornerShape(50)): Modifier =
    this
        .clip(forma)
        .background(Color.White.copy(alpha = 0.72f))
        .border(0.8.dp, Color.White.copy(alpha = 0.9f), forma)

/**
 * An extension Modifier.cristal(Shape) and a top-level cristal(Modifier, Shape) compile to the
 * same JVM static signature, so this overload needs its own JVM name to compile. It only forwards
 * to the extension.
 */
@JvmName("cristalDe") fun cristal(m: Modifier, forma: Shape = RoundedCornerShape(50)): Modifier = m.cristal(forma)

// Botón en forma de píldora, turquesa + icono, estilo cristal.
@Composable
fun BotonCristal(texto: String, icono: ImageVector? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The default cristal shape is RoundedCornerShape(50), which is a percentage, so the button is
    // a full pill whatever its height. Clickable comes after cristal's clip, so the ripple follows
    // the pill.
    Row(
        modifier = modifier
            .cristal()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the text beside it carries the meaning for
        // accessibility.
        if (icono != null) Icon(icono, null, Modifier.size(18.dp), tint = Tinta.Turquesa)
        Text(texto, color = Tinta.Turquesa, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Botón amplio de cristal con hasta dos líneas ajustadas dentro del botón.
@Composable
fun BotonCristalEstandar(
    texto: String,
    icono: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape is shared by shadow, clip and border so all three follow the same 20 dp corners.
    val shape = RoundedCornerShape(20.dp)
    // The two background calls stack: the translucent white layer is painted over the tinted one
    // and blends with it. The 66 dp minimum height keeps buttons the same height when the text
    // fits on one line.
    Row(
        modifier = modifier
            .heightIn(min = 66.dp)
            .shadow(elevation = 3.dp, shape = shape, ambientColor = Color(0x0F000000), spotColor = Color(0x0F000000))
            .clip(shape)
            .background(Color(0xFFE9E9F6).copy(alpha = 0.6f))
            .background(Color.White.copy(alpha = 0.35f))
            .border(1.dp, Color.White.copy(alpha = 0.8f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48 dp circle in the caller's colour at 11% alpha sits behind the icon, which is drawn
        // in the full colour.
        Box(
            modifier = Modifier.size(48.dp).background(color.copy(alpha = 0.11f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icono, null, Modifier.size(22.dp), tint = color) }
        // weight(1f) gives the text all the width left after the 48 dp circle and the 12 dp gap.
        // Its width is therefore bounded, which the two-line wrapping needs.
        TextoAjustadoDosLineas(
            texto = texto,
            modifier = Modifier.weight(1f),
        )
    }
}

// Dos líneas como techo y reducción progresiva hasta 0,80×.
@Composable
private fun TextoAjustadoDosLineas(texto: String, modifier: Modifier) {
    // Starts at 17 and passes 0.80 as tamanoMinimo. Read as the factor in the comment above, the
    // smallest size is 17 × 0.80 = 13.6.
    TextoAjustado(
        texto = texto,
        tamano = 17f,
        tamanoMinimo = 0.80f,
        modifier = modifier,
        color = Tinta.Negro,
        maxLines = 2,
    )
}

// --- Barra segmentada: una opción por índice, la elegida en la píldora menta. ---
@Composable
fun BarraSeleccion(opciones: List<String>, seleccionada: Int, alElegir: (Int) -> Unit) {
    // Each option's id is its position in the list, so alElegir receives that index and
    // seleccionada must be given as an index into opciones.
    SelectorCristal2027(opciones.mapIndexed { i, texto -> OpcionCristal2027(i, texto) }, seleccionada, elegir = alElegir)
}

// --- Botones circulares del toolbar. ---
@Composable
fun CirculoCristal(icono: ImageVector, color: Color, borderColor: Color = color, onClick: () -> Unit) {
    // No background is set, so only the 1.5 dp ring and the icon show. The clip makes the touch
    // target and the ripple circular. borderColor defaults to the icon colour unless the caller
    // passes a softer ring.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .border(1.5.dp, borderColor, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icono, null, Modifier.size(18.dp), tint = color) }
}

/**
 * Draws a grey account glyph inside a white circle with a light shadow, and calls onClick on tap.
 */
@Composable
fun BotonPerfil(onClick: () -> Unit) {
    // Avatar siempre blanco (un círculo con glifo de persona), independiente del tema.
    Box(
        modifier = Modifier
            .size(38.dp)
            .shadow(elevation = 1.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is as large as the circle, so it fills it edge to edge.
        Icon(Icons.Filled.AccountCircle, null, Modifier.size(38.dp), tint = Color(0xFFBFBFBF))
        // Drawn after the icon, this 2 dp white ring sits on top and covers the glyph's outer
        // edge.
        Box(Modifier.size(38.dp).border(2.dp, Color.White, CircleShape))
    }
}

/**
 * Draws a full-width header row with the logo, any caller content, then the coach, notices and
 * settings buttons, each opening a fixed route through nav.abrir.
 */
@Composable
fun CabeceraPestana(nav: Navegador, content: @Composable RowScope.() -> Unit = {}) {
    // El logo y los botones con tamaño fijo.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogoFitXO(34)
        // The weighted spacer takes the free width and pushes the caller content and the fixed
        // buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        // Caller content runs in RowScope, between the spacer and the fixed buttons, so it can use
        // row modifiers such as weight.
        content()
        CirculoCristal(Icons.Filled.AutoAwesome, Color(0xFF6B33E6)) { nav.abrir("/coach") }   // ✨ coach (sparkles, lila)
        Spacer(Modifier.width(8.dp))
        // The same colour at 55% alpha gives this button a lighter ring than its icon.
        CirculoCristal(Icons.Outlined.Feedback, Color(0xFF118F83), Color(0xFF118F83).copy(alpha = 0.55f)) { nav.abrir("/avisos") }
        Spacer(Modifier.width(8.dp))
        BotonPerfil { nav.abrir("/ajustes") }
    }
}

// --- Mapa SF Symbol (nombre en el modelo iOS) → icono Material equivalente. ---
fun iconoSF(sf: String?): ImageVector {
    // Null gets the same Circle fallback as an unknown name.
    if (sf == null) return Icons.Filled.Circle
    // Primero la tabla exacta de iconoSFMas.
    iconoSFMas(sf)?.let { return it }
    // Branches are tested top to bottom and the first match wins, so specific prefixes must stay
    // above broader ones. For example, "person.badge.plus" gives PersonAdd and "person.2.fill"
    // gives Group, both before the plain "person" branch.
    return when {
        sf.startsWith("heart") -> Icons.Filled.Favorite
        sf.startsWith("waveform") -> Icons.Filled.MonitorHeart
        sf.startsWith("figure.run") || sf == "figure.run" -> Icons.AutoMirrored.Filled.DirectionsRun
        sf.startsWith("figure.walk") || sf.startsWith("figure.hiking") -> Icons.AutoMirrored.Filled.DirectionsWalk
        // contains("cycle") matches the text anywhere in the name, so names that only hold "cycle"
        // in the middle also map to the bike icon.
        sf.startsWith("figure.outdoor.cycle") || sf.startsWith("bicycle") || sf.contains("cycle") -> Icons.Filled.DirectionsBike
        // contains("ski") also matches any name with those letters inside a longer word.
        sf.startsWith("figure.skiing") || sf.contains("ski") -> Icons.Filled.DownhillSkiing
        sf.startsWith("figure.yoga") || sf.startsWith("figure.mind") || sf.contains("pilates") -> Icons.Filled.SelfImprovement
        sf.startsWith("dumbbell") || sf.startsWith("figure.strengthtraining") || sf.contains("strength") -> Icons.Filled.FitnessCenter
        sf.startsWith("trophy") -> Icons.Filled.EmojiEvents
        sf.startsWith("flame") -> Icons.Filled.LocalFireDepartment
        sf.startsWith("bed") || sf.startsWith("moon") -> Icons.Filled.Bedtime
        sf.startsWith("drop") || sf.startsWith("cup") -> Icons.Filled.LocalDrink
        sf.startsWith("fork.knife") || sf.startsWith("carrot") -> Icons.Filled.Restaurant
        sf.startsWith("scalemass") || sf.startsWith("figure.stand") -> Icons.Filled.MonitorWeight
        sf.startsWith("chart") || sf.contains("chart") -> Icons.AutoMirrored.Filled.ShowChart
        sf.startsWith("person.2") || sf.startsWith("person.3") -> Icons.Filled.Group
        sf.startsWith("person.badge.plus") -> Icons.Filled.PersonAdd
        sf.startsWith("person") -> Icons.Filled.Person
        sf.startsWith("star") -> Icons.Filled.Star
        sf.startsWith("timer") || sf.startsWith("stopwatch") || sf.startsWith("clock") -> Icons.Filled.Timer
        sf.startsWith("calendar") -> Icons.Filled.CalendarMonth
        sf.startsWith("map") -> Icons.Filled.Map
        sf.startsWith("mappin") || sf.startsWith("location") -> Icons.Filled.Place
        sf.startsWith("magnifyingglass") -> Icons.Filled.Search
        sf.startsWith("gearshape") || sf.startsWith("gear") -> Icons.Filled.Settings
        sf.startsWith("square.and.arrow.up") -> Icons.Filled.Share
        sf.startsWith("checkmark") -> Icons.Filled.Check
        sf.startsWith("flag") -> Icons.Filled.Flag
        sf.startsWith("chevron.right") -> Icons.Filled.ChevronRight
        sf.startsWith("info") -> Icons.Filled.Info
        // Any name reaching else, including one the exact table did not cover, falls back to
        // Circle.
        sf.startsWith("sparkles") || sf == "intelligence" -> Icons.Filled.AutoAwesome
        else -> Icons.Filled.Circle
    }
}

/**
 * Parses an RGB hex string into an opaque Color, or returns porDefecto for null or unparsable
 * input.
 */
fun colorHex(h: String?, porDefecto: Color = Tinta.Turquesa): Color {
    if (h == null) return porDefecto
    return runCatching {
        // Surrounding whitespace and one leading '#' are removed first, so " #1A2B3C " and
        // "1A2B3C" parse the same.
        val limpio = h.trim().removePrefix("#")
        // Only the last six characters are kept and "FF" is put in front, so the colour is forced
        // opaque. "#1A2B3C" becomes 0xFF1A2B3C, and with eight digits such as "801A2B3C" the first
        // two are dropped, giving the same colour. Characters that are not hex make toLong throw,
        // and runCatching turns that into porDefecto.
        Color(("FF" + limpio.takeLast(6)).toLong(16))
    }.getOrDefault(porDefecto)
}

/**
 * Same clash as cristalDe: the String? extension would compile to the same JVM signature as the
 * top-level colorHex, so it gets its own name and only forwards.
 */
@JvmName("colorHexDe") fun String?.colorHex(porDefecto: Color = Tinta.Turquesa): Color = colorHex(this, porDefecto)
