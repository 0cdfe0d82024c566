package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SportsGymnastics
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
private fun TarjetaFotoFE(datos: FichaEjercicioDatos, navegador: Navegador) {
    val ctx = LocalContext.current
    // The card is skipped entirely when all six fields are null. An insignia alone, or enlaceTexto
    // without enlaceRuta, draws nothing.
    if (datos.principal == null && datos.secundarios == null && datos.material == null &&
        datos.foto == null && datos.video == null && datos.enlaceRuta == null) return
    Column(
        modifier = Modifier.tarjetaFE(relleno = 14),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // El vídeo tiene prioridad sobre la foto.
        if (datos.foto != null || datos.video != null) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // This box wraps the 300 dp media, and the outer box centres it. TopStart pins the
                // insignia to the media's top-left corner rather than the card's.
                Box(contentAlignment = Alignment.TopStart) {
                    if (datos.video != null) {
                        // When both are set, the video is shown and the photo is still passed to
                        // it as a second argument.
                        VideoEjercicio(datos.video, datos.foto, tamano = 300.dp, esquinas = 18.dp)
                    } else {
                        // La foto se pide con la clave de sesión como token Bearer.
                        val clave = Sesion.clave(ctx)
                        AsyncImage(
                            model = ImageRequest.Builder(ctx)
                                .data(absoluta(datos.foto))
                                .addHeader("Authorization", "Bearer ${clave ?: ""}")
                                .build(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(300.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color.White),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // The insignia is drawn after the media in the same box, so it sits on top. It
                    // only shows when a photo or video exists. The first 10 dp padding comes
                    // before the clip, which keeps the pill off the rounded corner.
                    datos.insignia?.let { ins ->
                        Text(
                            text = ins.uppercase(),
                            modifier = Modifier
                                .padding(10.dp)
                                .clip(RoundedCornerShape(50))
                                .background(ComidaTinta.Claro)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = ComidaTinta.Hondo,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.6.sp
                        )
                    }
                }
            }
        }

        // This column is only added when at least one row has data, so the card's 14 dp spacing
        // never surrounds an empty block.
        if (datos.principal != null || datos.secundarios != null || datos.material != null) {
            Column(modifier = Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                datos.principal?.let { FilaDatoFE(Icons.Filled.AccessibilityNew, tFE("Principal"), it, true) }
                datos.secundarios?.let { FilaDatoFE(Icons.Filled.SportsGymnastics, tFE("Secundarios"), it, false) }
                datos.material?.let { FilaDatoFE(Icons.Filled.FitnessCenter, tFE("Material"), it, true) }
            }
        }

        // Fila de enlace: al pulsarla, el navegador abre la ruta.
        datos.enlaceRuta?.let { ruta ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0xFFD9D9D9), RoundedCornerShape(16.dp))
                    .clickable { navegador.abrir(ruta) }
                    .padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the text beside it carries the
                // label.
                Icon(Icons.Filled.PlayCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = Cristal2027.TurquesaHondo)
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = tFE(datos.enlaceTexto ?: ""),
                    color = Cristal2027.TurquesaHondo,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
