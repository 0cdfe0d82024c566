package com.belradex.fitxo

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tarjeta de descarga sin conexión de la estación: botón, progreso, estado descargado y sus diálogos. */
@Composable
fun EsquiSinConexionTarjeta(
    d: EsquiSinConexionEstacion,
    rutaFicha: String,
    rutaPlano: String?,
    hayWifi: Boolean = true
) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    var preguntandoDatos by remember { mutableStateOf(false) }
    var sinConexion by remember { mutableStateOf(false) }
    var confirmandoBorrado by remember { mutableStateOf(false) }
    // The three remembered states come before this return, so their slots stay in place and keep
    // their values if ofrecida toggles.
    if (!d.ofrecida) return

    val azul = colorHex("#1E7FD8")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (val f = d.fase) {
            // A failure shows the same button as Nada so the download can be retried, with the
            // error text underneath.
            EsquiSinConexionEstacion.Fase.Nada, is EsquiSinConexionEstacion.Fase.Fallo -> {
                BotonCristal(
                    translate(en, "Descargar para usar sin conexión"),
                    Icons.Filled.Download
                ) {
                    when (d.alPulsar(rutaFicha, rutaPlano)) {
                        // BAJAR needs no dialog here; only the other two outcomes open one.
                        EsquiSinConexionLogica.AlPulsar.BAJAR -> Unit
                        EsquiSinConexionLogica.AlPulsar.PREGUNTAR_DATOS -> preguntandoDatos = true
                        EsquiSinConexionLogica.AlPulsar.SIN_CONEXION -> sinConexion = true
                    }
                }
                Text(EsquiSinConexionLogica.textoAntes(d.estimado, hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
                if (f is EsquiSinConexionEstacion.Fase.Fallo) {
                    Text(f.texto, color = Tinta.mal, fontSize = 13.sp)
                }
            }
            EsquiSinConexionEstacion.Fase.Pendiente -> {
                // Aviso de pendiente y, a la derecha, Cancelar en azul.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tinta.tarjeta)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Filled.Wifi, null, Modifier.size(20.dp), tint = azul)
                    Text(translate(en, "Pendiente · se descargará con wifi"),
                        Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(translate(en, "Cancelar"), Modifier.clickable { d.cancelarPendiente() },
                        color = azul, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(EsquiSinConexionLogica.textoAntes(d.estimado, hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
            is EsquiSinConexionEstacion.Fase.Bajando -> {
                // Progreso y, a la DERECHA, Cancelar en azul para cancelar la descarga.
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    LinearProgressIndicator(
                        progress = { f.hechos.toFloat() / maxOf(1, f.total) },
                        modifier = Modifier.weight(1f),
                        color = azul
                    )
                    Text(translate(en, "Cancelar"), Modifier.clickable { d.cancelar() },
                        color = azul, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Rounded to the nearest whole percent, e.g. 1 of 3 is 33.3 → 33.
                val pct = Math.round(f.hechos.toDouble() / maxOf(1, f.total) * 100).toInt()
                // Without an estimate the suffix is empty and the line ends after the downloaded
                // size.
                val deTotal = d.estimado?.let {
                    String.format(Locale.ROOT, translate(en, " de %s"), EsquiSinConexionLogica.texto(it, en))
                } ?: ""
                // "%%" prints a literal percent sign; Locale.ROOT keeps the digits ASCII whatever
                // the device locale.
                Text(String.format(Locale.ROOT, translate(en, "Descargando… %d %% · %s%s"), pct, EsquiSinConexionLogica.texto(f.bytes, en), deTotal),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
            is EsquiSinConexionEstacion.Fase.Lista -> {
                // Marca verde, tamaño descargado y Borrar.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tinta.tarjeta)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = Tinta.bien)
                    Text(String.format(Locale.ROOT, translate(en, "Descargado · %s"), EsquiSinConexionLogica.texto(f.bytes, en)),
                        Modifier.weight(1f),
                        color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Only opens the confirmation; the deletion itself happens in the dialog.
                    Text(translate(en, "Borrar"), Modifier.clickable { confirmandoBorrado = true },
                        color = Tinta.mal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(EsquiSinConexionLogica.textoDescargado(hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
        }
    }

    if (preguntandoDatos) {
        AlertDialog(
            onDismissRequest = { preguntandoDatos = false },
            title = { Text(translate(en, "Descargar con datos móviles")) },
            text = { Text(EsquiSinConexionLogica.textoAvisoDatos(d.estimado, en)) },
            confirmButton = {
                TextButton(onClick = { preguntandoDatos = false; d.descargar(rutaFicha, rutaPlano) }) {
                    Text(translate(en, "Descargar ahora"))
                }
            },
            dismissButton = {
                TextButton(onClick = { preguntandoDatos = false; d.masTardeConWifi(rutaFicha, rutaPlano) }) { Text(translate(en, "Más tarde con wifi")) }
            }
        )
    }

    if (sinConexion) {
        AlertDialog(
            onDismissRequest = { sinConexion = false },
            title = { Text(translate(en, "Sin conexión")) },
            text = { Text(translate(en, "Conéctate a internet para descargar la estación.")) },
            confirmButton = {
                TextButton(onClick = { sinConexion = false }) { Text(translate(en, "Aceptar")) }
            }
        )
    }

    if (confirmandoBorrado) {
        AlertDialog(
            onDismissRequest = { confirmandoBorrado = false },
            title = { Text(translate(en, "¿Borrar la estación del móvil?")) },
            text = { Text(translate(en, "Sin cobertura, el plano no se verá hasta que la vuelvas a descargar.")) },
            confirmButton = {
                TextButton(onClick = { confirmandoBorrado = false; d.borrar() }) {
                    Text(translate(en, "Borrar"), color = Tinta.mal)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmandoBorrado = false }) { Text(translate(en, "Cancelar")) }
            }
        )
    }
}

private fun translate(en: Boolean, texto: String): String = EsquiPlano3DTextos.t(en, texto)

/** Visor del PDF descargado: páginas una debajo de otra, con zoom y desplazamiento por pellizco. */
@Composable
fun EsquiSinConexionVisorPdf(pdf: File, cerrar: () -> Unit) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    // Null means still rendering, an empty list means failure, and anything else is the pages;
    // rendering restarts when pdf changes.
    val paginas by produceState<List<Bitmap>?>(null, pdf) {
        // Renderiza las páginas del PDF a bitmaps fuera del hilo principal.
        value = withContext(Dispatchers.IO) {
            try {
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        val ancho = context.resources.displayMetrics.widthPixels
                        (0 until renderer.pageCount).map { n ->
                            renderer.openPage(n).use { pagina ->
                                val alto = ancho * pagina.height / pagina.width
                                // Every page is kept in memory as a full-width bitmap of 4 bytes
                                // per pixel, e.g. 1080×1397×4 ≈ 6 MB per page.
                                val bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
                                // A new ARGB_8888 bitmap starts fully transparent, so it is filled
                                // with white first; otherwise a page without its own background
                                // would show the snow backdrop through it.
                                bitmap.eraseColor(Color.WHITE)
                                pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                bitmap
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    var escala by remember { mutableFloatStateOf(1f) }
    var px by remember { mutableFloatStateOf(0f) }
    var py by remember { mutableFloatStateOf(0f) }
    val estadoGestos = rememberTransformableState { zoom, desplazamiento, _ ->
        escala = (escala * zoom).coerceIn(1f, 6f)
        // The pan offset accumulates only while zoomed; returning to 1× recentres the pages.
        if (escala == 1f) { px = 0f; py = 0f } else { px += desplazamiento.x; py += desplazamiento.y }
    }
    FondoNieve {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(EsquiPlano3DTextos.t(en, "Plano de pistas"), Modifier.weight(1f), color = Tinta.negro,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = cerrar) {
                    Text(EsquiPlano3DTextos.t(en, "Cerrar"), color = colorHex("#1E7FD8"),
                        fontWeight = FontWeight.SemiBold)
                }
            }
            when {
                paginas == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = colorHex("#1E7FD8"))
                }
                // The !! holds because the null case is handled above; a delegated property cannot
                // be smart-cast.
                paginas!!.isEmpty() -> Text(EsquiPlano3DTextos.t(en, "No he podido abrir el PDF."),
                    Modifier.padding(20.dp), color = Tinta.grisTexto)
                else -> LazyColumn(
                    Modifier.fillMaxSize()
                        .transformable(state = estadoGestos)
                        .graphicsLayer(
                            scaleX = escala, scaleY = escala,
                            translationX = px, translationY = py
                        ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(paginas!!) { pagina ->
                        Image(pagina.asImageBitmap(), null, Modifier.fillMaxWidth())
                    }
                    // Leaves space below the last page so it can scroll clear of the bottom edge.
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }
}
