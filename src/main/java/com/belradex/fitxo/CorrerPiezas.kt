package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Color de un deporte GPS: naranja (correr), verde (andar) y azul (bici). */
fun colorDeporteGps(t: String): Color = when (t) {
    "bici" -> Color(0xFF007AFF)
    "andar" -> Color(0xFF33B359)
    else -> Color(0xFFFC4D03)
}

/** Icono SF Symbol de un deporte GPS: la figura que corre, camina o va en bici. */
fun iconoDeporteGps(t: String): String = when (t) {
    "bici" -> "figure.outdoor.cycle"
    "andar" -> "figure.walk"
    else -> "figure.run"
}

/** Nombre del deporte en el idioma indicado ("Correr"/"Running", "Andar"/"Walking", "Bici"/"Cycling"). */
fun nombreDeporteGps(t: String, en: Boolean): String = when (t) {
    "bici" -> if (en) "Cycling" else "Bici"
    "andar" -> if (en) "Walking" else "Andar"
    else -> if (en) "Running" else "Correr"
}

// =============================================================================
// Cifra, Pastilla, Boton, Circulo, Senal, Fallo
// =============================================================================


// Cifras con ancho fijo (tabular-nums).
private val numerosTabulares = TextStyle(fontFeatureSettings = "tnum")

/** Cifra con unidad al lado (alineada abajo) y un rótulo debajo.
 *  `grande` = tamaño mayor para la cifra y la unidad. */
@Composable
fun RowScope.CifraGps(valor: String, unidad: String?, texto: String, grande: Boolean = false) {
    // The weight shares the row equally with sibling figures, which is why this needs RowScope.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        // El número y su unidad van en el mismo Row alineado abajo; la unidad,
        // más pequeña y gris, lleva un poco de margen inferior. Tabular-nums en el número.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(valor, color = Tinta.negro, fontSize = if (grande) 38.sp else 24.sp,
                fontWeight = FontWeight.Bold, style = numerosTabulares,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The leading space separates the unit from the number. The bottom padding lifts the
            // smaller unit off the row's bottom edge.
            if (unidad != null) Text(" $unidad", color = Tinta.grisTexto,
                fontSize = if (grande) 15.sp else 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = if (grande) 6.dp else 3.dp))
        }
        Text(texto.uppercase(), color = Tinta.grisTexto, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Pastilla en forma de cápsula: fondo blanco translúcido, o negro si está
 *  activa. Con icono opcional a la izquierda. */
@Composable
fun PastillaGps(texto: String, activo: Boolean, icono: androidx.compose.ui.graphics.vector.ImageVector? = null,
    reducida: Boolean = true, color: Color? = null, compacta: Boolean = false, onClick: () -> Unit) {
    // A 50% corner radius gives a capsule at any width or height.
    val forma = RoundedCornerShape(50)
    Row(
        Modifier
            .shadow(if (activo) 0.dp else 3.dp, forma, ambientColor = Color(0x22000000), spotColor = Color(0x22000000))
            .clip(forma)
            .background(if (activo) Tinta.negro else Color.White.copy(0.82f))
            .border(0.8.dp, if (activo) Color.Transparent else Color.White.copy(0.9f), forma)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compacta) 10.dp else if (reducida) 13.dp else 18.dp, vertical = if (compacta) 8.dp else if (reducida) 9.dp else 11.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // `color` only tints the icon while inactive; an active pill forces white.
        if (icono != null) Icon(icono, null, Modifier.size(16.dp), tint = if (activo) Color.White else (color ?: Tinta.negro))
        Text(texto, color = if (activo) Color.White else Tinta.negro, fontSize = if (compacta) 14.sp else if (reducida) 15.sp else 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Botón de fila: cápsula de color + icono + texto; a media opacidad si está
 *  desactivado. */
@Composable
fun RowScope.BotonGps(
    texto: String, icono: androidx.compose.ui.graphics.vector.ImageVector,
    fondo: Color, contenido: Color, enabled: Boolean = true, onClick: () -> Unit
) {
    Row(
        Modifier
            .weight(1f)
            .height(54.dp)
            .clip(RoundedCornerShape(50))
            .background(if (enabled) fondo else fondo.copy(0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icono, null, Modifier.size(20.dp), tint = contenido)
        // The two leading spaces are the only gap between icon and text.
        Text("  ${texto}", color = contenido, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/** Botón circular blanco translúcido con un icono. */
@Composable
fun CirculoGps(icono: androidx.compose.ui.graphics.vector.ImageVector, tamano: Dp = 44.dp, color: Color = Tinta.negro, onClick: () -> Unit) {
    Box(
        Modifier
            .size(tamano)
            .shadow(3.dp, CircleShape, ambientColor = Color(0x22000000), spotColor = Color(0x22000000))
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.85f))
            .border(0.8.dp, Color.White, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icono, null, Modifier.size(22.dp), tint = color) }
}

/** Indicador de señal GPS por barras (según la precisión en metros). */
@Composable
fun SenalGps(precision: Double?) {
    // Accuracy in metres maps to bars: up to 10 gives 3, up to 25 gives 2, anything larger gives
    // 1, and null gives 0 (all grey). For example, 12 m shows 2 bars.
    val nivel = when {
        precision == null -> 0
        precision <= 10 -> 3
        precision <= 25 -> 2
        else -> 1
    }
    val color = when (nivel) {
        3 -> Tinta.bien; 2 -> Tinta.aviso; 1 -> Tinta.mal; else -> Tinta.gris
    }
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("GPS ", color = Tinta.grisTexto, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Bar heights are 8, 12 and 16 dp. Bars above `nivel` stay a faint grey, so the full
        // three-bar outline always shows.
        for (i in 1..3) Box(
            Modifier
                .width(4.dp)
                .height((4 + i * 4).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (i <= nivel) color else Color(0x22000000))
        )
    }
}

/**
 * Error message centred above a retry button that calls `reintentar`.
 */
@Composable
fun FalloGps(texto: String, reintentar: () -> Unit) {
    Column(
        Modifier
            .padding(top = 60.dp)
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(texto, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
        BotonCristal(trE("Reintentar", "Try again"), onClick = reintentar)
    }
}

// =============================================================================
// Números
// =============================================================================


/** Número con Locale.US quitando ceros sobrantes ("5" y no "5.00", "5.5" y no
 *  "5.50", "5.25" se mantiene). En español, coma como separador decimal. */
fun numeroGps(valor: Double, decimales: Int, en: Boolean): String {
    // Locale.US makes the separator always '.' and adds no grouping, so the trimming and the later
    // swap to ',' see one known format.
    var s = String.format(Locale.US, "%.${decimales}f", valor)
    // The dot check matters when `decimales` is 0: "%.0f" gives "100" with no dot, and trimming
    // zeros there would turn it into "1". With decimals, rounding happens first, so 2.999 with 2
    // decimals becomes "3.00" and then "3".
    if (s.contains('.')) s = s.trimEnd('0').trimEnd('.')
    return if (en) s else s.replace('.', ',')
}
