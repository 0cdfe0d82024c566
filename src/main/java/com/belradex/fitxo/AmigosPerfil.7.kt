package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Estado vacío: un texto centrado en gris. */
@Composable
fun VacioPA(t: String) {
    Text(
        text = t,
        color = Tinta.grisTexto,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
    )
}

// ---------------------------------------------------------------------------------------------------------
// Cuadrícula del muro
// ---------------------------------------------------------------------------------------------------------

/**
 * Miniatura cuadrada de una entrada del muro, con esquinas redondeadas y portada
 * centrada, más la primera cifra del entreno abajo a la izquierda si la hay. Toda la
 * celda es tocable.
 */
@Composable
fun MiniaturaEntrenoPA(muro: EntradaMuro, modifier: Modifier, onClick: () -> Unit) {
    val entreno = muro.entreno
    // The clip comes before clickable so the touch ripple follows the rounded corners.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(Tinta.tarjeta)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Portada: la primera pieza resuelve la imagen; si no hay pieza, el icono de la
        // entrada.
        when (val portada = entreno?.piezas?.firstOrNull()) {
            is EntrenoTarjeta.Pieza.Foto ->
                FotoRedPA(
                    portada.url, Modifier.fillMaxSize(),
                )
            is EntrenoTarjeta.Pieza.Muneco ->
                FotoRedPA(
                    portada.url, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit,
                )
            // Mapa: la imagen adjunta si la hay; si no, el trazado de los puntos.
            EntrenoTarjeta.Pieza.Mapa ->
                entreno.mapaImagen?.let {
                    // An attached map image takes precedence over drawing the route. The map
                    // branch can read entreno without a null check because a non-null first piece
                    // implies entreno is non-null.
                    FotoRedPA(it, Modifier.fillMaxSize())
                } ?: MapaRutaPA(
                    entreno.puntos, Modifier.fillMaxSize(), entreno.colorRuta,
                )
            // This is reached when there is no entreno or its piece list is null or empty, so the
            // entry's own icon fills the cell.
            null ->
                Icon(
                    iconoSF(muro.icono), contentDescription = null,
                    tint = Tinta.turquesaClaro, modifier = Modifier.size(40.dp),
                )
        }

        // An empty string is skipped here because splitting it would yield one empty piece and
        // draw an empty dark badge. Otherwise only the text before the first " · " is shown, so "5
        // km · 30 min" shows "5 km", and a string without that separator shows whole.
        entreno?.cifras?.takeIf { it.isNotEmpty() }?.let { cifras ->
            // Solo la primera cifra, encajada abajo a la izquierda.
            val dato = cifras.split(" \u00b7 ").first()
            Text(
                text = dato,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}
