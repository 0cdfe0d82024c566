/*
 * Builds a bottom sheet that lets the user pick a square or vertical format, preview the image
 * fetched for that format, and pass its PNG bytes to a share action or a gallery save. The chosen
 * format is kept in shared preferences and is a key of a LaunchedEffect. That effect fetches the
 * bytes, decodes them on Dispatchers.Default and caches both the bytes and the bitmap per format
 * in state maps. The preview and the action row read those maps on each recomposition, so they
 * switch from spinner to image, or to a retry button, once the effect finishes. Saving runs in a
 * scope tied to the sheet and writes its message into the aviso state shown below the buttons.
 */
package com.belradex.fitxo

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Botón de cristal a lo ancho: icono en círculo a la izquierda y texto al lado. */
@Composable
fun BotonCristalFila(
    texto: String,
    icono: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same shape goes to the glass background and the border so their corners match.
    val forma = RoundedCornerShape(20.dp)
    // The caller's modifier comes first. clickable is applied before padding, so the 12dp side
    // padding is part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 66.dp)
            .cristal(forma)
            .border(0.8.dp, Color(0x14000000), forma)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.11f)),
            contentAlignment = Alignment.Center
        ) {
            // Null description because the text next to the icon already labels the button.
            Icon(icono, null, Modifier.size(21.dp), tint = color)
        }
        Text(
            texto,
            color = Tinta.negro,
            fontSize = 17.sp,
            maxLines = 2
        )
    }
}

/**
 * "Compartir datos". Dos formatos (cuadrado / vertical), vista previa en vivo, y dos acciones
 * (hoja para elegir destino / guardar en la galería). Al guardar en la galería muestra un
 * aviso en el pie.
 */
@Composable
fun HojaCompartirCuerpo(cerrar: () -> Unit) {
    val context = LocalContext.current
    val ingles = Idioma.en(context)
    // Local helper that picks the Spanish or English string. Its parameter shadows the outer
    // ingles, and every call passes that outer value.
    fun t(ingles: Boolean, es: String, en: String) = if (ingles) en else es
    // Remembered so the preferences are not looked up again on every recomposition. The selector
    // writes to the same file when the format changes.
    val prefs = remember { context.getSharedPreferences("fitxo", Context.MODE_PRIVATE) }

    // Formato persistido: es el que se comparte "a la primera"
    var formato by remember {
        // Falls back to "cuadrado" when the key is missing. The selector and the preview treat any
        // value other than "vertical" as square.
        mutableStateOf(prefs.getString("compartir.cuerpo.formato", "cuadrado") ?: "cuadrado")
    }
    // Both maps are keyed by format and are filled together only on success, so a format present
    // in pngs also has a bitmap. pngs holds the bytes used for sharing and saving, and bitmaps
    // feeds the preview.
    val pngs = remember { mutableStateMapOf<String, ByteArray>() }
    val bitmaps = remember { mutableStateMapOf<String, ImageBitmap>() }
    // One flag shared by both formats. It is cleared only when a fetch actually starts.
    var error by remember { mutableStateOf(false) }
    // Serves only as an effect key: bumping it restarts the effect for the current format.
    var reintento by remember { mutableIntStateOf(0) }
    // Message from the last gallery save. The effect clears it on every format change or retry.
    var aviso by remember { mutableStateOf<String?>(null) }
    val ambito = rememberCoroutineScope()

    // Carga la imagen del formato (si no está ya) y la decodifica fuera del hilo principal;
    // se relanza al cambiar de formato o al pulsar reintentar
    LaunchedEffect(formato, reintento) {
        // Clearing this before the cache check means that switching to an already loaded format
        // still hides the old notice.
        aviso = null
        // Cache hit, so nothing is fetched and error keeps its value. The preview checks the
        // bitmap first, so a cached format still shows its image.
        if (pngs[formato] != null) return@LaunchedEffect
        error = false
        // The requested format is captured so the results are stored under the key that was asked
        // for, even across the suspending calls below.
        val v = formato
        val png = CompartirRed.imagen(context, CompartirCuerpoLogica.ruta(v))
        val bmp = png?.let {
            // decodeByteArray returns null for bytes it cannot decode, and that case falls into
            // the error branch below.
            withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
        // Fetched bytes that fail to decode also count as a failure. Nothing is cached in that
        // case, so a retry fetches again.
        if (png != null && bmp != null) {
            pngs[v] = png
            bitmaps[v] = bmp
        } else {
            error = true
        }
    }

    // skipPartiallyExpanded opens the sheet at full height. Dismissing it calls cerrar, the same
    // as the close button.
    ModalBottomSheet(
        onDismissRequest = cerrar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tinta.papel
    ) {
        // verticalScroll comes before padding so the padding scrolls with the content.
        // navigationBarsPadding keeps the last text clear of the system bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 30.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t(ingles, es = "Compartir datos", en = "Share data"),
                    modifier = Modifier.weight(1f),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0x22808080))
                        .clickable(onClick = cerrar),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = t(ingles, es = "Cerrar", en = "Close"),
                        modifier = Modifier.size(18.dp),
                        tint = Tinta.negro
                    )
                }
            }

            // Index 1 means vertical and anything else means square. The choice is saved at once,
            // and assigning formato restarts the effect with the new key.
            BarraSeleccion(
                listOf(
                    t(ingles, es = "Cuadrado", en = "Square"),
                    t(ingles, es = "Vertical", en = "Vertical")
                ),
                if (formato == "vertical") 1 else 0
            ) { i ->
                formato = if (i == 1) "vertical" else "cuadrado"
                // apply writes asynchronously, so the tap is not blocked by disk I/O.
                prefs.edit().putString("compartir.cuerpo.formato", formato).apply()
            }

            val vertical = formato == "vertical"
            val marco = RoundedCornerShape(18.dp)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // heightIn caps the height and aspectRatio derives the width from it. A vertical
                // preview capped at 460dp tall is at most 460 × 9/16 = 258.75dp wide, and a square
                // one is at most 360 × 360dp.
                Box(
                    Modifier
                        .heightIn(max = if (vertical) 460.dp else 360.dp)
                        .aspectRatio(if (vertical) 9f / 16f else 1f)
                        .shadow(10.dp, marco)
                        .clip(marco)
                        .background(Color(0xFFEAEAEA)),
                    contentAlignment = Alignment.Center
                ) {
                    // Display priority is image first, then the error message, then the spinner
                    // while loading.
                    val bmp = bitmaps[formato]
                    if (bmp != null) {
                        Image(
                            bmp,
                            contentDescription = t(ingles, es = "Vista previa", en = "Preview"),
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Fit
                        )
                    } else if (error) {
                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                t(ingles, es = "No he podido preparar la imagen.", en = "Couldn't prepare the image."),
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                            // Changing this key reruns the effect. The format has no cached bytes,
                            // so it fetches again.
                            TextButton(onClick = { reintento += 1 }) {
                                Text(
                                    t(ingles, es = "Reintentar", en = "Try again"),
                                    color = Tinta.turquesa
                                )
                            }
                        }
                    } else {
                        CircularProgressIndicator(color = Tinta.turquesa)
                    }
                }
            }

            // While this is null the buttons are drawn at half opacity. They stay clickable, but
            // their handlers return early.
            val png = pngs[formato]
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.alpha(if (png == null) 0.5f else 1f)
            ) {
                BotonCristalColumnaCC(
                    texto = t(ingles, es = "Compartir…", en = "Share…"),
                    icono = Icons.Filled.Share,
                    color = Tinta.turquesa,
                    modifier = Modifier.weight(1f)
                ) {
                    // Does nothing until the bytes for the current format have loaded.
                    val bytes = png ?: return@BotonCristalColumnaCC
                    CompartidoA.apuntar("hoja", "cuerpo")
                    // The name carries the format, for example "cuerpo-vertical".
                    CompartirRed.compartir(context, bytes, "cuerpo-$formato")
                }
                BotonCristalColumnaCC(
                    texto = t(ingles, es = "Guardar en la galería", en = "Save to gallery"),
                    icono = Icons.Filled.PhotoLibrary,
                    color = Color(0xFF7B5CF0),
                    modifier = Modifier.weight(1f)
                ) {
                    val bytes = png ?: return@BotonCristalColumnaCC
                    CompartidoA.apuntar("guardar", "cuerpo")
                    // The format is captured at tap time, so switching formats during the save
                    // does not change what gets saved.
                    val v = formato
                    // A rememberCoroutineScope is cancelled when the sheet leaves composition,
                    // which stops an unfinished save.
                    ambito.launch {
                        guardarEnGaleria(context, bytes, v, ingles) { aviso = it }
                    }
                }
            }

            // Shown only while a notice is set. A null value hides it.
            aviso?.let {
                Text(it, color = Tinta.turquesa, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                t(
                    ingles,
                    es = "Para WhatsApp, Instagram o guardarla: tu peso, tu grasa, tu músculo y tu IMC, con el logo de FitXO.",
                    en = "For WhatsApp, Instagram or to keep: your weight, body fat, muscle and BMI, with the FitXO logo."
                ),
                color = Tinta.grisTexto,
                fontSize = 12.sp
            )
        }
    }

}

/** Guarda la imagen en la galería y pasa a [nota] el aviso que deja. */
private suspend fun guardarEnGaleria(c: Context, png: ByteArray, formato: String, en: Boolean, nota: (String?) -> Unit) {
    // A fresh state holder acts as an out-parameter. GuardarCuerpoEnGaleria may set it, and its
    // value is read only after ejecutar returns.
    val estado = mutableStateOf<String?>(null)
    GuardarCuerpoEnGaleria(c, png, formato, en, estado).ejecutar()
    // If nothing was written, null is passed, which clears the notice shown in the sheet.
    nota(estado.value)
}

/** Cristal pequeño para las dos acciones de compartir. */
@Composable
private fun BotonCristalColumnaCC(
    texto: String,
    icono: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same shape is used for the glass background and the border.
    val forma = RoundedCornerShape(20.dp)
    // clickable sits before padding, so the whole tile is the touch target. The spacedBy with
    // CenterVertically keeps the icon and label centered as a group inside the 104dp minimum
    // height.
    Column(
        modifier = modifier
            .heightIn(min = 104.dp)
            .cristal(forma)
            .border(0.8.dp, Color(0x14000000), forma)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.11f)),
            contentAlignment = Alignment.Center
        ) {
            // Decorative icon; the label below carries the meaning.
            Icon(icono, null, Modifier.size(21.dp), tint = color)
        }
        // Labels wrap to at most two lines, and the tile grows past its minimum height if they
        // need more room.
        Text(
            texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
