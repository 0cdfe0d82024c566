/*
 * Builds Compose sections that turn JSON objects into tappable program listings, where every tap
 * hands the item's "ruta" string to the caller's abrir callback. ProgramasFotoPA lays out large
 * photo cards two per row, followed by horizontal photo rows. Both card kinds share FotoProgramaPA
 * for Coil image loading and CirculoFlechaProgramaPA for the trailing arrow. PlanesVistaPA stacks
 * three optional blocks: in-progress plans, a nested "programas" object passed to ProgramasFotoPA,
 * and a catalog of titled groups of rows. Nothing is remembered between compositions, so each
 * recomposition rereads and refilters the JSON.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.serialization.json.JsonObject

/** Cuadrícula de programas: tarjetas grandes de dos en dos y filas con foto. */
@Composable
fun ProgramasFotoPA(d: JsonObject, abrir: (String) -> Unit, grande: Boolean = true) {
    // Both lists pass through ProgramasFotoLogica.valida before layout, so an entry it rejects
    // takes no grid slot or row.
    val grandes = objs(d, "grandes").filter(ProgramasFotoLogica::valida)
    val filas = objs(d, "filas").filter(ProgramasFotoLogica::valida)
    // Returning here also suppresses the heading, so an empty section leaves no orphan title.
    if (grandes.isEmpty() && filas.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(Modifier.padding(start = 2.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A missing "titulo" falls back to a trE pair, and grande picks a 28 sp or 22 sp
            // heading.
            Text(
                s(d, "titulo") ?: trE("Programas", "Programmes"),
                color = Tinta.negro,
                fontSize = if (grande) 28.sp else 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // A blank subtitle is treated like a missing one, so no empty Text adds an extra 3 dp
            // gap.
            s(d, "subtitulo")?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 16.sp)
            }
        }
        // With five large cards, chunked(2) yields rows of 2, 2 and 1.
        grandes.chunked(2).forEach { pareja ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                pareja.forEach {
                    TarjetaGrandeProgramaPA(it, abrir, Modifier.weight(1f))
                }
                // In a single-card row the Spacer takes the second weight, so the card keeps half
                // the width instead of stretching across the row.
                if (pareja.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        if (filas.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                filas.forEach { FilaFotoProgramaPA(it, abrir) }
            }
        }
    }
}

@Composable
private fun TarjetaGrandeProgramaPA(d: JsonObject, abrir: (String) -> Unit, modifier: Modifier) {
    // Both colors come from optional hex strings with fixed fallbacks. fondo is reused by the
    // gradient below, so the overlay fades into the card's own background.
    val fondo = colorHex(s(d, "fondo"), Color(0xFFEEF2F5))
    val color = colorHex(s(d, "color"), Tinta.turquesa)
    // mergeDescendants with an etiqueta label makes accessibility services announce one
    // description for the whole card, not each child Text.
    Box(
        modifier
            .height(224.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(fondo)
            .clickable(role = Role.Button) { abrir(s(d, "ruta")!!) }
            .semantics(mergeDescendants = true) { contentDescription = ProgramasFotoLogica.etiqueta(d) },
    ) {
        // The photo is drawn first so the title row is layered on top of it. When there is no
        // usable photo, the fondo background shows through.
        FotoProgramaPA(s(d, "foto"), Modifier.fillMaxSize())
        // The gradient runs from alpha 0 at the top, through 0.92 at 45%, to opaque at the bottom.
        // The 26 dp top padding gives it room to fade in above the title.
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to fondo.copy(alpha = 0f),
                        0.45f to fondo.copy(alpha = 0.92f),
                        1f to fondo,
                    ),
                )
                .padding(start = 12.dp, top = 26.dp, end = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(s(d, "titulo")!!, Modifier.weight(1f), color = Color(0xFF121212), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(8.dp))
            // The circle's background is the accent color at 16% alpha, so it tints the same hue
            // as the arrow.
            CirculoFlechaProgramaPA(color, color.copy(alpha = 0.16f))
        }
    }
}

@Composable
private fun CirculoFlechaProgramaPA(color: Color, fondo: Color) {
    // The icon has a null description because the enclosing card's merged label already names the
    // target.
    Box(Modifier.size(30.dp).clip(CircleShape).background(fondo), contentAlignment = Alignment.Center) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = color)
    }
}

@Composable
private fun FilaFotoProgramaPA(d: JsonObject, abrir: (String) -> Unit) {
    val forma = RoundedCornerShape(20.dp)
    // Modifier order matters: shadow comes before clip so the shadow falls outside the rounded
    // shape. clickable comes before padding so the ripple and touch area cover the full row.
    Row(
        Modifier
            .fillMaxWidth()
            .shadow(6.dp, forma, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
            .clip(forma)
            .background(Tinta.tarjeta)
            .clickable(role = Role.Button) { abrir(s(d, "ruta")!!) }
            .semantics(mergeDescendants = true) { contentDescription = ProgramasFotoLogica.etiqueta(d) }
            .padding(start = 6.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 132×84 dp thumbnail gets its own "fondo" fallback background, which stays visible
        // when FotoProgramaPA draws nothing.
        Box(
            Modifier.size(width = 132.dp, height = 84.dp).clip(RoundedCornerShape(16.dp)).background(colorHex(s(d, "fondo"), Color(0xFFEEF2F5))),
        ) { FotoProgramaPA(s(d, "foto"), Modifier.fillMaxSize()) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(s(d, "titulo")!!, color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            s(d, "detalle")?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        CirculoFlechaProgramaPA(Tinta.grisTexto, Color(0x14000000))
    }
}

@Composable
private fun FotoProgramaPA(foto: String?, modifier: Modifier) {
    // A null result from urlEntrenar ends composition here with no image node, leaving the
    // caller's box empty.
    val ruta = urlEntrenar(foto) ?: return
    val contexto = LocalContext.current
    // Crop with TopCenter fills the box and trims from the bottom and sides, keeping the top of
    // the photo visible.
    AsyncImage(
        model = ImageRequest.Builder(contexto).data(ruta).crossfade(true).build(),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
    )
}

@Composable
fun PlanesVistaPA(d: JsonObject, abrir: (String) -> Unit) {
    val enCurso = o(d, "enCurso")
    // Plans without a non-blank "titulo" and "ruta" are dropped. A missing "enCurso" or "planes"
    // array yields an empty list.
    val planes = enCurso?.let { objs(it, "planes") }?.filter { s(it, "titulo")?.isNotBlank() == true && s(it, "ruta")?.isNotBlank() == true } ?: emptyList()
    val catalogo = o(d, "catalogo")
    // Each group is paired with its filtered rows. A group survives only if it has a title and at
    // least one row left, so a group whose rows all fail disappears along with its heading.
    val grupos = catalogo?.let { objs(it, "grupos") }
        ?.map { it to objs(it, "filas").filter { fila -> s(fila, "titulo")?.isNotBlank() == true && s(fila, "ruta")?.isNotBlank() == true } }
        ?.filter { s(it.first, "titulo")?.isNotBlank() == true && it.second.isNotEmpty() }
        .orEmpty()
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        if (planes.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The section label comes from "rotulo" when present, otherwise from a localized
                // default.
                Text(enCurso?.let { s(it, "rotulo") } ?: trE("En curso", "In progress"), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                // The badge counts plans after filtering, so it matches the number of cards shown
                // below.
                Text(
                    planes.size.toString(),
                    Modifier.clip(RoundedCornerShape(8.dp)).background(TonosRetosPA.globo).padding(horizontal = 10.dp, vertical = 3.dp),
                    color = TonosRetosPA.gris,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                planes.forEach { plan ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The non-null assertion on "ruta" holds because the filter above kept
                        // only plans with a non-blank route.
                        TarjetaRetoEnCursoPA(plan) { abrir(s(plan, "ruta")!!) }
                        s(plan, "hoy")?.takeIf { it.isNotBlank() }?.let {
                            Text(it, Modifier.padding(start = 6.dp), color = Tinta.turquesa, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // The nested object is rendered with ProgramasFotoPA's default grande = true, so it uses
        // the 28 sp heading.
        o(d, "programas")?.let { programas ->
            Column(Modifier.padding(top = if (planes.isEmpty()) 0.dp else 30.dp), verticalArrangement = Arrangement.Top) {
                ProgramasFotoPA(programas, abrir)
            }
        }
        if (grupos.isNotEmpty()) {
            Column(Modifier.padding(top = if (planes.isEmpty()) 0.dp else 30.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(catalogo?.let { s(it, "titulo") } ?: trE("Elige tu próximo plan", "Choose your next plan"), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                catalogo?.let { s(it, "subtitulo") }?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = TonosRetosPA.gris, fontSize = 17.sp)
                }
            }
            // The first group title sits 16 dp below the catalog header and later ones 24 dp,
            // which visually separates consecutive groups.
            grupos.forEachIndexed { posicion, (grupoJson, filas) ->
                Text(s(grupoJson, "titulo")!!, Modifier.padding(start = 4.dp, top = if (posicion == 0) 16.dp else 24.dp), color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                Column(
                    Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Tinta.tarjeta).border(1.dp, TonosRetosPA.raya, RoundedCornerShape(22.dp)),
                ) {
                    // A divider precedes every row except the first, so three rows get two 1 dp
                    // lines, each inset 12 dp from the start edge.
                    filas.forEachIndexed { indice, f ->
                        if (indice > 0) Box(Modifier.padding(start = 12.dp).fillMaxWidth().height(1.dp).background(TonosRetosPA.raya))
                        Row(Modifier.fillMaxWidth().clickable { abrir(s(f, "ruta")!!) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CirculoIconoRetoPA(f, 46.dp)
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // Group rows were filtered for a non-blank title and route, which
                                // backs the non-null assertions here and in the click handler.
                                Text(s(f, "titulo")!!, color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                s(f, "detalle")?.takeIf { it.isNotBlank() }?.let { Text(it, color = TonosRetosPA.gris, fontSize = 15.sp) }
                            }
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = TonosRetosPA.gris)
                        }
                    }
                }
            }
        }
    }
}
