/*
 * Reusable Jetpack Compose pieces for an Instagram share panel: a dashed tile for picking media, a
 * gradient share button, pill-shaped share chips and a card with two hide toggles. None of them
 * holds state. The caller passes flags, an `english` switch that picks the Spanish or English
 * text, and callbacks. It must recompose with new flags after each tap. Upload or loading flags
 * swap the leading icon for a spinner, and in the tile and the gradient button they also block
 * taps. Colours come from Tinta plus three private constants.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Componentes de la botonera de compartir en Instagram.
private val VERDE_CHECK = Color(0xFF34C759)
/**
 * Gradient stops, painted left to right in this order across BotonInstagramA.
 */
private val COLORES_INSTAGRAM = listOf(
    Color(0xFFFCAF45), Color(0xFFF77737), Color(0xFFE1306C), Color(0xFFC13584), Color(0xFF833AB4),
)
/**
 * Pale tint used only at 60% alpha as the capsule background.
 */
private val CRISTAL = Color(0xFFE9E6F7)

// MARK: - Recuadro mediano: "Añadir foto o vídeo"

/**
 * Recuadro de borde discontinuo turquesa para añadir o cambiar la foto o el vídeo;
 * mientras se sube muestra un indicador de progreso y no admite toques.
 */
@Composable
fun RecuadroMedioA(
    tieneFoto: Boolean,
    enReel: Boolean,
    subiendo: Boolean,
    alto: Dp,
    english: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val forma = RoundedCornerShape(16.dp)
    // Upload state wins over the photo state: with subiendo=true and tieneFoto=true the title is
    // "Uploading…"/"Subiendo…", not the change text.
    val titulo = when {
        subiendo -> if (english) "Uploading…" else "Subiendo…"
        tieneFoto -> if (english) "Change photo or video" else "Cambiar foto o vídeo"
        else -> if (english) "Add photo or video" else "Añadir foto o vídeo"
    }
    // Empty while uploading, so the check at the bottom drops the second line and its spacer.
    // enReel is only read when a photo or video exists, because the !tieneFoto branch is tested
    // first.
    val detalle = when {
        subiendo -> ""
        !tieneFoto -> if (english) "Photo, video up to 30 s or from your gallery"
            else "Foto, vídeo de hasta 30 s o de la galería"
        enReel -> if (english) "Your video goes in the reel. Tap to change or remove it."
            else "Tu vídeo sale en el reel. Toca para cambiarlo o quitarlo."
        else -> if (english) "Tap to change or remove it." else "Toca para cambiarla o quitarla."
    }
    // The clip comes before the background and the border drawing, so both stay inside the rounded
    // shape. clickable sits before padding, so the whole tile, padding included, takes taps, but
    // only while no upload is running.
    Column(
        modifier = modifier
            .height(alto)
            .clip(forma)
            .background(Tinta.turquesa.copy(alpha = 0.07f))
            .drawBehind {
                // Same 16 dp radius as forma, so the dashes follow the clipped outline. The
                // pattern is 5 dp drawn and 4 dp gap, scaled to pixels for the current density.
                val radio = 16.dp.toPx()
                drawRoundRect(
                    color = Tinta.turquesa.copy(alpha = 0.45f),
                    cornerRadius = CornerRadius(radio, radio),
                    style = Stroke(
                        width = 1.2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    ),
                )
            }
            .clickable(enabled = !subiendo, onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Spinner (28 dp) and icon (32 dp) share this slot, so the title moves slightly when the
        // upload state flips.
        if (subiendo) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Tinta.turquesa,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                if (tieneFoto) Icons.Outlined.Cameraswitch else Icons.Outlined.AddPhotoAlternate,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Tinta.turquesa,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            titulo,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Skips the spacer too, so the title stays centred on its own during an upload.
        if (detalle.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                detalle,
                color = Tinta.grisTexto,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
        }
    }
}

// MARK: - Botón del gradiente de Instagram

@Composable
fun BotonInstagramA(
    destino: DestinoInstagramA,
    listo: Boolean,
    cargando: Boolean,
    english: Boolean,
    onClick: () -> Unit,
) {
    // Reused as the corner radius and as the camera icon size, so changing it affects both.
    val radio = 18.dp
    val forma = RoundedCornerShape(radio)
    // A loading button stays fully opaque even though it can't be tapped. With listo=false and
    // cargando=false it is dimmed to 50% and disabled. With listo=false and cargando=true it is
    // opaque and still disabled. Taps work only when listo=true and cargando=false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (listo || cargando) 1f else 0.5f)
            .shadow(elevation = 8.dp, shape = forma, ambientColor = Color(0x40E1306C), spotColor = Color(0x40E1306C))
            .clip(forma)
            .background(Brush.horizontalGradient(colors = COLORES_INSTAGRAM))
            .clickable(enabled = listo && !cargando, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White-outlined rounded square that frames the camera glyph.
        Box(
            modifier = Modifier
                .size(34.dp)
                .border(2.dp, Color.White, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.CameraAlt, contentDescription = null, modifier = Modifier.size(radio), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // Takes all leftover width, pushing the spinner or arrow to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (english) "Share on Instagram" else "Compartir en Instagram",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Second line, whose text comes from the chosen destination in the current language.
            Text(
                destino.subtitulo(english),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Same-side swap: spinner while loading, chevron otherwise.
        if (cargando) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
        }
    }
}

// MARK: - Cápsula de compartir

@Composable
fun CapsulaCompartirA(
    icono: ImageVector,
    texto: String,
    modifier: Modifier = Modifier,
    marcado: Boolean = false,
    habilitado: Boolean = true,
    atenuado: Boolean = false,
    cargando: Boolean = false,
    onClick: () -> Unit,
) {
    // The 50 is a percentage of the shorter side, giving fully round capsule ends at any height.
    val forma = RoundedCornerShape(50)
    // Disabled (0.5) takes precedence over atenuado (0.6). atenuado only dims, so the capsule
    // stays tappable. cargando swaps the icon but does not block taps here.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .alpha(if (!habilitado) 0.5f else if (atenuado) 0.6f else 1f)
            .clip(forma)
            .background(CRISTAL.copy(alpha = 0.6f))
            .border(1.dp, Color.White.copy(alpha = 0.8f), forma)
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (cargando) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Tinta.turquesa,
                strokeWidth = 2.dp,
            )
        } else {
            // marcado only recolours the icon green. The text colour is unchanged.
            Icon(
                icono,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (marcado) VERDE_CHECK else Tinta.negro,
            )
        }
        Spacer(Modifier.width(7.dp))
        // Kept to one line with an ellipsis, so long labels can't grow the 46 dp minimum height.
        Text(
            texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// MARK: - Filas "Ocultar salida / llegada"

@Composable
fun FilasOcultarA(
    salidaActiva: Boolean,
    llegadaActiva: Boolean,
    english: Boolean,
    iconoSalida: ImageVector,
    iconoLlegada: ImageVector,
    cambiarSalida: () -> Unit,
    cambiarLlegada: () -> Unit,
) {
    // Grey rounded card holding the two toggle rows, separated by a divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF4F4F6))
            .padding(horizontal = 12.dp),
    ) {
        FilaInterruptorA(
            icono = iconoSalida,
            texto = if (english) "Hide start" else "Ocultar salida",
            activo = salidaActiva,
            onCambiar = cambiarSalida,
        )
        HorizontalDivider(color = Color(0xFFE2E2E8))
        FilaInterruptorA(
            icono = iconoLlegada,
            texto = if (english) "Hide finish" else "Ocultar llegada",
            activo = llegadaActiva,
            onCambiar = cambiarLlegada,
        )
    }
}

/**
 * Tapping the row or the switch both call onCambiar. The switch ignores the new checked value, and
 * `activo` is only displayed, so the caller must flip its own state or the switch snaps back.
 */
@Composable
private fun FilaInterruptorA(
    icono: ImageVector,
    texto: String,
    activo: Boolean,
    onCambiar: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCambiar)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icono, contentDescription = null, modifier = Modifier.size(18.dp), tint = Tinta.grisTexto)
        Spacer(Modifier.width(10.dp))
        // Weighted to fill the middle, keeping the switch at the right end.
        Text(texto, color = Tinta.negro, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = activo,
            onCheckedChange = { onCambiar() },
            colors = SwitchDefaults.colors(checkedTrackColor = Tinta.turquesa),
        )
    }
}
