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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/// Tipos de ficha de Amigos que esta capa sabe pintar.
val TIPOS_FICHA_AMIGO = setOf(
    "entreno-visual", "cabecera-amigo",
    "reacciones", "record", "records-amigo", "botones-icono",
)

/// Pinta una sola ficha de una ruta de Amigos si es de un tipo que esta capa sabe pintar; si no, no pinta nada.
@Composable
fun FilaFichaAmigoPA(f: JsonObject, nav: Navegador, lanzar: (JsonObject) -> Unit) {
    // Every card kind shares the same full width and 6 dp vertical spacing.
    val pad = Modifier.fillMaxWidth().padding(vertical = 6.dp)
    // Unknown types draw nothing. The handled kinds match `TIPOS_FICHA_AMIGO`.
    when (f.s("tipo")) {
        "entreno-visual" -> FilaEntrenoVisualPA(f, pad)
        "reacciones" -> {
            // This `return` leaves the whole composable, so a "reacciones" card whose data doesn't
            // parse draws nothing, not even its padded box.
            val r = ReaccionesFichaPA.de(f.o("reacciones")) ?: return
            Box(
                pad
                    .clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) { ReaccionesEnlazadasPA(r) }
        }
        "record" -> {
            // Same as above: an unreadable record draws nothing.
            val rec = RecordMuro.de(f.o("record")) ?: return
            Box(pad, contentAlignment = Alignment.TopStart) { BandasRecordPA(rec) }
        }
        "botones-icono" -> {
            Row(pad, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (o in f.objs("botones")) {
                    val sel = o.b("destacado")
                    val hecho = o.b("activo")
                    val forma = RoundedCornerShape(16.dp)
                    // The JSON flag "activo" marks a button as already done. Such a button is
                    // dimmed to 0.7 and can't be tapped even if it has a route or action. A button
                    // with neither a route nor an action can't be tapped either.
                    val activo = !hecho && (o.s("ruta") != null || o.o("accion") != null)
                    val tinta = if (sel) Color(0xFF0B6E64) else Tinta.negro
                    Row(
                        Modifier.weight(1f)
                            .clip(forma).background(if (sel) Color(0xFFE3F6F3) else Tinta.tarjeta)
                            .border(1.dp, Color(if (sel) 0xFF9ADCD3 else 0xFFD9D9D9), forma)
                            .clickable(enabled = activo) {
                                val acc = o.o("accion")
                                // When a button has both, the action wins and the route is
                                // ignored.
                                if (acc != null) lanzar(acc) else o.s("ruta")?.let { nav.abrir(it) }
                            }.padding(horizontal = 8.dp, vertical = 13.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(iconoSF(o.s("sf")), null, Modifier.size(19.dp), tint = tinta.copy(alpha = if (hecho) 0.7f else 1f))
                        Spacer(Modifier.width(9.dp))
                        Text(
                            o.s("texto") ?: "", color = tinta.copy(alpha = if (hecho) 0.7f else 1f),
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        "cabecera-amigo" -> CabeceraAmigoPA(f, nav, lanzar, pad)
        "records-amigo" -> {
            // Grid de 2 columnas; la de retar lleva aviso cuando no son amigos.
            val tarjetas = mutableListOf<BaldosaAmigo>()
            for (t in f.objs("tarjetas")) {
                // Any "que" other than "correr", including none, gets the dumbbell icon.
                tarjetas.add(BaldosaAmigo(t.s("titulo") ?: "", if (t.s("que") == "correr") "figure.run" else "dumbbell.fill", t.s("ruta")))
            }
            // The warning only appears when "apagado" is true. The server's "aviso" text is used
            // if present, else the built-in bilingual one.
            f.o("retar")?.let { r -> tarjetas.add(BaldosaAmigo(r.s("titulo") ?: "", "trophy.fill", r.s("ruta"), if (r.b("apagado")) (r.s("aviso") ?: trE("Para retar, tiene que ser tu amigo.", "To challenge them, you need to be friends.")) else null)) }
            f.o("vs")?.let { v -> tarjetas.add(BaldosaAmigo(v.s("titulo") ?: "", "person.2.fill", v.s("ruta"))) }
            Column(pad, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tiles go in order: cards, then "retar", then "vs". For example, 3 cards plus
                // both extras make 5 tiles, laid out in rows of 2, 2 and 1.
                for (par in tarjetas.chunked(2)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        for (t in par) {
                            BaldosaCristalAmigoPA(t.titulo, t.sf, Modifier.weight(1f), t.aviso) { t.ruta?.let { nav.abrir(it) } }
                        }
                        // Keeps a lone last tile at half width instead of stretching across the
                        // row.
                        if (par.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        else -> return
    }
}

/// Visual del entreno en línea; al tocar una pieza se abre la galería.
@Composable
private fun FilaEntrenoVisualPA(f: JsonObject, modifier: Modifier) {
    val e = EntrenoTarjeta.de(f) ?: return
    // A visual with no pieces draws nothing. `abierta` holds the index of the piece open in the
    // gallery, or null when it is closed.
    if (e.piezas.isEmpty()) return
    val abierta = remember { mutableStateOf<Int?>(null) }
    // 340 is the height used when the card has no "alto".
    val alto = (f.d("alto") ?: 340.0).toFloat().dp
    // Reacciones bajo el visual si la ficha las incluye.
    val rx = ReaccionesFichaPA.de(f.o("reacciones"))
    // Without reactions, the visual sits bare. With them, it goes inside a rounded card with the
    // reactions below.
    if (rx == null) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            VisualEntrenoPA(e, alto, abrir = { abierta.value = it }) {}
        }
    } else {
        Column(
            modifier.clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta)
                .border(1.dp, Color(0x0F000000), RoundedCornerShape(20.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            VisualEntrenoPA(e, alto, 0.dp, abrir = { abierta.value = it }) {}
            Box(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) { ReaccionesEnlazadasPA(rx) }
        }
    }
    // The gallery opens at the tapped piece. Dismissing it sets `abierta` back to null, which
    // removes it.
    abierta.value?.let { idx ->
        GaleriaPA(paginasGaleriaPA(e), idx, { abierta.value = null })
    }
}

/// Fila de reacciones: tocar una la pinta al momento y lanza la actualización en segundo plano; si aplica,
/// el marcador de guardar con su diálogo de nombre.
@Composable
private fun ReaccionesEnlazadasPA(start: ReaccionesFichaPA) {
    val scope = rememberCoroutineScope()
    // Keyed on `start`, so a new `start` from the parent throws away local taps and starts again
    // from the server's values.
    val rs = remember(start) { mutableStateOf(start) }
    var r by rs
    val guardado = remember(start) { mutableStateOf(start.guardado) }
    val pedir = remember(start) { mutableStateOf<PeticionNombrePA?>(null) }
    val en = Idioma.en(LocalContext.current)
    pedir.value?.let { p ->
        DialogoNombreGuardarPA(p, { pedir.value = null }) { nombre ->
            pedir.value = null; guardado.value = true
            scope.launch { guardarNombreAmigo(nombre, rs, guardado) }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (t in r.tipos) {
            // A type with no count shows as 0, and zero counts show no number.
            val n = r.cuentas[t.tipo] ?: 0
            val activo = r.mia == t.tipo
            Row(
                Modifier.widthIn(min = 30.dp).height(40.dp)
                    .clickable {
                        // Keep the old value before tapping so the background call gets both the
                        // state before and after the tap. After the assignment `r` is already the
                        // new state, so the screen changes before the network answers.
                        val anterior = r
                        r = anterior.tocar(t.tipo)
                        scope.launch { reaccionarAmigo(anterior, t, rs) }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconoReaccionPA(t, activo)
                if (n > 0) Text(" $n", color = if (activo) colorHex(t.colorPropio) else Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.weight(1f))
        // The bookmark only shows when the card offers saving through `guardarTexto`.
        if (r.guardarTexto != null) {
            IconButton(onClick = {
                if (!guardado.value) pedir.value = PeticionNombrePA.de(r.id, r.guardarTipo, r.guardarSugerido, en)
            }, modifier = Modifier.size(40.dp)) {
                Icon(
                    if (guardado.value) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    contentDescription = r.guardarTexto,
                    tint = verdeMedioPA,
                )
            }
        }
    }
}

/**
 * Friend header with avatar, name and detail. Tapping it opens the friend's profile, and an
 * optional menu offers report or block entries.
 */
@Composable
private fun CabeceraAmigoPA(f: JsonObject, nav: Navegador, lanzar: (JsonObject) -> Unit, modifier: Modifier) {
    val denuncia = remember { mutableStateOf(false) }
    // Without an id the header can't be tapped, and the avatar gets an empty id.
    val nombreId = f.s("id")
    Row(
        modifier.clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta)
            .clickable(enabled = nombreId != null) { nombreId?.let { nav.abrir("/amigos/perfil/$it") } }
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarPA(PersonaAmigo(nombreId ?: "", f.s("texto") ?: "", f.s("fotoUrl") ?: ""), 50.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(f.s("texto") ?: "", color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            f.s("detalle")?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
        }
        val menu = f.objs("menu")
        // The report button only exists when the card sends menu entries.
        if (menu.isNotEmpty()) {
            Box {
                IconButton(onClick = { denuncia.value = true }) {
                    val sf = f.s("menuSf")
                    Icon(
                        if (sf != null && !sf.startsWith("flag")) iconoSF(sf) else Icons.Filled.Flag,
                        contentDescription = tPA("Denunciar o bloquear", "Report or block"),
                        tint = Tinta.gris,
                    )
                }
                DropdownMenu(
                    expanded = denuncia.value, onDismissRequest = { denuncia.value = false },
                    containerColor = Color.White,
                ) {
                    for (o in menu) {
                        DropdownMenuItem(
                            text = { Text(o.s("texto") ?: "", color = if (o.s("estilo") == "peligro") Tinta.mal else Tinta.negro) },
                            onClick = {
                                denuncia.value = false
                                val acc = o.o("accion")
                                if (acc != null) lanzar(acc) else o.s("ruta")?.let { nav.abrir(it) }
                            },
                            leadingIcon = o.s("sf")?.let { sf -> { Icon(iconoSF(sf), null, tint = if (o.s("estilo") == "peligro") Tinta.mal else Tinta.gris) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Half-width card with a photo or icon, a chevron and a one-line title. It takes the whole card as
 * its tap target.
 */
@Composable
private fun RowScope.TarjetaMediaAmigoPA(
    titulo: String, foto: String?, sf: String?, color: String?, onTap: () -> Unit,
) {
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta).border(1.dp, Color(0x0F000000), RoundedCornerShape(20.dp))
            .clickable(onClick = onTap).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.CenterStart) {
                // A photo takes precedence over the icon and its color.
                if (foto != null) {
                    FotoRedPA(foto, Modifier.size(40.dp), ContentScale.Fit)
                } else {
                    Icon(iconoSF(sf), null, Modifier.size(26.dp), tint = colorHex(color))
                }
            }
            Spacer(Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = Tinta.gris)
        }
        Spacer(Modifier.height(6.dp))
        Text(titulo, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/// Baldosa del grid de 2 columnas: icono en círculo sobre el título.
@Composable
private fun BaldosaCristalAmigoPA(titulo: String, sf: String, modifier: Modifier, aviso: String? = null, onTap: () -> Unit) {
    val forma = RoundedCornerShape(22.dp)
    // Con aviso, la baldosa se ve atenuada y al tocarla el aviso flota encima en un globo.
    val avisando = remember { mutableStateOf(false) }
    Box(modifier) {
        Column(
            cristal(
                Modifier.fillMaxWidth().heightIn(min = 110.dp).alpha(if (aviso != null) 0.6f else 1f),
                forma,
            ).border(0.8.dp, Color(0x14000000), forma)
                .clickable {
                    // A warned tile never calls `onTap`. A tap only toggles the bubble.
                    if (aviso != null) avisando.value = !avisando.value else onTap()
                }
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CirculoIconoRetoPA(
                Red.obj("sf" to sf, "color" to if (aviso != null) "#8E8E93" else "#0074FD"),
                48.dp,
            )
            Text(
                titulo, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, lineHeight = 19.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // `IntOffset` is in pixels, not dp, so how far the bubble rises above the tile depends on
        // screen density.
        if (avisando.value && aviso != null) {
            // Globo en un Popup sobre la baldosa; se cierra al tocarlo o al tocar fuera.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, -170),
                onDismissRequest = { avisando.value = false },
            ) {
                Text(
                    aviso, color = Tinta.negro, fontSize = 15.sp, lineHeight = 20.sp,
                    modifier = Modifier
                        .widthIn(max = 260.dp).shadow(10.dp, RoundedCornerShape(14.dp))
                        .clip(RoundedCornerShape(14.dp)).background(Tinta.tarjeta)
                        .clickable { avisando.value = false }
                        .padding(14.dp),
                )
            }
        }
    }
}

// ── Piezas de las fichas de Comunidad (racha, bingo, semana) ──

/** Marco de una ficha: cabecera, contenido y los botones que traiga. Con `ruta`, tocarla la abre;
 *  un botón con `accion` la lanza con el id de la ficha. [destacada] le da el fondo de realce. */
@Composable
fun ContenedorFichaPA(
    d: JsonObject, destacada: Boolean, abrir: (String) -> Unit, lanzar: (String, Map<String, String>) -> Unit,
    cabecera: @Composable () -> Unit, contenido: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(26.dp)
    val ruta = d.s("ruta")
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).shadow(6.dp, forma, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
            .clip(forma)
            .then(if (destacada) Modifier.background(Brush.verticalGradient(listOf(TonosFichaPA.rosaFondo, Tinta.tarjeta))) else Modifier.background(Tinta.tarjeta))
            .clickable(enabled = ruta != null) { ruta?.let(abrir) }
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        cabecera()
        contenido()
        for (b in d.objs("botones")) {
            val accion = b.s("accion")
            val destino = b.s("ruta")
            val sel = b.b("destacado")
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(50))
                    .then(if (sel) Modifier.background(TonosSietePA.botonVerde) else Modifier.background(TonosRetosPA.globo))
                    .clickable(enabled = accion != null || destino != null) {
                        if (accion != null) lanzar(accion, mapOf("id" to d.s("id")!!)) else destino?.let(abrir)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(b.s("texto") ?: "", color = if (sel) Color.White else Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun TitularFichaPA(titulo: String, subtitulo: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(titulo, color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        subtitulo?.takeIf { it.isNotBlank() }?.let { Text(it, color = TonosRetosPA.gris, fontSize = 15.sp) }
    }
}

/** Píldora de resumen: la cifra en verde, su etiqueta y el detalle (si lo hay). */
@Composable
fun PastillaResumenFichaPA(valor: String, etiqueta: String, detalle: String) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(TonosSietePA.verdeFondo).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(valor, color = TonosSietePA.verdeTexto, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (etiqueta.isNotBlank()) Text(" $etiqueta", color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (detalle.isNotBlank()) Text("  ·  $detalle", color = TonosRetosPA.gris, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

fun Modifier.tarjetaFichaPA(): Modifier =
    this.clip(RoundedCornerShape(18.dp)).background(Color(0xFFF7F8FA)).border(1.dp, TonosRetosPA.raya, RoundedCornerShape(18.dp))

fun tarjetaFichaPA(m: Modifier): Modifier = m.tarjetaFichaPA()

@Composable
fun CirculoFichaPA(icono: ImageVector, color: Color, tam: Dp) {
    Box(Modifier.size(tam).clip(CircleShape).background(color.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Icon(icono, null, Modifier.size(tam * 0.5f), tint = color)
    }
}

@Composable
fun PlazoFichaPA(texto: String) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(TonosRetosPA.fondoEtiqueta).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), tint = TonosRetosPA.azulEtiqueta)
        Spacer(Modifier.width(4.dp))
        Text(texto, color = TonosRetosPA.azulEtiqueta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
