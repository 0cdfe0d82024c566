/*
 * Renders a screen whose whole content is a server JSON document for ruta. Below a header it shows
 * one of three things: an error card with a retry button, a spinner, or the document's own error
 * text and its sections. Each section becomes a card whose rows are drawn according to their
 * "tipo". Buttons and forms go through AccionesGenericas: lanzar runs enviarAccion and avanzar
 * runs avanzarVuelta, both inside the screen's coroutine scope. A reload is triggered by bumping
 * the vuelta counter, which restarts the fetch. Any text placed in aviso is shown once as a long
 * Toast and then cleared.
 */
package com.belradex.fitxo

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pantalla que pinta el servidor (api/movil/pantalla?ruta=): título, secciones y filas de texto,
 * cifras, imágenes, botones y formularios. Lo que aún no es nativo cae aquí.
 */
@Composable
fun PantallaGenerica(ruta: String, nav: Navegador) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    val alcance = rememberCoroutineScope()
    // datos and fallo are keyed on ruta, so moving to another ruta resets them. aviso and vuelta
    // have no key and survive a ruta change.
    val datos = remember(ruta) { mutableStateOf<JsonObject?>(null) }
    val fallo = remember(ruta) { mutableStateOf<String?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val vuelta = remember { mutableStateOf(0) }
    // vuelta is a key of the fetch effect below, so bumping it restarts the fetch. The trailing
    // Unit makes the lambda return Unit rather than the Int.
    val recargar = { vuelta.value++; Unit }
    // On success the document is replaced and the error is cleared. On failure datos keeps its
    // last value, so once a load has succeeded, a failed reload leaves the old content visible,
    // because the error card requires d == null. When the exception has no message, a fixed
    // bilingual text is used instead.
    LaunchedEffect(ruta, vuelta.value) {
        runCatching { Red.get(Red.pantalla(ruta)) }
            .onSuccess { datos.value = it; fallo.value = null }
            .onFailure { fallo.value = it.message ?: tx(en, "No se ha podido cargar.", "Couldn't load it.") }
    }
    // The effect is keyed on the text: it shows the Toast and then clears aviso. Clearing it drops
    // the effect from composition, so the same text can be shown again later.
    aviso.value?.let { t ->
        LaunchedEffect(t) { Toast.makeText(c, t, Toast.LENGTH_LONG).show(); aviso.value = null }
    }
    // Both callbacks launch in the remembered scope, so their work is cancelled if the screen
    // leaves composition. enviarAccion receives recargar and aviso; avanzarVuelta receives the
    // vuelta state itself.
    val hacer = AccionesGenericas(
        lanzar = { acc, ok, extra -> alcance.launch { enviarAccion(acc, nav, recargar, ok, extra, aviso) } },
        avanzar = { nombre -> alcance.launch { avanzarVuelta(nombre, vuelta) } },
    )
    val d = datos.value
    FondoFitXO {
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is always present, even while loading; its title stays empty until the
            // document arrives.
            item { CabeceraGenerica(d?.s("titulo").orEmpty(), d?.s("subtitulo"), nav.atras) }
            when {
                // The branch order matters. The error card appears only when there is no document
                // and a failure is recorded; no document and no failure means the screen is still
                // loading.
                d == null && fallo.value != null -> item {
                    Tarjeta {
                        Text(fallo.value!!, color = Tinta.mal, fontSize = 15.sp)
                        BotonCristal(tx(en, "Reintentar", "Try again"), modifier = Modifier.padding(top = 10.dp), onClick = recargar)
                    }
                }
                d == null -> item {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Tinta.turquesa) }
                }
                else -> {
                    // A document can carry its own "error" text, which is shown above the sections
                    // rather than in place of them.
                    d.s("error")?.let { e -> item { Text(e, color = Tinta.mal, fontSize = 15.sp) } }
                    // Each section becomes its own lazy item, so long documents are composed only
                    // as they scroll into view.
                    items(d.objs("secciones")) { s -> SeccionGenerica(s, nav, hacer) }
                }
            }
        }
    }
}

/** Qué hacer con las acciones de una pantalla genérica: enviarla con sus campos o solo avisar y recargar. */
internal class AccionesGenericas(
    val lanzar: (acc: JsonObject, ok: String?, extra: Map<String, String>) -> Unit,
    val avanzar: (nombre: String) -> Unit,
)

// Flecha atrás, título y subtítulo.
@Composable
internal fun CabeceraGenerica(titulo: String, subtitulo: String?, volver: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.8f)).clickable(onClick = volver),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Tinta.negro) }
        // An empty title is hidden, so while loading the header shows only the back button and any
        // subtitle.
        if (titulo.isNotEmpty()) Text(titulo, color = Tinta.negro, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        subtitulo?.let { Text(it, color = Tinta.grisTexto, fontSize = 15.sp) }
    }
}

/**
 * Maps a tone name to a colour, falling back to porDefecto for null or unknown names. For example,
 * "mal" gives Tinta.mal, and "x" with Tinta.gris gives Tinta.gris.
 */
private fun colorTono(tono: String?, porDefecto: Color = Tinta.negro) = when (tono) {
    "bien" -> Tinta.bien
    "aviso" -> Tinta.aviso
    "mal" -> Tinta.mal
    else -> porDefecto
}

/** Una sección del documento: su rótulo y sus filas, en una tarjeta. */
@Composable
internal fun SeccionGenerica(s: JsonObject, nav: Navegador, hacer: AccionesGenericas) {
    Tarjeta {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            s.s("rotulo")?.let {
                // The section label is uppercased and tinted by the section's "tono", falling back
                // to grey.
                Text(it.uppercase(), color = colorTono(s.s("tono"), Tinta.gris), fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
            }
            s.objs("filas").forEach { f -> FilaGenerica(f, nav, hacer) }
        }
    }
}

@Composable
private fun FilaGenerica(f: JsonObject, nav: Navegador, hacer: AccionesGenericas) {
    // Rows are dispatched on "tipo". An unknown or missing type falls back to plain text when
    // "texto" exists and draws nothing otherwise.
    when (f.s("tipo")) {
        "texto" -> Text(f.s("texto").orEmpty(), color = colorTono(f.s("tono")), fontSize = 15.sp)
        "clave" -> Column {
            Text(f.s("texto").orEmpty(), color = Tinta.grisTexto, fontSize = 13.sp)
            Text(f.s("valor").orEmpty(), color = Tinta.negro, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            f.s("detalle")?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp) }
        }
        "cifras" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            f.objs("cifras").forEach { x ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The value and unit are joined with a space: valor "72" and unidad "kg" give
                    // "72 kg", while no unit gives just "72". Each figure has weight 1, so all
                    // figures share the row equally.
                    Text(x.s("valor").orEmpty() + (x.s("unidad")?.let { " $it" } ?: ""), color = colorTono(x.s("tono")),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(x.s("texto").orEmpty(), color = Tinta.grisTexto, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
        }
        "imagen" -> Box {
            FotoEntrenar(f.s("url"), Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)))
            // Box stacks its children, so the badge is drawn over the image's top-left corner.
            f.s("insignia")?.let {
                Text(it, Modifier.padding(10.dp).background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp), color = Tinta.negro, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        "boton" -> {
            // The "peligro" style switches the tint of the background, icon and text from
            // turquoise to Tinta.mal.
            val peligro = f.s("estilo") == "peligro"
            val color = if (peligro) Tinta.mal else Tinta.turquesa
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.08f))
                    .clickable {
                        // La acción manda sobre la ruta; una acción que es solo un nombre únicamente recarga.
                        val acc = f["accion"]
                        // An object accion is launched with the row's "ok" text and no fields. A
                        // primitive accion goes to avanzar with its content. Anything else,
                        // including an array, falls back to "ruta", and a button with neither does
                        // nothing.
                        when {
                            acc is JsonObject -> hacer.lanzar(acc, f.s("ok"), emptyMap())
                            acc is JsonPrimitive -> hacer.avanzar(acc.content)
                            else -> f.s("ruta")?.let(nav.abrir)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon is drawn only when an "sf" name is given, and it is resolved through
                // iconoSF.
                f.s("sf")?.let { Icon(iconoSF(it), null, Modifier.size(20.dp), tint = color) }
                Text(f.s("texto").orEmpty(), Modifier.weight(1f), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        "formulario" -> FormularioGenerico(f, hacer)
        in TIPOS_FICHA_AMIGO -> FilaFichaAmigoPA(f, nav) { acc -> hacer.lanzar(acc, null, emptyMap()) }
        else -> f.s("texto")?.let { Text(it, color = Tinta.negro, fontSize = 15.sp) }
    }
}

// Los campos de un formulario; al mandar, sus valores van como `campos` de la acción.
@Composable
private fun FormularioGenerico(f: JsonObject, hacer: AccionesGenericas) {
    val c = LocalContext.current
    val campos = f.objs("campos")
    // Values are seeded from each field's "valor" under its "nombre" and are re-seeded whenever
    // the form object changes. Fields with the same nombre, or with none, share one entry, and the
    // later seed wins.
    val valores = remember(f) { mutableStateMapOf<String, String>().apply { campos.forEach { put(it.s("nombre").orEmpty(), it.s("valor").orEmpty()) } } }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        campos.forEach { campo ->
            val nombre = campo.s("nombre").orEmpty()
            // "opciones" gets a selector, "archivo" gets CampoArchivoPA, and any other type gets a
            // text field with an optional note.
            when (campo.s("tipo")) {
                "opciones" -> {
                    campo.s("titulo")?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                    // Each option's "valor" becomes its value and "texto" its label; choosing an
                    // option writes that value back into valores.
                    SelectorCristal2027(campo.objs("opciones").map { OpcionCristal2027(it.s("valor").orEmpty(), it.s("texto").orEmpty()) },
                        valores[nombre].orEmpty()) { valores[nombre] = it }
                }
                "archivo" -> CampoArchivoPA(campo.s("titulo"), campo.s("nota"), valores[nombre].orEmpty()) { valores[nombre] = it }
                else -> {
                    // The label slot is filled only when the field has a "titulo"; otherwise the
                    // field has no label.
                    OutlinedTextField(valores[nombre].orEmpty(), { valores[nombre] = it }, Modifier.fillMaxWidth(),
                        label = campo.s("titulo")?.let { t -> { Text(t) } }, shape = RoundedCornerShape(14.dp))
                    campo.s("nota")?.let { Text(it, color = Tinta.grisTexto, fontSize = 12.sp) }
                }
            }
        }
        // The button text comes from the form's "texto", or defaults to Save or Guardar depending
        // on the language.
        BotonNegro(f.s("texto") ?: if (Idioma.en(c)) "Save" else "Guardar") {
            // toMap passes a snapshot of the current values as the action's fields. A form without
            // an object "accion" does nothing when tapped.
            f.o("accion")?.let { hacer.lanzar(it, f.s("ok"), valores.toMap()) }
        }
    }
}
