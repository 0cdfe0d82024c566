/*
 * Draws a full-screen snow background behind any content, and supplies a modifier for the cards
 * placed on it. FondoNieve stacks three layers in one Box: the paper colour, the snow image, then
 * the caller's content, which starts at the top-left corner. sobreTarjetaNieve clips before
 * painting, so the card fill takes the 24 dp rounded shape, and the padding sits inside it.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Fondo de nieve (imagen drawable/fondo_nieve) sobre color papel, con el contenido encima. */
@Composable
fun FondoNieve(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The paper colour is painted under the image, so it shows wherever the drawable is
    // transparent.
    Box(modifier.fillMaxSize().background(Tinta.papel), contentAlignment = Alignment.TopStart) {
        // Crop fills the screen while keeping the aspect ratio; with TopCenter alignment the top
        // of the image stays visible and the sides or bottom are cut.
        Image(
            painter = painterResource(R.drawable.fondo_nieve),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )
        // Called after the image, so the content is drawn above it.
        content()
    }
}

/** Tarjeta sobre el fondo de nieve: clip a 24 dp, fondo tinta, padding. */
fun Modifier.sobreTarjetaNieve(): Modifier =
    this.clip(RoundedCornerShape(24.dp)).background(Tinta.tarjeta).padding(16.dp)
