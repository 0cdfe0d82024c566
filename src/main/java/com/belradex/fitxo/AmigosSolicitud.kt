/*
 * Shows a pending friend request in three forms: a compact notice card, a circular avatar with
 * initials under an optional photo, and a full-screen request screen with a community-rules bottom
 * sheet. The screen keeps only the current request id and a few UI flags locally. It reads
 * everything else from the shared SolicitudesPA object: the request list, the `hechas` set, the
 * optional texts and the rules flag. Accepting or dismissing adds the id to `hechas`, then either
 * switches to whatever SolicitudesPA.siguiente() returns or navigates back. If the rules flag is
 * false and the user has not confirmed them on this screen, accepting first opens the rules sheet,
 * and its confirm button both launches pedirNormas() and accepts.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Aviso de una solicitud pendiente: tarjeta con borde turquesa; tocarla o
 * su botón «Ver» llama a `ver`. */
@Composable
fun AvisoSolicitudPA(
    s: SolicitudPA,
    ver: () -> Unit,
) {
    // Fill of the «Ver» button; the same literal colour is repeated for the avatar badge and the
    // screen's header label.
    val fondo = Color(0xFF02A092)
    // The whole card and the inner button both call `ver`. The button's own clickable consumes its
    // taps, so one tap anywhere triggers `ver` exactly once.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Tinta.tarjeta)
            .border(2.dp, Tinta.turquesaClaro, RoundedCornerShape(22.dp))
            .clickable { ver() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small 56 dp avatar with `destacada` false, so it has no halo and no badge.
        FotoSolicitudPA(s.persona, 56.dp, false)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the texts only the width left between the avatar and the button, so
        // long titles are cut with an ellipsis instead of pushing the button out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(s.avisoTitulo, color = Tinta.negro, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The detail line is composed only when avisoDetalle is non-null.
            s.avisoDetalle?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 14.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(4.dp))
        Box(
            Modifier
                .height(44.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(fondo)
                .clickable { ver() }
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(tPA("Ver", "View"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Foto circular de una persona: su foto si la hay, sobre un círculo
 * degradado con sus iniciales. `destacada` pinta el halo blanco + acento
 * turquesa y la insignia «+». */
@Composable
fun FotoSolicitudPA(p: PersonaAmigo, tamano: Dp, destacada: Boolean) {
    // BottomEnd alignment is what places the optional badge over the avatar's lower-right corner.
    Box(contentAlignment = Alignment.BottomEnd) {
        val base =
            Modifier.size(tamano).clip(CircleShape).background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF3E3D4A),
                        Color(0xFF5C5B68),
                    ),
                ),
            )
        // The halo modifiers come before `base`, so the 6 dp padding sits outside size(tamano). A
        // 200 dp photo therefore takes 212 dp, and the 4 dp border leaves a 2 dp white ring around
        // the gradient circle.
        val borde =
            if (destacada) {
                Modifier.shadow(18.dp, CircleShape, spotColor = Tinta.turquesaClaro,
                    ambientColor = Tinta.turquesaClaro)
                    .background(Color.White, CircleShape)
                    .border(4.dp, Tinta.turquesaClaro, CircleShape)
                    .padding(6.dp)
            } else {
                Modifier
            }
        Box(
            borde.then(base),
            contentAlignment = Alignment.Center,
        ) {
            // Takes the first letter of at most the first two non-empty words, uppercased. "ana
            // maría lópez" gives "AM", because the empty token from the double space is filtered
            // out. A blank name gives an empty string.
            val iniciales =
                p.nombre.split(" ").filter { it.isNotEmpty() }.take(2)
                    .mapNotNull { it.firstOrNull() }.joinToString("").uppercase()
            // Font size is 36% of the diameter: 56 dp gives about 20.2 sp, and 200 dp gives 72 sp.
            Text(iniciales, color = Color.White, fontSize = (tamano.value * 0.36f).sp, fontWeight = FontWeight.Bold)
            // The photo is drawn after the initials in the same Box, so it covers them; with a
            // blank `foto` only the initials show.
            if (p.foto.isNotBlank()) {
                FotoRedPA(p.foto, Modifier.fillMaxSize())
            }
        }
        if (destacada) {
            // The badge is 30% of the diameter, and its 4 dp padding makes a white ring around the
            // turquoise circle. It is shifted 4 dp up and left from the outer corner, which
            // includes the halo. At 200 dp the badge is 60 dp and the icon 28 dp.
            Box(
                Modifier
                    .offset((-4).dp, (-4).dp)
                    .size(tamano * 0.3f)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(4.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF02A092)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PersonAdd,
                    null,
                    Modifier.size(tamano * 0.14f),
                    Color.White,
                )
            }
        }
    }
}

/** Pantalla grande de una solicitud: aceptarla crea la amistad, «Ahora no»
 * la descarta; con varias pendientes pasa a la siguiente y la última vuelve
 * atrás. */
@Composable
fun PantallaSolicitudPA(
    idInicial: String,
    nav: Navegador,
) {
    // Coroutines started here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts at idInicial and is reassigned when moving on, so one screen instance walks through
    // several requests.
    var id by remember { mutableStateOf(idInicial) }
    var aceptando by remember { mutableStateOf(false) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var normasVisible by remember { mutableStateOf(false) }
    // Set once the user confirms the rules sheet, so later requests on this same screen skip the
    // sheet.
    var normasChecked by remember { mutableStateOf(false) }

    // Loads the shared list once on entry if it isn't loaded yet; until then `pa` is null and only
    // the background is drawn.
    LaunchedEffect(Unit) {
        if (!SolicitudesPA.cargada) SolicitudesPA.cargar()
    }

    // A non-null next request switches `id`, which recomposes the screen with that request; null
    // pops this screen.
    fun siguienteOCerrar() {
        val siguiente = SolicitudesPA.siguiente()
        if (siguiente != null) id = siguiente.id else nav.atras()
    }

    // Marks the request as handled locally and clears any error. It fires a "vista" post whose
    // result and failure are both ignored, then moves on without waiting for it.
    fun ahoraNo(pa: SolicitudPA) {
        SolicitudesPA.hechas.add(pa.id)
        fallo = null
        scope.launch { runCatching { Red.post("api/movil/amigos/solicitudes", Red.obj("accion" to "vista", "id" to pa.id)) } }
        siguienteOCerrar()
    }

    // `aceptando` disables «Ahora no» and is passed to the accept button while the post runs. An
    // error returned by the server keeps the user on this request with that text shown. Success
    // marks the id as handled, removes it from the shared list and moves on. A thrown exception
    // shows `sinRed`. `aceptando` is reset on every path.
    fun aceptar(pa: SolicitudPA, sinRed: String) {
        aceptando = true
        fallo = null
        scope.launch {
            try {
                val res = Red.post("api/movil/amigos", Red.obj("accion" to "aceptar", "id" to pa.id))
                // A non-null "error" value from the response is shown as is, and the request stays
                // in the list.
                val err = res.s("error")
                if (err != null) fallo = err
                else {
                    SolicitudesPA.hechas.add(pa.id)
                    // The request is dropped from `lista` before siguienteOCerrar, so looking it
                    // up by id no longer finds it.
                    SolicitudesPA.lista = SolicitudesPA.lista.filter { it.id != pa.id }
                    siguienteOCerrar()
                }
            } catch (e: Exception) {
                fallo = sinRed
            }
            aceptando = false
        }
    }

    // Looked up again on every recomposition. It is null while the list isn't loaded, or when `id`
    // is no longer in the list.
    val pa = SolicitudesPA.lista.firstOrNull { it.id == id }
    val sinRed = tPA("No se ha podido aceptar. Revisa la conexi\u00f3n.", "Couldn't accept. Check your connection.")

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFE3F7F3),
                        Color(0xFFF4F4F1),
                        Color(0xFFF3F2EE),
                    ),
                ),
            ),
    ) {
        // Halo turquesa suave detrás de la cabecera
        Box(
            Modifier.fillMaxWidth().height(420.dp).background(
                Brush.radialGradient(
                    listOf(Tinta.turquesaClaro.copy(alpha = 0.22f), Color.Transparent),
                ),
            ),
        )
        // If the list is loaded but this id is missing, the effect keyed on `id` navigates back
        // once for that id. The early return also lets `pa` be used as non-null in the click
        // handlers below.
        if (pa == null) {
            if (SolicitudesPA.cargada) LaunchedEffect(id) { nav.atras() }
            return@Box
        }
        // Bar paddings keep content clear of the system bars. The scrolling column takes
        // weight(1f), so the buttons stay pinned at the bottom.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    tPA("SOLICITUD DE AMISTAD", "FRIEND REQUEST"),
                    modifier = Modifier.padding(top = 64.dp),
                    color = Color(0xFF02A092),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.6.sp,
                )
                // The large photo and the name both open the same profile route, built from
                // persona.id.
                Box(
                    Modifier
                        .padding(top = 36.dp)
                        .clickable { nav.abrir("/amigos/perfil/${pa.persona.id}") },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // 200 dp with the halo and badge; FotoSolicitudPA adds 12 dp of halo around
                    // it.
                    FotoSolicitudPA(pa.persona, 200.dp, true)
                }
                Text(
                    pa.persona.nombre,
                    modifier = Modifier
                        .padding(start = 24.dp, top = 22.dp, end = 24.dp)
                        .clickable { nav.abrir("/amigos/perfil/${pa.persona.id}") },
                    color = Color(0xFF0D0E0F),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 38.sp,
                )
                // Falls back to the default line when `subtitulo` is null.
                Text(
                    pa.subtitulo ?: tPA("quiere ser tu amigo en FitXO", "wants to be your friend on FitXO"),
                    color = Color(0xFF4A4B50),
                    fontSize = 19.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(start = 24.dp, top = 6.dp, end = 24.dp),
                )
                // Each item is destructured as a (valor, etiqueta) pair and laid out two per row
                // with chunked(2). Five items give rows of 2, 2 and 1, and the lone card is
                // centred.
                if (pa.datos.isNotEmpty()) {
                    Column(
                        Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        pa.datos.chunked(2).forEach { fila ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                fila.forEach { (valor, etiqueta) ->
                                    Column(
                                        Modifier
                                            .shadow(
                                                4.dp,
                                                RoundedCornerShape(18.dp),
                                                ambientColor = Color(0x0A000000),
                                                spotColor = Color(0x0A000000),
                                            )
                                            .clip(RoundedCornerShape(18.dp))
                                            .background(Color.White)
                                            .padding(horizontal = 18.dp, vertical = 12.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(
                                            valor,
                                            color = Color(0xFF0D0E0F),
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        Text(
                                            etiqueta,
                                            color = Color(0xFF4A4B50),
                                            fontSize = 15.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The common-friends line is shown only when lineaComunes is non-null.
                pa.lineaComunes?.let {
                    Text(
                        it,
                        color = Color(0xFF6B6C72),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp),
                    )
                }
            }
            Column(
                Modifier.padding(horizontal = 24.dp).padding(top = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The last accept error is shown above the buttons; starting a new accept or
                // dismiss clears it.
                fallo?.let {
                    Text(it, color = Tinta.mal, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                BotonNegro(
                    SolicitudesPA.textoAceptar ?: tPA("Aceptar amistad", "Accept friend request"),
                    aceptando,
                ) {
                    // The sheet opens only when normasAceptadas is exactly false and the rules
                    // weren't confirmed here. Null or true goes straight to accepting.
                    if (SolicitudesPA.normasAceptadas == false && !normasChecked) {
                        normasVisible = true
                    } else {
                        aceptar(pa, sinRed)
                    }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .background(Color.White.copy(alpha = 0.75f))
                        .clickable(enabled = !aceptando) { ahoraNo(pa) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        SolicitudesPA.textoDespues ?: tPA("Ahora no", "Not now"),
                        color = Color(0xFF5A5B60),
                        fontSize = 19.sp,
                    )
                }
                Text(
                    SolicitudesPA.pie
                        ?: tPA(
                            "Al aceptar, os ver\u00e9is los entrenos y podr\u00e9is retaros.",
                            "Once you accept, you'll see each other's workouts and can challenge each other.",
                        ),
                    color = Color(0xFF7A7B80),
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp),
                )
            }
        }
        // Cerrar arriba a la derecha: hace lo mismo que «Ahora no»
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 8.dp, end = 20.dp)
                .size(44.dp)
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White)
                .clickable { ahoraNo(pa) },
            contentAlignment = Alignment.Center,
        ) {
            // Localized content description for the close button, which does the same as «Ahora
            // no».
            Icon(Icons.Filled.Close, tPA("Cerrar", "Close"), tint = Color(0xFF3A3B40))
        }
        // Confirming sets normasChecked before accepting. A retry after a failed accept then goes
        // straight to aceptar without reopening the sheet.
        if (normasVisible) {
            HojaNormasPA(
                SolicitudesPA.normasTitulo,
                SolicitudesPA.normasPuntos,
                tPA("Acepto y sigo", "Accept and continue"),
                { normasVisible = false },
                {
                    normasChecked = true
                    // pedirNormas() runs in its own coroutine, and aceptar starts alongside it
                    // without waiting for it.
                    scope.launch { pedirNormas() }
                    aceptar(pa, sinRed)
                },
            )
        }
    }
}

/** Hoja con las normas de la comunidad: título, los puntos y el botón de aceptar (que también la cierra). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaNormasPA(titulo: String?, puntos: List<String>, boton: String, cerrar: () -> Unit, aceptar: () -> Unit) {
    // Swiping the sheet down or tapping outside calls `cerrar` only, so nothing is accepted.
    ModalBottomSheet(onDismissRequest = cerrar, containerColor = Tinta.papel) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null `titulo` falls back to the default heading.
            Text(titulo ?: tPA("Normas de la comunidad", "Community rules"), color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            puntos.forEach { p ->
                Row {
                    Text("•", color = Tinta.turquesa, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Text(p, color = Tinta.negro, fontSize = 16.sp, lineHeight = 21.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            // `aceptar` runs first and `cerrar` second, so the sheet is hidden right after the
            // accept call is started.
            BotonNegro(boton) { aceptar(); cerrar() }
        }
    }
}
