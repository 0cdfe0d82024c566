/*
 * Builds the screen for adding food to one day and meal slot, along with the rows, sheets and
 * forms it uses. ComidaAnadir owns the screen state: comidaCargar loads the day's data from
 * api/movil/anadir, DiaTramo changes the day or slot, and tabs show usual foods, own foods and
 * recipes, drinks, a search, or AI input by text or photo. Tapping a food opens CantidadAlimento,
 * and an AI proposal goes to RevisarPropuesta to be corrected or saved. Slow work goes through
 * comidaOcupar, which raises a shared busy flag behind an overlay; failures go into one error
 * state shown as a dialog, and preview data skips every load and reload.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// MARK: - Colores -----------------------------------------------------------

private val SEC = Color(0xFF8A8A8E)
private val BORDE = ComidaTinta.gris(0.8)

// MARK: - Estados -----------------------------------------------------------

@Composable
fun ComidaAnadir(
    ruta: String,
    nav: Navegador,
    datosPrueba: JsonObject? = null,
    recetaPrueba: JsonObject? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember(ruta) parses the route again only when the route string changes. modo reads "modo"
    // from it once and falls back to "habitual"; its own remember has no key, so a later route
    // change does not reset the chosen tab.
    val params = remember(ruta) { parametrosRuta(ruta) }

    // datos starts as the preview object, so in preview mode the screen draws at once and the
    // LaunchedEffect below finds data and never loads.
    val datos = remember { mutableStateOf<JsonObject?>(datosPrueba) }
    val error = remember { mutableStateOf<String?>(null) }
    val modo = remember { mutableStateOf(params["modo"] ?: "habitual") }
    val ocupado = remember { mutableStateOf(false) }
    // Fallback text for the overlay whenever haciendo is null. The add and delete actions reset it
    // to "Un momento…" before they raise the busy flag.
    val mensaje = remember { mutableStateOf(tx(context, "Un momento…")) }
    // Only used to gate the error dialog at the bottom: while it holds an object, that dialog
    // stays hidden. It starts from recetaPrueba.
    val recetaCreada = remember { mutableStateOf<JsonObject?>(recetaPrueba) }
    // Food whose quantity sheet is open. Every tab that picks a food writes it, and setting it
    // back to null closes the sheet.
    val porPeso = remember { mutableStateOf<JsonObject?>(null) }
    val canEdit = remember { mutableStateOf<String?>(null) }
    // Text for the "Hecho" dialog. It is handed to sumarAgua by the drinks tab's water button.
    val okMsg = remember { mutableStateOf<String?>(null) }
    // Recipe waiting for delete confirmation; while set, the confirmation dialog at the bottom is
    // shown.
    val aBorrar = remember { mutableStateOf<JsonObject?>(null) }

    // In preview mode this only republishes datosPrueba. Otherwise it delegates to comidaCargar,
    // which makes the same preview check on its own.
    suspend fun cargar(fecha: String?, slot: String?) {
        if (datosPrueba != null) {
            datos.value = datosPrueba
            return
        }
        comidaCargar(datosPrueba, datos, error, fecha, slot)
    }

    // Keyed on the route, so it runs on first composition and again when the route changes. It
    // loads only while nothing is held, so a route change with data already on screen does not
    // reload.
    LaunchedEffect(ruta) {
        if (datos.value == null) cargar(params["fecha"], params["slot"])
    }

    // Progress label written by comidaOcupar and by the photo analysis. The overlay prefers it
    // over mensaje.
    val haciendo = remember { mutableStateOf<String?>(null) }
    // AI proposal being reviewed. While it is non-null, the text and photo tabs show
    // RevisarPropuesta instead of the input form.
    val propuesta = remember { mutableStateOf<JsonObject?>(null) }
    // The drinks search query, results and searching flag are kept here rather than inside the
    // tab, so they survive switching tabs. Buscador's own remembered state is discarded when its
    // tab is left.
    val busqueda = remember { mutableStateOf("") }
    val resultados = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val buscando = remember { mutableStateOf(false) }

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header's back action is the navigator's atras.
            CabeceraComidaSub(tx(context, "Añadir"), nav.atras)
            val d = datos.value
            // With no data yet, the load error is shown inline if there is one, otherwise a
            // spinner. The error dialog further down requires data, so a failed first load only
            // appears here.
            if (d == null) {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    error.value?.let { Text(it, color = SEC, fontSize = 15.sp) } ?: CircularProgressIndicator(color = ComidaTinta.medio)
                }
            } else {
                // Choosing another day or slot reloads with those values. The old data stays on
                // screen until the response replaces it. A failed reload leaves the old data in
                // place without reporting anything, because comidaCargar sets error only when
                // nothing is loaded.
                DiaTramo(d) { f, sl -> scope.launch { comidaCargar(datosPrueba, datos, error, f, sl) } }
                // The home-menu banner appears only when the data carries "menuCasa"; tapping it
                // switches to the search tab.
                d.s("menuCasa")?.let { MenuCasa(it) { modo.value = "buscar" } }
                // Six tabs, laid out as two rows of three equal-width chips; tapping a chip writes
                // its id into modo.
                PestanasAnadir(modo.value) { modo.value = it }
                // "texto", "foto" and any unknown modo taken from the route all fall into the else
                // branch. There a pending proposal replaces the input form. Both AI tabs share
                // propuesta, so a proposal made in one is still shown after switching to the
                // other. The input form's callbacks pass the error state, overlay label and busy
                // flag down to the wrappers further below.
                when (modo.value) {
                    "habitual" -> Habituales(
                        d, { porPeso.value = it },
                        { co -> elegirComida(context, d, error, nav, datos, scope, haciendo, ocupado, co) },
                        { a -> quitarFavorito(d, scope, datos, error, datosPrueba, a) },
                    )
                    "mios" -> Mios(d, { porPeso.value = it }, { r -> scope.launch { anadirReceta(d, r, error, nav, datos) } }, nav.abrir, { aBorrar.value = it })
                    "bebida" -> bebidasContenido(context, d, busqueda, resultados, buscando, { porPeso.value = it }, { scope.launch { sumarAgua(d, error, context, okMsg) } })
                    "buscar" -> Buscador(d) { porPeso.value = it }
                    else -> propuesta.value?.let { p ->
                        RevisarPropuesta(
                            p, ocupado.value,
                            { corr, lineas, nota -> recalcular(context, error, propuesta, scope, haciendo, ocupado, corr, lineas, nota) },
                            { lineas -> guardar(context, d, p, modo, error, nav, datos, scope, haciendo, ocupado, lineas) },
                            { propuesta.value = null },
                        )
                    } ?: EntradaIA(
                        d, modo.value, ocupado.value, nav.abrir,
                        { t -> leerTexto(context, propuesta, haciendo, error, scope, ocupado, t) },
                        { fotos, t, g -> analizarFotos(scope, context, propuesta, haciendo, ocupado, error, fotos, t, g.takeIf { it > 0 }) },
                        { error.value = it },
                    )
                }
            }
        }
        // Drawn after the scrolling column inside the same background, so it covers the content
        // while busy.
        if (ocupado.value) VeloComida(haciendo.value ?: mensaje.value)
    }

    // The sheet stays open while porPeso holds a food. The lambdas map in order onto
    // CantidadAlimento's cerrar, onDescartar, onGuardar and anadir, and nav.abrir fills onUnidad.
    porPeso.value?.let { alimento ->
        CantidadAlimento(
            alimento,
            tx(context, "Añadir"),
            {
                // Clearing porPeso removes the sheet from composition; canEdit is cleared
                // alongside it.
                porPeso.value = null
                canEdit.value = null
            },
            {
                // After a discard, the day is reloaded so the lists no longer show the discarded
                // food.
                scope.launch {
                    // Nothing is reloaded from the network in preview mode.
                    if (datosPrueba != null) return@launch
                    try {
                        comidaRecargar(datos, datosPrueba, error)
                    } catch (e: Exception) {
                        error.value = e.message ?: "ERROR"
                    }
                }
            },
            { valor ->
                canEdit.value = null
                // After an edit is saved, the lists are refreshed by a reload. The edited object
                // passed in is not used here.
                scope.launch {
                    if (datosPrueba != null) return@launch
                    try {
                        comidaRecargar(datos, datosPrueba, error)
                    } catch (e: Exception) {
                        error.value = e.message ?: "ERROR"
                    }
                }
            },
            nav.abrir,
            { valor ->
                porPeso.value = null
                canEdit.value = null
                // The sheet is closed before the overlay goes up. Clearing haciendo makes the
                // overlay fall back to mensaje, which is reset to the default wait text first.
                mensaje.value = tx(context, "Un momento…")
                haciendo.value = null
                ocupado.value = true
                scope.launch {
                    try {
                        // If the data has gone null, return@launch leaves the try block, and
                        // finally still lowers the busy flag. An exception without a message falls
                        // back to the localized "No se ha podido".
                        comidaAnadirGuardar(datos.value ?: return@launch, alimento, valor, error, nav, datos)
                    } catch (e: Exception) {
                        error.value = e.message ?: tx(context, "No se ha podido")
                    } finally {
                        // Runs on success, on failure and on the early return, so the overlay can
                        // never stay up after this task ends.
                        ocupado.value = false
                    }
                }
            },
        )
    }

    // Shown only once data is loaded, since a first-load error is displayed inline instead, and
    // only while recetaCreada is null. Both dismissing and the "Vale" button clear the error,
    // which closes the dialog.
    if (error.value != null && recetaCreada.value == null && datos.value != null) {
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = {
                TextButton(onClick = { error.value = null }) {
                    Text(tx(context, "Vale"))
                }
            },
            title = { Text(tx(context, "No se ha podido")) },
            text = { Text(error.value ?: "") },
        )
    }

    // Success message, for example the one written after adding water; dismissing clears okMsg.
    okMsg.value?.let { ok ->
        AlertDialog(
            onDismissRequest = { okMsg.value = null },
            confirmButton = {
                TextButton(onClick = { okMsg.value = null }) {
                    Text(tx(context, "Vale"))
                }
            },
            title = { Text(tx(context, "Hecho")) },
            text = { Text(ok) },
        )
    }

    // Confirmation for deleting a recipe. Confirming closes the dialog, raises the overlay with
    // the default text and then deletes. Cancelling or tapping outside only clears aBorrar.
    aBorrar.value?.let { receta ->
        AlertDialog(
            onDismissRequest = { aBorrar.value = null },
            confirmButton = {
                TextButton(onClick = {
                    aBorrar.value = null
                    mensaje.value = tx(context, "Un momento…")
                    haciendo.value = null
                    ocupado.value = true
                    scope.launch {
                        try {
                            // The reload is skipped in preview mode; the deletion runs either way.
                            comidaAnadirBorrarReceta(receta, error, datos, datosPrueba)
                        } catch (e: Exception) {
                            // A message-less exception shows the localized fallback text, just
                            // like the add action.
                            error.value = e.message ?: tx(context, "No se ha podido")
                        } finally {
                            // The overlay comes down whether the deletion succeeded or failed.
                            ocupado.value = false
                        }
                    }
                }) {
                    Text(tx(context, "Borrar receta"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = {
                TextButton(onClick = { aBorrar.value = null }) {
                    Text(tx(context, "Cancelar"))
                }
            },
            text = {
                Text(
                    fmt(
                        tx(context, "¿Borrar «%@»? Lo que ya apuntaste con ella no se borra."),
                        receta.s("nombre") ?: "",
                    )
                )
            },
        )
    }
}

/**
 * The parameter ruta receives the preview object, not a route. Any non-null value makes the
 * function do nothing, which is how preview mode avoids the network.
 */
internal suspend fun comidaCargar(
    ruta: JsonObject?, comida: MutableState<JsonObject?>, error: MutableState<String?>,
    fecha: String?, slot: String?
) {
    if (ruta != null) return
    // Only the values that are present go into the query. With only a slot S the path becomes
    // "api/movil/anadir?slot=S", with both it is "?fecha=F&slot=S", and with neither no "?" is
    // added.
    val params = listOfNotNull(fecha?.let { "fecha=$it" }, slot?.let { "slot=$it" })
    try {
        comida.value = Red.get("api/movil/anadir" + if (params.isEmpty()) "" else "?" + params.joinToString("&"))
        // A successful response replaces comida and clears any earlier error.
        error.value = null
    } catch (e: Exception) {
        // A failure is reported only when nothing was loaded yet. With data already on screen,
        // that data stays and the failure is not shown.
        if (comida.value == null) error.value = e.message
    }
}

internal suspend fun comidaRecargar(
    comida: MutableState<JsonObject?>, ruta: JsonObject?, error: MutableState<String?>
) {
    // Reuses the loaded data's own "fecha" and "slot", so a reload stays on the same day and slot.
    // With no data loaded there is nothing to reload.
    val c = comida.value ?: return
    comidaCargar(ruta, comida, error, c.s("fecha"), c.s("slot"))
}

/** POST JSON; null si error (ya vuelca el mensaje), en otro caso la respuesta. */
internal suspend fun comidaPost(error: MutableState<String?>, body: JsonObject): JsonObject? =
    try {
        // A response that carries an "error" field has that message copied into error but is still
        // returned. Callers therefore get a non-null object and must check error themselves; null
        // comes back only when the request throws.
        val r = Red.post("api/movil/anadir", body)
        r.s("error")?.let { error.value = it }
        r
    } catch (e: Exception) { error.value = e.message; null }

/** Navega a Comida con la fecha que corresponda (o ninguna si es hoy). */
fun comidaHecho(navegador: Navegador, comida: MutableState<JsonObject?>, fecha: String?) {
    // The date is stored only when it differs from the loaded "hoy". A date equal to today becomes
    // null, so Comida opens on today without a fixed date; any other date is kept, and null stays
    // null.
    ComidaEstado.fecha = fecha.takeIf { it != null && it != comida.value?.s("hoy") }
    ComidaEstado.vista = "comida"
    navegador.abrir("/comida")
}

/** Trabajo con spinner: marca [hacer], sube [ocupado], ejecuta y baja al acabar. */
internal fun comidaOcupar(
    scope: CoroutineScope, hacer: MutableState<String?>,
    ocupado: MutableState<Boolean>, etiqueta: String, bloque: suspend () -> Unit
) {
    // The label and the busy flag are set inside the coroutine, so they rise only once it starts.
    // finally lowers the flag on success, exception or cancellation, but exceptions from bloque
    // are not caught here. The label is not cleared afterwards; the next task sets its own label
    // or null.
    scope.launch {
        hacer.value = etiqueta; ocupado.value = true
        try { bloque() } finally { ocupado.value = false }
    }
}

/** Recalcula la comida con la corrección y la nota, mostrando el progreso mientras tanto. */
private fun recalcular(
    context: Context,
    comidaEstado: MutableState<String?>,
    ocupado: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String?>,
    enCurso: MutableState<Boolean>,
    corr: String,
    lineas: List<LineaEd>,
    nota: String,
) {
    // At the call site the screen's error state arrives as comidaEstado and the proposal state as
    // ocupado. The correction text, the proposal serialized as JSON text (received as nota) and
    // the edited lines all go to the five-argument recalcular.
    comidaOcupar(scope, progreso, enCurso, tx(context, "Recalculando…")) {
        recalcular(corr, nota, lineas, comidaEstado, ocupado)
    }
}

/** Guarda la comida con sus líneas, mostrando el progreso mientras tanto. */
private fun guardar(
    context: Context,
    comida: JsonObject,
    original: JsonObject,
    comidaEstado: MutableState<String>,
    ocupado: MutableState<String?>,
    navegador: Navegador,
    destino: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String?>,
    enCurso: MutableState<Boolean>,
    lineas: List<LineaEd>,
) {
    // The call site passes the loaded day as comida, the proposal as original, the tab state as
    // comidaEstado, the error state as ocupado and the day state as destino. All of these are
    // forwarded to the seven-argument guardar.
    comidaOcupar(scope, progreso, enCurso, tx(context, "Guardando…")) {
        guardar(comida, original, lineas, comidaEstado, ocupado, navegador, destino)
    }
}

/** Manda a analizar el texto escrito, mostrando el progreso mientras tanto. */
private fun leerTexto(
    context: Context,
    comidaEstado: MutableState<JsonObject?>,
    progreso: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    enCurso: MutableState<Boolean>,
    t: String,
) {
    // The call site passes the proposal state as comidaEstado. proponerTexto also receives the
    // progress label state, so it can update the overlay text while it works.
    comidaOcupar(scope, progreso, enCurso, tx(context, "La IA está leyendo lo que has escrito…")) {
        proponerTexto(t, error, context, progreso, comidaEstado)
    }
}

/** Lanza en segundo plano el análisis de las fotos elegidas junto con el texto. */
private fun analizarFotos(
    scope: CoroutineScope,
    context: Context,
    comidaEstado: MutableState<JsonObject?>,
    progreso: MutableState<String?>,
    enCurso: MutableState<Boolean>,
    error: MutableState<String?>,
    fotos: List<ComidaFotos.Foto>,
    t: String,
    raciones: Int?,
) {
    // Unlike the other wrappers, this one does not go through comidaOcupar: the busy flag and the
    // label are handed to proponerFotos itself. raciones arrives as null when the optional
    // quantity was empty or 0, because the caller keeps only values above zero.
    scope.launch { proponerFotos(fotos, context, t, raciones, enCurso, progreso, error, comidaEstado) }
}

/** Abre la comida elegida, mostrando el progreso mientras tanto. */
private fun elegirComida(
    context: Context,
    comida: JsonObject,
    comidaEstado: MutableState<String?>,
    navegador: Navegador,
    destino: MutableState<JsonObject?>,
    scope: CoroutineScope,
    progreso: MutableState<String?>,
    enCurso: MutableState<Boolean>,
    co: JsonObject,
) {
    // Used by the recent-meals rows. copiarComida gets the loaded day, the chosen meal, the error
    // state, the navigator and the day state.
    comidaOcupar(scope, progreso, enCurso, tx(context, "Un momento…")) {
        copiarComida(comida, co, comidaEstado, navegador, destino)
    }
}

/** Quita el favorito de la lista local al momento y después lo borra en segundo plano. */
private fun quitarFavorito(
    comida: JsonObject,
    scope: CoroutineScope,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    original: JsonObject?,
    a: JsonObject,
) {
    // The list is filtered by id before the server is told, so the star disappears at once. Every
    // entry whose "id" equals the tapped one is removed, not just the first.
    comidaEstado.value = con(
        comida,
        "favoritos" to JsonArray(objs(comida, "favoritos").filter { s(it, "id") != s(a, "id") }),
    )
    // ponerFavorito receives the tapped food, the error state, the day state and the preview
    // object.
    scope.launch { ponerFavorito(a, aviso, comidaEstado, original) }
}

/** Cierra la confirmación y borra la receta, mostrando el progreso mientras tanto. */
private fun borrarReceta(
    context: Context,
    confirmacion: MutableState<JsonObject?>,
    comida: JsonObject,
    comidaEstado: MutableState<JsonObject?>,
    aviso: MutableState<String?>,
    original: JsonObject?,
    scope: CoroutineScope,
    progreso: MutableState<String?>,
    enCurso: MutableState<Boolean>,
) {
    confirmacion.value = null
    comidaOcupar(scope, progreso, enCurso, tx(context, "Borrando la receta…")) {
        comidaAnadirBorrarReceta(comida, aviso, comidaEstado, original)
    }
}

/** Parte una ruta `/recipe?a=1&b=2` en sus parámetros. Los valores se decodifican de su codificación de URL. */
fun parametrosRuta(ruta: String): Map<String, String> = ruta.substringAfter('?', "")
    .split('&')
    .filter { '=' in it }
    .associate { pareja ->
        pareja.substringBefore('=') to URLDecoder.decode(pareja.substringAfter('='), "UTF-8")
    }

// Selector de tramo con su desplegable, flechas de día anterior/siguiente alrededor
// del día y un calendario para elegir la fecha.
@Composable
private fun DiaTramo(dia: JsonObject, onSelect: (String, String?) -> Unit) {
    val context = LocalContext.current
    val fecha = dia.s("fecha") ?: ""
    val hoy = dia.s("hoy") ?: ""
    val slot = dia.s("slot")
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val pickerOpenState = remember { mutableStateOf(false) }
    var pickerOpen by pickerOpenState
    // Tramos come from the data's "tramos" list. The label is the name of the one whose "clave"
    // matches the slot; if none matches, the raw slot key is shown, or an empty string when there
    // is no slot.
    val tramos = dia.objs("tramos")
    val nombre = tramos.firstOrNull { it.s("clave") == slot }?.s("nombre")
        ?: (slot ?: "")

    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(1.dp, BORDE, RoundedCornerShape(12.dp))
                    .clickable { menuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(nombre, color = Tinta.turquesa, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.UnfoldMore, contentDescription = null, tint = Tinta.turquesa, modifier = Modifier.size(16.dp))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = Color.White) {
                // Menu entries are listed in reverse of the order in the data. Picking one keeps
                // the current date and changes only the slot.
                tramos.reversed().forEach { tramo ->
                    DropdownMenuItem(
                        text = { Text(tramo.s("nombre") ?: "") },
                        onClick = { closeMenuAndSelect(onSelect, fecha, tramo, menuOpenState) }
                    )
                }
            }
        }
        // The weighted spacer pushes the date control to the right edge while keeping at least 4
        // dp between the two controls.
        Spacer(Modifier.weight(1f).widthIn(min = 4.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, BORDE, RoundedCornerShape(12.dp))
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is always enabled. The forward arrow is enabled and drawn dark only
            // when DiaCorto.hayDespues allows a later day.
            Box(
                modifier = Modifier.size(38.dp, 40.dp)
                    .clickable { moveDateBack(onSelect, fecha, hoy, slot ?: "") },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = tx(context, "Día anterior"))
            }
            // Un toque en el día abre el calendario.
            Text(
                DiaCorto.texto(context, fecha, hoy), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.widthIn(min = 78.dp).clickable { pickerOpen = true }.padding(vertical = 9.dp),
            )
            // Computed from the shown date and today. It controls both the forward arrow's
            // clickability and its tint.
            val hayDespues = DiaCorto.hayDespues(fecha, hoy)
            Box(
                modifier = Modifier.size(38.dp, 40.dp)
                    .clickable(enabled = hayDespues) { moveDateForward(onSelect, fecha, hoy, slot ?: "") },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = tx(context, "Día siguiente"),
                    tint = if (hayDespues) Tinta.negro else ComidaTinta.gris(0.75),
                )
            }
        }
    }

    // Solo se pueden elegir días hasta hoy.
    if (pickerOpen) {
        // tope is today's midnight in UTC, in epoch milliseconds. The picker reports each day as a
        // UTC-midnight value, so comparing with <= keeps today selectable and blocks later days.
        // If "hoy" does not parse, there is no limit; if the shown date does not parse, nothing
        // starts selected.
        val hoyLocal = hoy.runCatching { java.time.LocalDate.parse(this) }.getOrNull()
        val tope = hoyLocal?.atStartOfDay(java.time.ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
            ?: Long.MAX_VALUE
        val estado = androidx.compose.material3.rememberDatePickerState(
            initialSelectedDateMillis = fecha.runCatching {
                java.time.LocalDate.parse(this).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull(),
            selectableDates = object : androidx.compose.material3.SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= tope
            },
        )
        // There is no dismiss button: tapping outside only closes the picker. The shown date
        // changes only through "Listo".
        androidx.compose.material3.DatePickerDialog(
            onDismissRequest = { pickerOpen = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { onDatePicked(estado, pickerOpenState, fecha, onSelect, slot ?: "") }) { Text(tx(context, "Listo")) }
            },
        ) { androidx.compose.material3.DatePicker(state = estado) }
    }
}

private fun isMenuOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setMenuOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isPickerOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setPickerOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Closes the menu before reporting, and passes the current date together with the tramo's "clave",
 * which may be null.
 */
private fun closeMenuAndSelect(select: (String, String?) -> Unit, name: String, item: JsonObject, open: MutableState<Boolean>) { setMenuOpen(open, false); select(name, s(item, "clave")) }
/**
 * The moved date comes from DiaCorto.mover with -1 or +1 steps; its second argument is today's
 * date string, and the current slot key is kept.
 */
private fun moveDateBack(cambiar: (String, String) -> Unit, dia: String, tipo: String, tramo: String) { val previo = DiaCorto.mover(dia, tipo, -1); cambiar(previo, tramo) }
private fun moveDateForward(cambiar: (String, String) -> Unit, dia: String, tipo: String, tramo: String) { val siguiente = DiaCorto.mover(dia, tipo, 1); cambiar(siguiente, tramo) }
/**
 * Closes the picker first. It returns if nothing is selected, turns the UTC-midnight millis into
 * an ISO local date such as "2020-01-31", and skips the reload when that is the date already
 * shown.
 */
private fun onDatePicked(pickerState: DatePickerState, pickerOpen: MutableState<Boolean>, dia: String, cambiar: (String, String) -> Unit, tramo: String) { setPickerOpen(pickerOpen, false); val millis = pickerState.selectedDateMillis ?: return; val elegido = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString(); if (elegido == dia) return; cambiar(elegido, tramo) }
/** Pestañas del panel de añadir, en filas de tres; la activa va en negro. */
@Composable private fun PestanasAnadir(seleccionada: String, onSeleccionada: (String) -> Unit) { val context = LocalContext.current; val pestanas = listOf("habitual" to "\u2605 Habituales", "mios" to "\uD83D\uDCDA Mis alimentos", "bebida" to "\uD83E\uDD64 Bebidas", "buscar" to "Buscar", "texto" to "\u270f\ufe0f Escribir", "foto" to "\uD83D\uDCF7 Foto"); Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { pestanas.chunked(3).forEach { fila -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { fila.forEach { (id, titular) -> val activa = seleccionada == id; val chip = Modifier.weight(1f).clip(RoundedCornerShape(50)).background(if (activa) Color.Black else Color.White).then(if (activa) Modifier else Modifier.border(1.dp, BORDE, RoundedCornerShape(50))).clickable { onSeleccionada(id) }.padding(vertical = 8.dp); Box(chip, contentAlignment = Alignment.Center) { Text(tx(titular), color = if (activa) Color.White else Tinta.negro, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) } } } } } }

@Composable
private fun MenuCasa(texto: String, onAnadir: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ComidaTinta.espuma.copy(alpha = 0.35f))
            .border(
                1.dp, ComidaTinta.medio.copy(alpha = 0.3f),
                RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onAnadir)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            tx(context, "HOY TOCA EN CASA"),
            color = ComidaTinta.hondo,
            fontWeight = FontWeight.SemiBold ,
            fontSize = 11.sp,
            letterSpacing = 1.sp,
        )
        Text(
            texto, fontSize = 15.sp,
            fontWeight = FontWeight.Medium ,
        )
        Text(
            tx(context, "Búscalo abajo para añadirlo, o registra otra cosa."),
            color = SEC,
            fontSize = 12.sp,
        )
    }
}

/** Fila de alimento. */
@Composable
fun FilaAlimento(
    a: JsonObject,
    modifier: Modifier = Modifier,
    tocar: () -> Unit,
) {
    val context = LocalContext.current
    // Missing "gramos" counts as 0, which makes the calorie figure 0 too.
    val gramos = i(a, "gramos") ?: 0
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(
                1.dp, ComidaTinta.gris(0.88),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = tocar)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The photo path is built from the food's id and its "fotoKey"; a missing id becomes an
        // empty string.
        ComidaImagen(
            rutaFotoAlimento(
                s(a, "id") ?: "",
                s(a, "fotoKey"),
            ),
            40.dp,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Medium )) {
                        append("＋ ${s(a, "nombre") ?: ""}")
                    }
                    val marca = s(a, "marca")
                    if (marca != null) {
                        withStyle(SpanStyle(color = SEC)) { append(" · $marca") }
                    }
                },
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val unidad = s(a, "unidad") ?: "g"
            // Integer arithmetic, so the result truncates. For example, kcal100 52 at 150 g gives
            // 7800 / 100 = 78; with kcal100 33 at 50 g, 1650 / 100 gives 16. The unit falls back
            // to "g".
            val kcal = ((i(a, "kcal100") ?: 0) * gramos) / 100
            val nota = s(a, "nota")?.let { " · $it" } ?: ""
            Text(
                "$gramos $unidad · $kcal kcal$nota",
                color = SEC,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Habituales(
    comida: JsonObject,
    onAlimentoClick: (JsonObject) -> Unit,
    onComidaClick: (JsonObject) -> Unit,
    onToggleFavorito: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    // Nombre del tramo actual (según "slot"), en minúsculas, para los rótulos.
    val tramo = comida.objs("tramos")
        .firstOrNull { it.s("clave") == comida.s("slot") }
    // Lowercased name of the tramo whose "clave" matches the current slot, used in the box titles.
    // It is an empty string when no tramo matches.
    val sub = tramo?.s("nombre")?.lowercase() ?: ""
    val favoritos = comida.objs("favoritos")

    // The favorites box appears only when there is at least one favorite.
    if (favoritos.isNotEmpty()) {
        CajaRotulo(tx(context, "★ Favoritos")) {
            for (fav in favoritos) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilaAlimento(fav, Modifier.weight(1f)) { onAlimentoClick(fav) }
                    // The star is a separate 34 dp tap target next to the row. In this screen,
                    // tapping it goes to quitarFavorito, which removes the food from the list
                    // immediately.
                    Box(
                        Modifier
                            .size(34.dp)
                            .clickable { onToggleFavorito(fav) },
                        contentAlignment = Alignment.Center,
                    ) {
                        val nombre = fav.s("nombre") ?: ""
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = fmt(tx(context, "Quitar %@ de favoritos"), nombre),
                            tint = Color(0xFFF59E1A),
                        )
                    }
                }
            }
        }
    }
    CajaRotulo(fmt(tx(context, "Lo que sueles tomar · %@"), sub)) {
        val recientes = comida.objs("alimentosRecientes")
        // The empty-state hint and the loop are independent: with no items only the hint shows,
        // and with items only the rows show.
        if (recientes.isEmpty()) {
            Text(
                tx(context, "Nada todavía. Aparecerán los alimentos que más repites, con la cantidad que sueles poner."),
                color = SEC, fontSize = 15.sp,
            )
        }
        for (item in recientes) {
            FilaAlimento(item) { onAlimentoClick(item) }
        }
    }
    CajaRotulo(fmt(tx(context, "Comidas recientes · %@"), sub)) {
        val comidas = comida.objs("comidasRecientes")
        if (comidas.isEmpty()) {
            Text(tx(context, "Nada todavía."), color = SEC, fontSize = 15.sp)
        }
        for (item in comidas) {
            // Recent meals use a 36 dp image and the shared light border; tapping one copies that
            // meal through onComidaClick.
            FilaPlato(
                item.s("nombre") ?: "",
                item.s("detalle") ?: "",
                item.s("fotoUrl"),
                36, BORDE,
            ) { onComidaClick(item) }
        }
    }
}

// The Mios composable draws the "Dar de alta" button, the user's own recipes and foods,
// and the button that opens their editor.
// Declared in other parts of this file: FilaAlimento, FilaPlato, onCreateClick, onEditClick.

@Composable
private fun Mios(comida: JsonObject, onAlimentoClick: (JsonObject) -> Unit, onRecetaClick: (JsonObject) -> Unit,
                 onNavigate: (String) -> Unit, onRecetaDelete: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    // Local toggle for the inline creation form. It is forgotten when the tab is left, because
    // Mios then leaves composition.
    var creando by remember { mutableStateOf(false) }
    // «Dar de alta»
    Row(cristal(Modifier.fillMaxWidth()).clickable { creando = !creando }
        .padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Add, null, Modifier.size(20.dp)); Spacer(Modifier.width(6.dp))
        Text(tx(ctx, "Dar de alta"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    // A successful creation closes the form and opens the quantity sheet for the new food through
    // onAlimentoClick.
    if (creando) CrearAlimento("") { nuevo -> creando = false; onAlimentoClick(nuevo) }
    // Mis recetas, por encima de Mis alimentos.
    CajaRotulo(tx(ctx, "Recetas"), tx(ctx, "＋ Nueva receta") to { onNavigate("/comida/recetas/nueva") }) {
        val recetas = comida.objs("recetas")
        if (recetas.isEmpty()) Text(tx(ctx, "Aún no tienes recetas. Crea una con «＋ Nueva receta» o, en Comida, ⋯ de una comida → «Guardar como receta nueva»."), color = SEC, fontSize = 15.sp)
        recetas.forEach { o ->
            val menu = remember { mutableStateOf(false) }
            // Each recipe row gets its own menu flag, remembered per row position in the list.
            Row(verticalAlignment = Alignment.CenterVertically) { // menú kebab
                FilaPlato(o.s("nombre") ?: "", o.s("detalle") ?: "", o.s("fotoUrl"), 44, Color.Black,
                    modifier = Modifier.weight(1f), onClick = { onRecetaClick(o) })
                Box(contentAlignment = Alignment.TopStart) {
                    Box(Modifier.size(34.dp, 44.dp).clickable { menu.value = true }, contentAlignment = Alignment.Center) {
                        Box(Modifier.size(21.dp).border(1.5.dp, SEC, androidx.compose.foundation.shape.CircleShape), contentAlignment = Alignment.Center) { Text("···", color = SEC, fontSize = 11.sp) }
                    }
                    // "Editar" navigates to the recipe editor path using the recipe's id. "Borrar"
                    // goes to onRecetaDelete, which in this screen opens the confirmation dialog.
                    MenuNiveles(expanded = menu.value, cerrar = { menu.value = false }, raiz = { listOf(
                        Entrada(tx(ctx, "Editar"), Icons.Filled.Edit, accion = { onNavigate("/comida/recetas/${o.s("id")}") }),
                        Entrada(tx(ctx, "Borrar"), Icons.Filled.Delete, rojo = true, accion = { onRecetaDelete(o) }))
                    })
                }
            }
        }
    }
    CajaRotulo(tx(ctx, "Alimentos")) {
        val mios = comida.objs("misAlimentos")
        if (mios.isEmpty()) Text(tx(ctx, "Aún no has dado de alta ninguno."), color = SEC, fontSize = 15.sp)
        // Own foods open the same quantity sheet as any other food row.
        mios.forEach { o -> FilaAlimento(o) { onAlimentoClick(o) } }
    }
    // «Editar mis alimentos y recetas»: botón con degradado al final.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brush.horizontalGradient(listOf(ComidaTinta.medio, ComidaTinta.claro)))
        .clickable { onNavigate("/comida/alimentos") }.padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
        // The gradient button at the end navigates to /comida/alimentos.
        Text(tx(ctx, "✏️ Editar mis alimentos y recetas"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CampoBuscar(placeholder: String, q: String, onQ: (String) -> Unit, onR: (List<JsonObject>) -> Unit, onC: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The pending search job is local to each search field, so the drinks field and the Buscador
    // field never cancel each other.
    var job by remember { mutableStateOf<Job?>(null) }
    BasicTextField(q,
        { n -> onQ(n)
            // Each keystroke cancels the pending search; under two characters the results are cleared
            job?.cancel()
            // Under two non-blank characters the results are emptied and the spinner stops. For
            // example, " a " trims to one character and clears the list.
            if (n.trim().length < 2) {
                onR(emptyList()); onC(false)
            } else {
                // The searching flag is raised before the job starts, so "Buscando…" appears
                // during the wait as well as during the request.
                onC(true)
                // The 350 ms wait debounces typing; a cancel during the wait means no search runs
                // for that text.
                job = scope.launch { campoBuscarBusqueda(onC, n, onR) }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp).clip(RoundedCornerShape(6.dp)).background(Color.White)
            .border(0.6.dp, ComidaTinta.gris(0.86), RoundedCornerShape(6.dp)),
        textStyle = TextStyle(Tinta.negro, 17.sp),
        singleLine = true,
        cursorBrush = SolidColor(ComidaTinta.medio),
        decorationBox = { campo ->
            Box(Modifier.padding(8.dp, 6.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the actual field only while the query is empty.
                if (q.isEmpty()) Text(placeholder, color = ComidaTinta.gris(0.75), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                campo()
            }
        }
    )
}

// The drink section: a search field, then either the search results
// (from two typed characters on) or the list of drinks saved by the user,
// each row tappable.
@Composable
private fun ColumnScope.bebidasContenido(
    ctx: Context, datos: JsonObject,
    busqueda: MutableState<String>, resultados: MutableState<List<JsonObject>>,
    buscando: MutableState<Boolean>, onBebida: (JsonObject) -> Unit,
    onAnadirAgua: () -> Unit,
) {
    // The field's callbacks write straight into the states held by ComidaAnadir, so query, results
    // and spinner survive tab switches.
    CampoBuscar(
        tx(ctx, "Buscar bebida o alimento"), busqueda.value, { busqueda.value = it },
        { resultados.value = it }, { buscando.value = it }
    )
    // Uses the same two-character threshold as CampoBuscar. Results and the saved drinks list
    // therefore swap at exactly the point where searching starts or stops.
    if (busqueda.value.trim().length >= 2) {
        if (buscando.value) Text(tx(ctx, "Buscando…"), color = SEC, fontSize = 12.sp)
        resultados.value.forEach { obj -> FilaAlimento(obj) { onBebida(obj) } }
        // The no-results hint waits until the search has finished, so it does not flash while a
        // request is pending.
        if (resultados.value.isEmpty() && !buscando.value)
            Text(
                tx(
                    ctx,
                    "No hay resultados. Puedes darla de alta en «Mis alimentos» con «Dar de alta» (marca «Es líquido»)."
                ),
                color = SEC,
                fontSize = 15.sp
            )
    } else {
        // Bloque «añadir agua»: acceso directo para añadir 250 ml de agua.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, ComidaTinta.gris(0.85), RoundedCornerShape(14.dp))
                .clickable(onClick = onAnadirAgua)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                tx(ctx, "💧 Añadir agua · 250 ml"),
                color = Color(0xFF3FCFB4), fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // Drinks the user saved come from the day data's "bebidas". They appear below the water
        // shortcut, and tapping one opens the quantity sheet.
        val bebidas = objs(datos, "bebidas")
        if (bebidas.isEmpty())
            Text(
                tx(
                    ctx,
                    "No hay bebidas dadas de alta. Crea una con «Dar de alta» marcando «Es líquido»."
                ),
                color = SEC,
                fontSize = 15.sp
            )
        bebidas.forEach { obj -> FilaAlimento(obj) { onBebida(obj) } }
    }
}

@Composable
private fun ColumnScope.BotonDato(
    etiqueta: String, pulsado: Boolean, color: Color, fondo: Color,
    onClick: () -> Unit, compacto: Boolean = false,
) {
    val bg = if (pulsado) color.copy(alpha = if (compacto) 0.22f else 0.35f) else fondo
    val par = if (pulsado) color else Color.Black
    val limite = RoundedCornerShape(if (compacto) 10.dp else 14.dp)
    Box(
        modifier = if (compacto) Modifier.weight(1f).clip(limite)
            .background(bg).border(1.5.dp, par, limite).clickable(onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 5.dp)
        else Modifier.fillMaxWidth().clip(limite).background(bg)
            .border(1.5.dp, par, limite).clickable(onClick = onClick).padding(15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            etiqueta,
            color = if (pulsado) color else Color.Black,
            fontSize = if (compacto) 13.sp else 17.sp,
            fontWeight = if (pulsado) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

@Composable
private fun Buscador(comida: JsonObject, onSelect: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    // All four states are local, so leaving the search tab discards the query, results and
    // creation form.
    var texto by remember { mutableStateOf("") }
    var resultados by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var buscando by remember { mutableStateOf(false) }
    var creando by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        CampoBuscar(tx(ctx, "Alimento, marca o código de barras"), texto, { texto = it },
            { resultados = it }, { buscando = it })
        if (buscando) Text(tx(ctx, "Buscando…"), color = SEC, fontSize = 12.sp)

        val recientes = objs(comida, "alimentosRecientes")
        // Recently logged foods are shown only while the query is shorter than two characters.
        // Results are emptied under that length, so recents and results never appear together.
        if (texto.trim().length < 2 && recientes.isNotEmpty()) {
            Text(tx(ctx, "REGISTRADOS RECIENTEMENTE"), color = SEC, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            for (r in recientes) FilaAlimento(r) { onSelect(r) }
        }
        for (r in resultados) FilaAlimento(r) { onSelect(r) }

        // The create link appears only after a search has finished for a query of two or more
        // characters. Its wording depends on whether any results came back, and tapping it toggles
        // the form.
        if (texto.trim().length >= 2 && !buscando) {
            val label = tx(ctx, if (resultados.isEmpty()) "No hay resultados: crear alimento nuevo" else "No está: crear alimento nuevo")
            Text(label, fontSize = 15.sp, textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { creando = !creando })
        }
        // The form's name starts with the query text as it was when the form opened. A new food is
        // reported through onSelect, which opens the quantity sheet.
        if (creando) CrearAlimento(texto) { nuevo -> creando = false; onSelect(nuevo) }
    }
}

@Composable
private fun CampoNum(etiqueta: String, valor: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tx(etiqueta), color = SEC, fontSize = 12.sp)
        OutlinedTextField(value = valor, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White))
    }
}

// Builds the form that lets the user create a new food: its name, brand, nutritional
// values and whether it counts as liquid.
@Composable
fun CrearAlimento(nombreInicial: String, creado: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The name is seeded from nombreInicial only once. If the argument changes while the form
    // stays open, the field keeps what it already had.
    val nombre = remember { mutableStateOf(nombreInicial) }
    val marca = remember { mutableStateOf("") }
    // Six raw strings, indexed in the same order as etiquetas. Parsing and checking are left to
    // crearAlimentoGuardar.
    val macros = remember { mutableStateListOf("", "", "", "", "", "") } // kcal, p, c, f, fib, racion
    val liquido = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val creando = remember { mutableStateOf(false) }
    val etiquetas = listOf("kcal", "Proteína (g)", "Hidratos (g)", "Grasa (g)", "Fibra (g)", "Ración habitual (g)")

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, ComidaTinta.gris(0.85), RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tx(ctx, "Alimento nuevo (valores por 100 g, de la etiqueta)"),
            fontSize = 15.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(nombre.value, { nombre.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(tx(ctx, "Nombre")) }, singleLine = true)
        OutlinedTextField(marca.value, { marca.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(tx(ctx, "Marca (opcional)")) }, singleLine = true)
        // Rejilla de 2 columnas con los 6 valores nutricionales.
        etiquetas.indices.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // indices.chunked(2) gives [0,1], [2,3], [4,5], so the six fields form three rows.
                // Each field writes back to the same index in macros.
                fila.forEach { i ->
                    CampoNum(etiquetas[i], macros[i], Modifier.weight(1f)) { macros[i] = it }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tx(ctx, "Es líquido (cuenta para el objetivo de líquido)"), fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            Checkbox(checked = liquido.value, onCheckedChange = { liquido.value = it },
                colors = CheckboxDefaults.colors(checkedColor = ComidaTinta.medio))
        }
        // Shows the message crearAlimentoGuardar leaves in error, in red.
        error.value?.let { Text(it, fontSize = 12.sp, color = Color.Red) }
        BotonNegro(
            tx(ctx, if (creando.value) "Creando…" else "Crear alimento"),
            creando.value
        ) {
            // crearAlimentoGuardar receives every form state, including creando, and the creado
            // callback for the new food.
            scope.launch { crearAlimentoGuardar(creado, creando, macros, nombre, marca, liquido, error) }
        }
    }
}

/** Campo de texto sobre fondo blanco redondeado (estilo app). */
@Composable
private fun CajaTexto(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    minH: Int,
) {
    val context = LocalContext.current
    // minH is a dp count. It sets the field's minimum height: 80 for the photo note and 110 for
    // the text description.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = minH.dp),
        placeholder = { Text(placeholder, color = ComidaTinta.gris(0.6)) },
        shape = RoundedCornerShape(12.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = ComidaTinta.medio,
                unfocusedBorderColor = BORDE,
            ),
    )
}

/** Botón principal turquesa (píldora). */
@Composable
private fun BotonTurquesa(
    texto: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = ComidaTinta.medio,
                contentColor = Color.White,
            ),
    ) {
        Text(texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Botón con icono + texto y borde discontinuo, para añadir fotos. */
@Composable
private fun BotonFotoMini(
    icono: ImageVector,
    etiqueta: String,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val borde = ComidaTinta.gris(0.8)
    // Border colour for the dashed outline.
    Column(
        modifier =
            Modifier
                .size(86.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .drawBehind {
                    // Modifier.border has no dash option, so the outline is drawn by hand: a 2 dp
                    // stroke with 6 dp dashes and 5 dp gaps. Its 14 dp corner radius matches the
                    // clip shape.
                    val radio = 14.dp.toPx()
                    drawRoundRect(
                        color = borde,
                        cornerRadius = CornerRadius(radio),
                        style =
                            Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                            ),
                    )
                }.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icono, contentDescription = null, modifier = Modifier.size(22.dp), tint = ComidaTinta.gris(0.3))
        Spacer(Modifier.height(5.dp))
        Text(etiqueta, color = ComidaTinta.gris(0.3), fontSize = 12.sp)
    }
}

@Composable
private fun RevisarPropuesta(
    p: JsonObject, guardando: Boolean,
    alRevisar: (String, List<LineaEd>, String) -> Unit,
    alGuardar: (List<LineaEd>) -> Unit,
    alVolver: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the proposal, so a new or recalculated proposal rebuilds every editable line and
    // discards edits made to the previous one.
    val lineas = remember(p) { p.objs("lineas").map { LineaEd(it) } }
    // The correction text is keyed on the proposal too, so it empties each time a new proposal
    // arrives.
    var pedido by remember(p) { mutableStateOf("") }

    // Each line uses "kcal100x" when present, otherwise "kcal100", otherwise 0, scaled by its
    // grams. For example, 200 kcal/100 at 150 g plus 50 kcal/100 at 200 g gives 300 + 100 = 400.
    // Because it is read during composition, edits to the grams show up here as they happen.
    val kcal = lineas.sumOf { (it.por100("kcal100x") ?: it.por100("kcal100") ?: 0.0) * it.gramos / 100 }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(ComidaTinta.gris(0.95)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            p.s("nombrePlato")?.let {
                Text(it, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = ComidaTinta.gris(0.3))
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // The total is rounded to the nearest whole kcal for display.
                Text("≈ ${Math.round(kcal).toInt()} kcal", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                val kMin = p.i("kcalMin")
                val kMax = p.i("kcalMax")
                // The likely range appears only when kcalMin and kcalMax differ. A missing bound
                // is printed as 0.
                if (kMin != kMax) {
                    Text(
                        "  " + fmt(
                            tx(context, "probable %lld–%lld"), kMin ?: 0, kMax ?: 0
                        ), fontSize = 15.sp, color = ComidaTinta.gris(0.3),
                    )
                }
            }

            // Each total is null if any line lacks that value. The macro line then appears only
            // when all three totals are known.
            val gP = revisarPropuestaMacro(lineas, "p100"); val gH = revisarPropuestaMacro(lineas, "hc100"); val gG = revisarPropuestaMacro(lineas, "g100")
            if (gP != null && gH != null && gG != null) {
                Text(
                    fmt(tx(context, "Proteína %@ g · Hidratos %@ g · Grasa %@ g"),
                        revisarPropuestaG(context, gP), revisarPropuestaG(context, gH), revisarPropuestaG(context, gG)),
                    fontSize = 15.sp, color = ComidaTinta.gris(0.25),
                )
            }

            // A badge shown only when the proposal's values were copied from a label.
            if (p.b("deEtiqueta")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, null, Modifier.size(14.dp), tint = ComidaTinta.medio)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        tx(context, "Valores copiados de la etiqueta"),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = ComidaTinta.medio,
                    )
                }
            }
            // Confidence arrives as a fraction and is shown as a rounded percentage: 0.85 becomes
            // 85 %, and a missing value shows 0.
            Text(
                fmt(tx(context, "%@ Confianza %lld %%."), p.s("comentario") ?: "", Math.round((p.d("confianza") ?: 0.0) * 100)),
                fontSize = 12.sp, color = ComidaTinta.gris(0.3),
            )
        }

        // Ingredientes editables
        lineas.forEach { l ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.88), RoundedCornerShape(12.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail path comes from the line's food id and its "fotoKey".
                ComidaImagen(rutaFotoAlimento(l.foodId, l.o.s("fotoKey")), 32.dp)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // Name edits go straight into the line object, which is the same list handed
                    // to recalculation and saving.
                    BasicTextField(
                        value = l.nombre, onValueChange = { l.nombre = it },
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    )
                    val unidad = l.o.s("unidad") ?: "g"
                    // For example, brand M, 120 kcal per 100 and unit g give "M · 120 kcal/100 g".
                    // " · valores estimados" is appended when "origen" is "ia".
                    val origen = (l.o.s("marca")?.let { "$it · " } ?: "") + "${l.o.i("kcal100") ?: 0} kcal/100 $unidad" +
                        (if (l.o.s("origen") == "ia") " · " + tx(context, "valores estimados") else "")
                    val gMin = l.o.i("gramosMin"); val gMax = l.o.i("gramosMax")
                    // The grams range is appended only when gramosMin and gramosMax differ; a
                    // missing bound prints as 0.
                    val rango = if (gMin != gMax) {
                        origen + " · " + fmt(tx(context, "rango %ld–%ld %@"), gMin ?: 0, gMax ?: 0, unidad)
                    } else origen
                    Text(
                        rango, fontSize = 11.sp, color = SEC,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }
                BasicTextField(
                    value = "${l.gramos}", onValueChange = { valor ->
                        l.gramos = valor.filter(Char::isDigit).take(5).toIntOrNull() ?: 0
                    },
                    modifier = Modifier.width(56.dp).clip(RoundedCornerShape(6.dp)).background(Color.White)
                        .border(1.dp, BORDE, RoundedCornerShape(6.dp)).padding(4.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text(" ${l.o.s("unidad") ?: "g"}", fontSize = 13.sp)
            }
        }

        // Corrección por texto
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFFFFAEB)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                tx(context, "¿Se ha equivocado? Escribe aquí lo que es de verdad"),
                fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color(0xFF804D0D),
            )
            OutlinedTextField(
                value = pedido, onValueChange = { pedido = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tx(context, "Ej.: 410 g de puré de lentejas")) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                ),
            )
            Button(
                onClick = { alRevisar(pedido, lineas, p.toString()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !guardando,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97805)),
            ) { Text(tx(context, "↻ Recalcular")) }
            Text(
                tx(context, "Tus cantidades se respetan tal cual: la IA solo pone los valores del alimento que tú digas. Pon 0 en lo que no quieras guardar."),
                fontSize = 12.sp, color = Color(0xFF804D0D),
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Saving sends the edited lines themselves, including their names and grams; the
                // button shows "Guardando…" while busy.
                BotonNegro(tx(context, if (guardando) "Guardando…" else "✓ Guardar"), guardando) {
                    alGuardar(lineas)
                }
            }
            // "Otra vez" clears the proposal. The input form then comes back freshly composed, so
            // earlier text and photos are gone.
            OutlinedButton(onClick = alVolver, shape = RoundedCornerShape(17.dp), modifier = Modifier.height(56.dp)) {
                Text(tx(context, "Otra vez"), color = Tinta.negro)
            }
        }
    }
}

private fun revisarPropuestaLambda2(revisarPropuesta: androidx.compose.runtime.MutableState<String>): String {
    return revisarPropuesta.value
}

private fun revisarPropuestaMacro(revisarPropuestaCandidatos: List<LineaEd>, clave: String): Double? {
    // Suma el macro de cada alimento según sus gramos. Si cualquier alimento no tiene
    // valor conocido (null), devuelve null.
    if (revisarPropuestaCandidatos.any { it.por100(clave) == null }) return null
    // Grams-weighted sum. For example, 10 g/100 at 200 g plus 2 g/100 at 50 g gives 20 + 1 = 21.
    // An empty list sums to 0.0, not null.
    return revisarPropuestaCandidatos.sumOf { (it.por100(clave) ?: 0.0) * it.gramos / 100.0 }
}

// Formatea un total de macro: sin decimales si ≥100, 1 decimal si no; coma decimal salvo en inglés.
private fun revisarPropuestaG(context: android.content.Context, v: Double): String {
    // Locale.US guarantees a '.' that the replace below can find. For example, 12.345 gives "12.3"
    // (or "12,3" outside English), while 150.6 gives "151" with no decimals.
    val txt = if (v >= 100) Math.round(v).toString() else String.format(java.util.Locale.US, "%.1f", v)
    return if (Idioma.en(context)) txt else txt.replace('.', ',')
}

private fun revisarPropuestaLambda8_2_2_0(revisarPropuestaCandidatos: List<LineaEd>, revisarPropuesta: androidx.compose.runtime.MutableState<String>, entrada: kotlinx.serialization.json.JsonObject, onConfirmar: (String, List<LineaEd>, String) -> Unit) {
    val lineasJson = revisarPropuesta.value
    val explicacion = s(entrada, "texto") ?: ""
    onConfirmar(lineasJson, revisarPropuestaCandidatos, explicacion)
}

private fun comidaAnadirLambda3(vistaComida: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, it: kotlinx.serialization.json.JsonObject?) {
    vistaComida.value = it
}

internal fun comidaAnadirLambda6(logJustificacionError: androidx.compose.runtime.MutableState<String?>, partes: String?) {
    logJustificacionError.value = partes
}

private fun comidaAnadirLambda9(catalogoEdit: androidx.compose.runtime.MutableState<String>, it: String) {
    catalogoEdit.value = it
}

internal fun comidaAnadirLambda15(catalogoCategoria: androidx.compose.runtime.MutableState<String>, it: String) {
    catalogoCategoria.value = it
}

internal fun comidaAnadirLambda18(catalogoEdit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    catalogoEdit.value = e
}

private fun comidaAnadirLambda21(catalogoEdit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    catalogoEdit.value = e
}

private fun comidaAnadirLambda24(eliminarCatalogo: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    eliminarCatalogo.value = e
}

internal fun comidaAnadirLambda27(buscarCodigoError: androidx.compose.runtime.MutableState<String?>, msg: String?) {
    buscarCodigoError.value = msg
}

private fun comidaAnadirLambda30(itemComida: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, e: kotlinx.serialization.json.JsonObject) {
    itemComida.value = e
}

private fun campoBuscarLambda2(jobBusqueda: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>, job: kotlinx.coroutines.Job) {
    jobBusqueda.value = job
}

private fun bebidasLambda2(adicion: androidx.compose.runtime.MutableState<String>, it: String) {
    adicion.value = it
}

private fun bebidasLambda5(detalle: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>?>, resultados: List<kotlinx.serialization.json.JsonObject>?) {
    detalle.value = resultados
}

private fun buscadorLambda2(detalleCogido: androidx.compose.runtime.MutableState<String>, it: String) {
    detalleCogido.value = it
}

private fun buscadorLambda5(detallePorCantidad: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>?>, candidatos: List<kotlinx.serialization.json.JsonObject>?) {
    detallePorCantidad.value = candidatos
}

private fun crearAlimentoLambda2(crearNombre: androidx.compose.runtime.MutableState<String>, it: String) {
    crearNombre.value = it
}

private fun crearAlimentoLambda5(crearError: androidx.compose.runtime.MutableState<String>, it: String) {
    crearError.value = it
}

internal fun crearAlimentoLambda12(histAlim: androidx.compose.runtime.MutableState<String>, q: String) {
    histAlim.value = q
}

private fun cantidadAlimentoLambda3(gramosEd: MutableFloatState, it: Float) {
    gramosEd.floatValue = it
}

internal fun cantidadAlimentoLambda6(histEd: androidx.compose.runtime.MutableState<Boolean?>, q: Boolean?) {
    histEd.value = q
}

private fun cantidadAlimentoLambda9(edit: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>, it: kotlinx.serialization.json.JsonObject?) {
    edit.value = it
}

private fun entradaIALambda2(consejosIA: androidx.compose.runtime.MutableState<String>, it: String) {
    consejosIA.value = it
}

private fun entradaIALambda5(consejosIA: androidx.compose.runtime.MutableState<String>, it: String) {
    consejosIA.value = it
}

private fun revisarPropuestaLambda3(revisarPropuesta: androidx.compose.runtime.MutableState<String>, it: String) {
    revisarPropuesta.value = it
}

// One dish row: image, name and description; the whole row is clickable.
@Composable
private fun FilaPlato(
    nombre: String,
    descripcion: String,
    fotoUrl: String?,
    fotoTamanoDp: Int,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {

    val contexto = LocalContext.current
    val borderShape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(borderShape)
            .background(Color.White)
            .border(1.dp, borderColor, borderShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ComidaImagen(
            fotoUrl, fotoTamanoDp.dp
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment=Alignment.Start) {
            // The "＋" prefix matches FilaAlimento, marking the row as something that can be added.
            Text(
                text = "＋ ${nombre}",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The description may wrap to two lines, while the name is cut to one.
            Text(
                text = descripcion,
                color = SEC,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

// ── CantidadAlimento ──────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CantidadAlimento(
    a: JsonObject,
    boton: String,
    cerrar: () -> Unit,
    onDescartar: () -> Unit = {},
    onGuardar: ((JsonObject) -> Unit)? = null,
    onUnidad: ((String) -> Unit)? = null,
    anadir: (Int) -> Unit,
) {

    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Grams start at the food's "gramos", or 100 if it has none. The quantity field strips
    // non-digits and keeps the previous value when nothing parseable is left. Deleting the last
    // digit of "5" therefore leaves 5, and a number too large for Int is also ignored.
    val gramosS = remember { mutableFloatStateOf((a.i("gramos") ?: 100).toFloat()) }
    var gramos by gramosS

    val favoritoS = remember {

        // Tri-state flag: null when the food has no "favorito" field, which hides the star,
        // otherwise its true or false value.
        mutableStateOf<Boolean?>(if (a["favorito"] != null) a.b("favorito") else null)

    }
    var favorito by favoritoS

    var editado by remember { mutableStateOf<JsonObject?>(null) }

    var editando by remember { mutableStateOf(false) }

    // Tras guardar una edición se muestra la versión editada del alimento
    val alimento = editado ?: a

    // After an edit is saved, the unit, the calories and the title are read from the edited
    // version.
    val unidad = alimento.s("unidad") ?: "g"

    // The displayed calories are kcal100 times grams divided by 100, rounded to the nearest whole
    // number. For example, 52 at 150 gives 78.
    val kcal100 = alimento.i("kcal100") ?: 0

    ModalBottomSheet(

        onDismissRequest = cerrar,

        containerColor = Tinta.papel

    ) {

        Column(

            modifier = Modifier.fillMaxWidth().padding(24.dp),

            verticalArrangement = Arrangement.spacedBy(16.dp)

        ) {

            Row(

                modifier = Modifier.fillMaxWidth(),

                verticalAlignment = Alignment.CenterVertically,

                horizontalArrangement = Arrangement.spacedBy(12.dp)

            ) {

                Text(

                    text = alimento.s("nombre") ?: "",

                    style = MaterialTheme.typography.headlineMedium,

                    modifier = Modifier.weight(1f)

                )

                // Solo se puede marcar como favorito si el alimento trae ese campo
                if (favorito != null) {

                    // The local flag flips first so the star changes at once.
                    // cantidadAlimentoFavorito then receives the new value together with the food
                    // and the grams and favourite states.
                    IconButton(onClick = {
                        favorito = favorito != true
                        scope.launch { cantidadAlimentoFavorito({}, favorito == true, alimento, gramosS, favoritoS) }
                    }) {

                        Icon(
                            imageVector = if (favorito == true) Icons.Filled.Star else Icons.Outlined.Star,
                            contentDescription = "Alternar favorito"
                        )

                    }

                }

            }

            // Calorías para la cantidad elegida
            Text(

                text = "${(kcal100 * gramos / 100f).roundToInt()} kcal",

                style = MaterialTheme.typography.titleLarge

            )

            // Selector de cantidad
            OutlinedTextField(

                value = gramos.toInt().toString(),

                onValueChange = {
                    gramos = (it.filter { char -> char.isDigit() }.toIntOrNull() ?: gramos.toInt()).toFloat()
                },

                modifier = Modifier.fillMaxWidth(),

                label = { Text("Cantidad") },

                suffix = { Text(unidad) },

                singleLine = true,

                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),

                shape = RoundedCornerShape(16.dp)

            )

            Button(

                onClick = {

                    scope.launch {

                        // The grams are truncated to an Int. anadir is a plain callback that is
                        // started from the sheet's coroutine scope.
                        anadir(gramos.toInt())

                    }

                },

                modifier = Modifier.fillMaxWidth(),

                shape = RoundedCornerShape(20.dp)

            ) {

                Text(boton, style = MaterialTheme.typography.labelLarge)

            }

            // Opens EditarAlimentoHoja on top of this sheet.
            TextButton(
                onClick = { editando = true },
                modifier = Modifier.fillMaxWidth()
            ) {

                Text("Editar alimento", style = MaterialTheme.typography.bodyMedium)

            }

            // onDescartar runs before cerrar. In this screen that starts a reload and then closes
            // the sheet.
            TextButton(
                onClick = {
                    onDescartar()
                    cerrar()
                },
                modifier = Modifier.fillMaxWidth()
            ) {

                Text(
                    "Descartar alimento personalizado",
                    style = MaterialTheme.typography.bodyMedium
                )

            }

        }

        Spacer(Modifier.height(40.dp))

    }

    if (editando) {

        // The editor gets the food currently shown and the current grams. Closing it just clears
        // editando.
        EditarAlimentoHoja(

            alimento,

            gramos.toInt(),

            { editando = false },

            { nuevo ->

                editado = nuevo

                // The saved version replaces the displayed food before onGuardar, if any, is told.
                onGuardar?.invoke(nuevo)

            },

            onUnidad?.let { cambiar ->

                { ruta: String ->

                    editando = false

                    // The unit route closes the editor and this sheet before navigating. When
                    // onUnidad is null, the editor gets null for this action.
                    cerrar()

                    cambiar(ruta)

                }

            }

        )

    }

}

@Composable
private fun EntradaIA(
    json: JsonObject,
    modo: String,
    cargando: Boolean,
    onNavegar: (String) -> Unit,
    onCalcularTexto: (String) -> Unit,
    onCalcularFotos: (List<ComidaFotos.Foto>, String, Int) -> Unit,
    onMensaje: (String) -> Unit,
) {
    val context = LocalContext.current
    // The text and photo tabs compose this form at the same place, so the typed text and the
    // photos carry over between them. When a proposal replaces the form, they are discarded.
    var texto by remember { mutableStateOf("") }
    var cantidadFoto by remember { mutableStateOf("") }
    val fotos = remember { mutableStateListOf<ComidaFotos.Foto>() }
    // Como mucho 6 fotos: las que sobran se descartan
    val pedir = rememberPedirFotos(onMensaje) { entrantes ->
        val hueco = maxOf(0, 6 - fotos.size)
        // Photos are capped at six, and extra incoming ones are dropped. For example, with 4 held
        // and 5 arriving, only the first 2 are added.
        fotos.addAll(entrantes.take(hueco))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The warning appears when no AI is available. In text mode, "iaApple" alone is enough to
        // hide it.
        if (!json.b("hayIA") && (modo != "texto" || !json.b("iaApple"))) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFFFFAEB))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    tx(
                        context,
                        "La IA no está configurada, así que no puedo identificar la comida por texto ni por foto. Conecta la tuya (Claude o Gemini) o da el permiso para usarla.",
                    ),
                    fontSize = 15.sp,
                    color = Color(0xFF8C590D),
                )
                // The warning's button goes to the AI settings route.
                BotonCristal(
                    tx(context, "Ajustes → IA e integraciones"),
                    Icons.Filled.Settings,
                ) { onNavegar("/ajustes/ia") }
            }
        }

        if (modo == "foto") {
            CajaTexto(
                texto,
                { texto = it },
                tx(
                    context,
                    "Explica la comida (opcional): «bulgur con pollo de HSN, me lo he comido entero», «con dos cucharadas de aceite»…",
                ),
                80,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tx(context, "Cantidad (opcional)"),
                    fontSize = 15.sp,
                    color = ComidaTinta.gris(0.3),
                    modifier = Modifier.weight(1f),
                )
                // Only digits are kept. An empty or 0 quantity reaches ComidaAnadir as 0, and
                // there it turns into null.
                OutlinedTextField(
                    value = cantidadFoto,
                    onValueChange = { nuevo -> cantidadFoto = nuevo.filter { it.isDigit() } },
                    modifier = Modifier.width(90.dp),
                    textStyle = TextStyle(textAlign = TextAlign.End),
                    placeholder = { Text("p. ej. 200") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                    ),
                )
                Text(" g", fontSize = 15.sp)
            }
            Text(
                tx(
                    context,
                    "Fotos: el plato, la tabla nutricional del envase, el peso en la báscula… Si hay etiqueta, se copian sus números tal cual.",
                ),
                fontSize = 12.sp,
                color = SEC,
            )
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The close badge removes a photo by its current index in the list.
                fotos.forEachIndexed { i, f ->
                    Box(Modifier.size(86.dp)) {
                        // A photo without a thumbnail shows as a plain grey tile.
                        val bmp = f.miniatura
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.size(86.dp).clip(RoundedCornerShape(14.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Box(Modifier.size(86.dp).clip(RoundedCornerShape(14.dp))
                                .background(ComidaTinta.gris(0.9)))
                        }
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                                .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
                                .clickable { fotos.removeAt(i) },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Close, null, Modifier.size(12.dp), tint = Color.White) }
                    }
                }
                // The camera and gallery tiles are hidden once six photos are held. The gallery is
                // asked for only the remaining count, for example 2 when 4 are held.
                if (fotos.size < 6) {
                    BotonFotoMini(Icons.Filled.CameraAlt, tx(context, "Cámara")) { pedir.camara() }
                    BotonFotoMini(Icons.Filled.PhotoLibrary, tx(context, "Galería")) { pedir.galeria(6 - fotos.size) }
                }
            }
            // Calculating needs at least one photo or at least three characters of trimmed text,
            // and is disabled while busy.
            val tieneContenido = fotos.isNotEmpty() || texto.trim().length >= 3
            // The button label counts the photos and uses the singular form for exactly one.
            BotonTurquesa(
                if (fotos.isEmpty()) tx(context, "Calcular")
                else fmt(
                    tx(context, if (fotos.size == 1) "Calcular con %ld foto" else "Calcular con %ld fotos"),
                    fotos.size,
                ),
                tieneContenido && !cargando,
            ) { onCalcularFotos(fotos.toList(), texto.trim(), cantidadFoto.toIntOrNull() ?: 0) }
        } else {
            CajaTexto(
                texto,
                { texto = it },
                tx(
                    context,
                    "Ej.: dos huevos revueltos, una tostada integral con tomate y aceite y un café con leche de avena",
                ),
                110,
            )
            // Text mode needs at least three non-blank characters, and the trimmed text is what
            // gets sent.
            BotonTurquesa(
                tx(context, "Calcular"),
                texto.trim().length >= 3 && !cargando,
            ) { onCalcularTexto(texto.trim()) }
        }
    }
}
