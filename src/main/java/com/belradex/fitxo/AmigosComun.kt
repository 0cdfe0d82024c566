/*
 * Small building blocks shared by the friends screens. tPA picks the Spanish or English string
 * from the app language for the current context. The photo, dialogs, back header, dots menu and
 * spinners built here use the shared Tinta colours and verdeMedioPA. FotoRedPA loads server images
 * with the session key as a bearer header. The dialogs and the menu close themselves before
 * running the caller's action.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

// Piezas comunes de Amigos (sufijo PA).

@Composable
fun tPA(es: String, en: String): String = if (Idioma.en(LocalContext.current)) en else es

/** Verde de los botones y enlaces de Amigos. */
val verdeMedioPA = Color(0xFF118F83)

/** Foto del servidor con la clave de sesión; sin url no pinta nada. */
@Composable
fun FotoRedPA(url: String?, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val context = LocalContext.current
    // absoluta returning null ends the composable here, so no image slot is laid out.
    val u = absoluta(url) ?: return
    // If Sesion.clave throws, runCatching turns it into an empty string, and the request is still
    // sent with "Bearer " and no key.
    AsyncImage(
        model = ImageRequest.Builder(context).data(u)
            .addHeader("Authorization", "Bearer ${runCatching { Sesion.clave(context) }.getOrNull().orEmpty()}")
            .crossfade(true).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
    )
}

/**
 * AvatarPA only forwards to FotoSolicitudPA with false as the third argument.
 */
@Composable
fun AvatarPA(p: PersonaAmigo, tam: Dp) = FotoSolicitudPA(p, tam, false)

/** Confirmación: al confirmar se cierra y luego se hace lo pedido. */
@Composable
fun ConfirmarPA(titulo: String, texto: String?, boton: String, peligro: Boolean = true, alCerrar: () -> Unit, alConfirmar: () -> Unit) {
    // Tapping outside or pressing Cancel calls only alCerrar. Confirm calls alCerrar first and
    // then alConfirmar.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(onClick = { alCerrar(); alConfirmar() }) {
                // peligro defaults to true, so the confirm text is red unless the caller passes
                // false.
                Text(boton, color = if (peligro) Tinta.mal else verdeMedioPA, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text(tPA("Cancelar", "Cancel"), color = Tinta.negro) } },
        title = { Text(titulo, fontWeight = FontWeight.Bold) },
        text = texto?.let { { Text(it) } },
        containerColor = Tinta.tarjeta,
    )
}

@Composable
fun AvisoPA(titulo: String?, texto: String, cerrar: () -> Unit) {
    // Tapping outside and pressing OK both call cerrar. A null titulo leaves the dialog without a
    // title slot.
    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = { TextButton(onClick = cerrar) { Text(tPA("Vale", "OK"), color = verdeMedioPA) } },
        title = titulo?.let { { Text(it, fontWeight = FontWeight.Bold) } },
        text = { Text(texto) },
        containerColor = Tinta.tarjeta,
    )
}

/** Cabecera con la flecha de volver, el título y lo que se ponga a la derecha. */
@Composable
fun CabeceraAtrasPA(titulo: String?, nav: Navegador, contenido: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // nav.atras is passed as the click handler itself, with no wrapping.
        IconButton(onClick = nav.atras) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, tPA("Volver", "Back"), tint = Tinta.negro)
        }
        titulo?.let {
            Text(it, color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The spacer takes the remaining width, so contenido always sits at the right edge.
        Spacer(Modifier.weight(1f))
        contenido()
    }
}

/** Botón ⋯ con su menú de opciones. */
@Composable
fun MenuPuntosPA(opciones: List<OpcionPA>) {
    // An empty option list draws no button at all.
    if (opciones.isEmpty()) return
    // The open flag survives recomposition but starts closed each time the menu enters
    // composition.
    val abierto = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { abierto.value = true }) {
            Icon(Icons.Filled.MoreHoriz, tPA("Más opciones", "More options"), tint = Tinta.negro)
        }
        DropdownMenu(expanded = abierto.value, onDismissRequest = { abierto.value = false }, containerColor = Color.White) {
            for (o in opciones) {
                // A separator is drawn above the option that carries the flag.
                if (o.separador) HorizontalDivider()
                // The menu closes before the action runs. Inactive options are grey and not
                // clickable, and only active dangerous options are red.
                DropdownMenuItem(
                    text = { Text(o.texto, color = if (!o.activa) Tinta.gris else if (o.peligro) Tinta.mal else Tinta.negro) },
                    onClick = { abierto.value = false; o.accion() },
                    enabled = o.activa,
                )
            }
        }
    }
}

@Composable
fun IndicadorCargaPA() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Tinta.turquesa)
    }
}

@Composable
fun IconoBuscarPA() = Icon(Icons.Filled.Search, null, tint = Tinta.gris)

/** Fila de «cargando más»: al aparecer pide la página siguiente una vez. */
@Composable
fun CargandoMasPA(pedir: () -> Unit) {
    // Keyed on Unit, pedir runs each time this row enters composition. In a lazy list, scrolling
    // the row out and back in asks for the page again.
    LaunchedEffect(Unit) { pedir() }
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Tinta.turquesa, strokeWidth = 2.dp)
    }
}
