/*
 * Shows the user's supplement list and a bottom-sheet form for adding, editing, importing from a
 * product page, archiving and deleting one. ComidaSuplementos owns the screen state: the last
 * server response in `datos`, which successful requests replace, and the open form in `ficha`.
 * FichaSuplemento keeps its own copy of the form in a MutableState. FichaSuplementoHoja and the
 * small helpers edit that copy through copy(), and the actions post a JsonObject with an "accion"
 * key to the same endpoint. Form actions go through CoroutineScope.enviar, which marks the form
 * busy, then either shows the returned error or runs a follow-up and closes the sheet.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// ── Mis suplementos ─────────
// Lista de suplementos (nombre, marca, dosis, momento, adherencia a
// 30 días), añadir/editar vía ficha, importar desde enlace y archivados.

@Composable
fun ComidaSuplementos(ruta: String, nav: Navegador, datosPrueba: JsonObject? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Route parameters are parsed once per route value; the keys read below are "nuevo" and
    // "editar".
    val prms = remember(ruta) { parametrosRuta(ruta) }
    // The state holders are kept apart from their delegates so the archived list can replace the
    // data and the error from outside this function. The data starts from datosPrueba, so test
    // data renders at once.
    val datosS = remember { mutableStateOf(datosPrueba) }; var datos by datosS
    val falloS = remember { mutableStateOf<String?>(null) }; var fallo by falloS
    // Non-null while the form sheet is open; setting it back to null removes the sheet.
    var ficha by remember { mutableStateOf<FichaSup?>(null) }
    val archivadosVisiblesS = remember { mutableStateOf(false) }; var archivadosVisibles by archivadosVisiblesS

    // Returns the server's error text if there is one, otherwise null and replaces the shown data
    // with the response. On an exception it returns the exception's message, which may be null.
    suspend fun mandar(cuerpo: JsonObject): String? =
        try {
            // POSTs to the same path the initial load GETs, and a successful answer is taken as
            // the complete new screen data.
            val r = Red.post("api/movil/suplementos", cuerpo)
            val error = s(r, "error")
            // An "error" field takes precedence, so the shown data stays as it was.
            if (error != null) error
            else {
                // Replacing datos recomposes the list, so after a save the rows come straight from
                // this response without another GET.
                datos = r
                null
            }
        } catch (e: Exception) { e.message }

    // Keyed on the route, so a new deep link reloads and reopens the sheet. With test data the
    // network load is skipped, but the deep-link handling below still runs.
    LaunchedEffect(ruta) {
        // A failed load becomes the screen's error only when nothing is shown yet; with data
        // already present, the old list stays and no message appears.
        if (datosPrueba == null) try {
            datos = Red.get("api/movil/suplementos")
            // A successful reload clears an earlier load error.
            fallo = null
        } catch (e: Exception) { if (datos == null) fallo = e.message }
        // deep-links: ?nuevo=1 / ?editar=<id>
        datos?.let { d ->
            if (prms["nuevo"] == "1") ficha = FichaSup.nueva(objs(d, "momentos"))
            // Runs after the "nuevo" check, so when both keys are present the edit form wins. An
            // id not found in "lista" opens nothing, and archived items are not searched.
            prms["editar"]?.let { id ->
                objs(d, "lista").firstOrNull { s(it, "id") == id }
                    ?.let { ficha = FichaSup.de(it, objs(d, "momentos")) }
            }
        }
    }

    FondoFitXO {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
                .padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CabeceraComidaSub(tx(context, "Mis suplementos"), nav.atras)
            val d = datos
            // Three states: data (kept even if a later request failed), a load error with no data,
            // and a spinner while the first load is pending.
            if (d != null) {
                // The add action opens a blank form that carries the moments list from the current
                // data.
                CajaRotulo(
                    tx(context, "Lista"),
                    tx(context, "＋ Añadir") to { ficha = FichaSup.nueva(objs(d, "momentos")) },
                    true,
                ) {
                    val lista = objs(d, "lista")
                    // An empty list still shows the box and its add action, with a hint in place
                    // of rows.
                    if (lista.isEmpty()) Text(tx(context, "Todavía no tienes suplementos."), color = Tinta.gris, fontSize = 15.sp)
                    lista.forEach { item ->
                        // toda la fila abre la ficha para editar
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { ficha = FichaSup.de(item, objs(d, "momentos")) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ComidaImagen(s(item, "fotoUrl"), size = 40.dp, placeholder = "💊")
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                // Name in medium weight, then marca and dosis, each prefixed with
                                // " · " only when present, e.g. "Omega 3 · HSN · 1 cápsula" on one
                                // line.
                                Text(buildAnnotatedString {
                                    withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(s(item, "nombre").orEmpty()) }
                                    s(item, "marca")?.let { withStyle(SpanStyle(color = ComidaTinta.gris(0.6))) { append(" · $it") } }
                                    s(item, "dosis")?.let { withStyle(SpanStyle(color = Tinta.gris)) { append(" · $it") } }
                                }, fontSize = 15.sp, maxLines = 1)
                                // adherencia30 is read as a whole number. When it is absent the "
                                // · 30 d" part is left out; a value of 85 gives "<moment name> ·
                                // 30 d: 85 %".
                                val ad = i(item, "adherencia30")
                                Text(
                                    "${s(item, "momentoNombre").orEmpty()}" +
                                        (if (ad == null) "" else " · 30 d: $ad %"),
                                    color = Tinta.gris, fontSize = 12.sp,
                                )
                            }
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                null,
                                tint = ComidaTinta.gris(0.7),
                            )
                        }
                    }
                }
                // Archivados (desplegable)
                val archivadosLista = objs(d, "archivados")
                // The archived box appears only when there are archived items. Its header shows
                // the count, and its action toggles the section between "ver" and "ocultar".
                if (archivadosLista.isNotEmpty())
                    CajaRotulo(
                        fmt(tx(context, "📦 Archivados (%ld)"), archivadosLista.size),
                        tx(context, if (archivadosVisibles) "ocultar" else "ver") to
                            { archivadosVisibles = !archivadosVisibles },
                        true,
                    ) {
                        // Receives the state holders rather than their values, so its reactivate
                        // and delete calls can replace this screen's data and report errors here.
                        ListaSuplementosInactivos(archivadosLista, archivadosVisiblesS, scope, datosS, falloS, context)
                    }

                // Errors from later actions show under the lists while the data stays visible.
                fallo?.let { Text(it, color = Color.Red, fontSize = 15.sp) }
            } else if (fallo != null) {
                // Only reached when there is no data at all, so the error replaces the whole
                // content.
                Text(fallo ?: "", color = Tinta.grisTexto, fontSize = 13.sp, modifier = Modifier.padding(top = 60.dp))
            } else {
                Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ComidaTinta.medio)
                }
            }

        }
    }

    // Ficha del suplemento (alta/edición)
    ficha?.let { f ->
        FichaSuplemento(
            sup = f,
            onCerrar = { ficha = null },
            onGuardar = { mandar(it) },
            onImportar = { url ->
                try {
                    // Import is posted here rather than through mandar, because its answer becomes
                    // a form plus an optional message instead of only an error string.
                    val r = Red.post(
                        "api/movil/suplementos",
                        Red.obj("accion" to "importarUrl", "url" to url),
                    )
                    // Result pairs are (form to open, message). A server error gives (null,
                    // error); an answer without "lista" counts as an unreadable page and leaves
                    // datos untouched.
                    s(r, "error")?.let { null to it }
                        ?: if (r["lista"] == null) null to tx(context, "No he podido leer esa página.")
                        else {
                            // Only an answer carrying a list replaces the screen data.
                            datos = r
                            val lista = objs(r, "lista")
                            // The imported item is the one whose id equals the answer's top-level
                            // "id". Failing that, the largest id compared as text is used, so "9"
                            // is chosen over "10".
                            val sup = lista.firstOrNull { s(it, "id") == s(r, "id") }
                                ?: lista.maxByOrNull { s(it, "id").orEmpty() }
                            // The form is built with the extra true argument, and the answer's
                            // "aviso" travels as the message beside it.
                            sup?.let { FichaSup.de(it, objs(r, "momentos"), true) } to s(r, "aviso")
                        }
                } catch (e: Exception) { null to e.message }
            },
        )
    }

}

// Hoja de alta/edición de un suplemento, con la confirmación de eliminarlo.
@Composable
fun FichaSuplemento(
    sup: FichaSup,
    onCerrar: () -> Unit,
    onGuardar: suspend (JsonObject) -> String?,
    onImportar: suspend (String) -> Pair<FichaSup?, String?>,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the form keeps its own edits and a new `sup` from the caller
    // does not reset it while the sheet stays open.
    val supState = remember { mutableStateOf(sup) }
    // Shared busy flag: it blocks saving and the web import, and turns the save label and the Web
    // button into "…".
    val enviando = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val fotoMsg = remember { mutableStateOf<String?>(null) }
    val urlImportar = remember { mutableStateOf("") }
    val urlAbrir = remember { mutableStateOf("") }
    // Set by the Web button; the effect below consumes it and opens urlAbrir.
    val abrirWeb = remember { mutableStateOf(false) }
    val menuMomento = remember { mutableStateOf(false) }
    val confirmarEliminar = remember { mutableStateOf(false) }
    // Picker failures go to errorMsg, and the picked photos go to onFotos together with the form
    // state.
    val fotos = rememberPedirFotos({ errorMsg.value = it }) { onFotos(scope, ctx, onGuardar, enviando, errorMsg, supState, it) }
    // Dismissing the sheet calls onCerrar, which clears ficha in the screen and so removes this
    // composable.
    ModalBottomSheet(onCerrar, containerColor = Tinta.papel) {
        FichaSuplementoHoja(
            ctx, onCerrar, scope, onGuardar, supState, enviando, errorMsg, onImportar, urlImportar,
            OutlinedTextFieldDefaults.colors(), fotoMsg, fotos, urlAbrir, abrirWeb, menuMomento, confirmarEliminar,
        )
    }
    // «Web» abre la página del producto fuera de la app.
    LaunchedEffect(abrirWeb.value) {
        // The flag is reset before opening so the same button can fire again. The key changing
        // back to false restarts the effect, which then does nothing.
        if (abrirWeb.value) { abrirWeb.value = false; RutasApp.verFuera(ctx, urlAbrir.value) }
    }
    if (confirmarEliminar.value) {
        // Confirming sends "eliminar" with the id the sheet was opened with, and closes the sheet
        // once the server returns no error.
        AlertDialog(
            onDismissRequest = { confirmarEliminar.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarEliminar.value = false
                    scope.enviar(onGuardar, onCerrar, enviando, errorMsg, Red.obj("accion" to "eliminar", "id" to sup.id))
                }) { Text(tx(ctx, "Eliminar"), color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { confirmarEliminar.value = false }) { Text(tx(ctx, "Cancelar")) } },
            title = { Text(tx(ctx, "¿Eliminar del todo?")) },
        )
    }
}

/**
 * Builds the create-or-update body from the current form and sends it through enviar, so success
 * closes the sheet. A new form sends accion "crear" with a null id; an existing one sends
 * "actualizar" with its id. All editable fields are sent on each save, changed or not.
 */
private fun FichaSuplementoGuardar(
    sup: MutableState<FichaSup>,
    scope: CoroutineScope,
    pedir: suspend (JsonObject) -> String?,
    onCerrar: () -> Unit,
    enviando: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
) {
    // Read once: edits made while the request is in flight are not part of this body.
    val f = sup.value
    scope.enviar(
        pedir, onCerrar, enviando, errorMsg,
        Red.obj(
            "accion" to if (f.nuevo) "crear" else "actualizar",
            "id" to if (f.nuevo) null else f.id,
            "nombre" to f.nombre,
            "marca" to f.marca,
            "dosis" to f.dosis,
            "dosisRecomendada" to f.dosisRecomendada,
            "factor" to f.factor,
            "momento" to f.momento,
            "repetible" to f.repetible,
            "ingredientes" to f.ingredientes,
            "notas" to f.notas,
        ),
    )
}

// Enlace del producto y botón que trae sus datos y su foto a la ficha.
@Composable
private fun FichaSuplementoDesdeWeb(
    scope: CoroutineScope,
    importar: suspend (String) -> Pair<FichaSup?, String?>,
    context: Context,
    url: MutableState<String>,
    colors: TextFieldColors,
    leyendo: MutableState<Boolean>,
    sup: MutableState<FichaSup>,
    errorMsg: MutableState<String?>,
    fotoMsg: MutableState<String?>,
) {
    // Holds the address to import; the placeholder shows an example product page.
    Campo(colors, url.value, "https://www.hsnstore.com/\u2026", teclado = KeyboardType.Uri) { url.value = it }
    // importarFicha receives the busy flag, the URL, the form and both message holders, and runs
    // in the sheet's scope.
    Button(
        onClick = { scope.launch { importarFicha(importar, context, leyendo, url, sup, errorMsg, fotoMsg) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !leyendo.value && url.value.startsWith("http"),
        colors = ButtonDefaults.buttonColors(containerColor = ComidaTinta.medio),
    ) {
        Icon(Icons.Filled.AutoAwesome, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // The label switches to a reading message while the busy flag is set.
        Text(
            tx(context, if (leyendo.value) "Leyendo la web\u2026" else "Traer datos y foto"),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Menu callback: closes the menu first, then stores the option's "clave". An option without one
 * leaves the current moment unchanged.
 */
private fun FichaSuplementoElegirMomento(opcion: JsonObject, menuMomento: MutableState<Boolean>, sup: MutableState<FichaSup>) {
    menuMomento.value = false
    sup.value = sup.value.copy(momento = opcion.s("clave") ?: sup.value.momento)
}

// Posts the body to the server; returns the server's error message, or null on success.
// When the answer carries a "lista", it replaces the current state.
internal suspend fun comidaSuplementosMandar(
    cuerpo: MutableState<JsonObject?>, body: JsonObject
): String? = try {
    // Same endpoint as the screen's own requests, but this variant writes into a state holder
    // passed in.
    val res = Red.post("api/movil/suplementos", body)
    val error = res.s("error")
    if (error == null) {
        // A successful answer without "lista" is not treated as full screen data, so the state
        // keeps the previous response.
        if (res["lista"] != null) cuerpo.value = res
    }
    // Null here means success, whether or not the state was replaced.
    error
} catch (e: Exception) {
    e.message
}

// Rows of supplements that can be reactivated or deleted, shown only while the section is open.
@Composable
private fun ColumnScope.ListaSuplementosInactivos(
    deletados: List<JsonObject>,
    eliminadosAbierto: MutableState<Boolean>,
    cs: CoroutineScope,
    cuerpo: MutableState<JsonObject?>,
    eliminados: MutableState<String?>,
    context: Context,
) {


    // A closed section renders nothing; the open/close toggle lives in the caller's header.
    if (eliminadosAbierto.value) {
        deletados.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComidaImagen(s.s("fotoUrl"), 36.dp, placeholder = "💊")
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                    val nombre = s.s("nombre").orEmpty()
                    val marca = s.s("marca")?.let { " · $it" } ?: ""
                    // Name and brand share one line and are cut with an ellipsis when too long.
                    Text(text = "$nombre$marca", maxLines = 1, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis)
                    // The server's "detalle" text is shown as given, and is empty when absent.
                    Text(s.s("detalle").orEmpty(), color = Tinta.gris, fontSize = 12.sp)
                }
                TextButton(onClick = {
                    cs.launch {
                        // Runs in the screen's scope, so the request is not tied to this row's
                        // composition.
                        reactivarSuplemento(s, cuerpo, eliminados)
                    }
                }) {
                    Text(tx(context, "Reactivar"), color = Tinta.negro, fontSize = 12.sp)
                }
                Box(Modifier.size(36.dp)
                    .clickable {
                    cs.launch {
                        // Here a single tap launches the delete, without the confirmation dialog
                        // the form sheet uses.
                        eliminarSuplemento(s, cuerpo, eliminados)
                    }
                }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Delete, tx(context, "Eliminar"), tint = Color.Red) }
            }
        }
    }
}

// Hora actual en segundos.
fun ahora() = System.currentTimeMillis() / 1000

// El envío: `mandar` devuelve el error (o null); con error lo deja en `fallo`,
// si no llama a `luego` y, si `cerrarLuego`, cierra.
private fun CoroutineScope.enviar(
    mandar: suspend (JsonObject) -> String?,
    cerrar: () -> Unit,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>,
    cuerpo: JsonObject,
    cerrarLuego: Boolean = true,
    luego: () -> Unit = {}
) {
    launch {
        // Raised for the duration of the request; the form reads it to disable saving and show
        // "…".
        ocupado.value = true
        val ok = mandar(cuerpo)
        ocupado.value = false
        // A non-null result is the error text. Otherwise luego runs before cerrar, so local
        // updates such as clearing fotoUrl happen first, and with cerrarLuego false the sheet
        // stays open.
        if (ok != null) fallo.value = ok else { luego(); if (cerrarLuego) cerrar() }
    }
}

// Un taco: título opcional en mayúsculas arriba, tarjeta blanca con el contenido
// y pie opcional debajo.
@Composable
private fun Seccion(
    titulo: String?,
    pie: String? = null,
    contenido: @Composable () -> Unit
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (titulo != null) {
            // The title goes through tx before upper-casing, so the translated text is what
            // appears in capitals.
            Text(tx(titulo).uppercase(), fontSize = 12.sp, color = Tinta.gris,
                modifier = Modifier.padding(start = 4.dp))
        }
        // The clip comes before the background, so the white fill follows the 14 dp rounding.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            contenido()
        }
        // The footer is drawn outside the card, in the same grey as the title.
        if (pie != null) {
            Text(tx(pie), fontSize = 12.sp, color = Tinta.gris,
                modifier = Modifier.padding(horizontal = 4.dp))
        }
    }
}

// Un campo de texto a lo ancho con los colores dados; con `lineas` == 1 queda en una sola línea.
@Composable
private fun Campo(
    colores: TextFieldColors,
    valor: String,
    etiqueta: String,
    lineas: Int = 1,
    teclado: KeyboardType = KeyboardType.Text,
    enCambio: (String) -> Unit
) {
    // minLines equals lineas, so multi-line fields open at that height; a value of 1 also makes
    // the field single-line.
    OutlinedTextField(
        value = valor, onValueChange = enCambio,
        placeholder = { Text(tx(etiqueta)) }, singleLine = lineas == 1, minLines = lineas,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        colors = colores, modifier = Modifier.fillMaxWidth()
    )
}

// Crear desde una foto: toma la primera foto y, si trae JPEG, lanza la petición.
private fun onFotos(
    scope: CoroutineScope,
    context: Context,
    enviar: suspend (JsonObject) -> String?,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>,
    sup: MutableState<FichaSup>,
    fotos: List<ComidaFotos.Foto>
) {
    // Only the first photo is used. An empty list, or a first photo with no JPEG data, ends here
    // with no request.
    val jpeg = fotos.firstOrNull()?.jpeg ?: return
    // Hands the JPEG, the send function, the error holder and the form state to pedirFoto in the
    // sheet's scope.
    scope.launch { pedirFoto(context, jpeg, enviar, fallo, sup) }
}

/**
 * Small grey rounded text button. clickable comes before padding, so the whole padded pill is the
 * tap target.
 */
@Composable
private fun BotonGris(texto: String, alPulsar: () -> Unit) {
    val context = LocalContext.current
    Text(
        texto,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(ComidaTinta.gris(0.92))
            .clickable(onClick = alPulsar)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        fontSize = 12.sp,
    )
}

/**
 * Bottom sheet content of the supplement form: header with cancel/save, web import,
 * photo and web actions, product, dose, timing and composition sections, and the
 * archive and delete actions.
 */
@Composable
private fun ColumnScope.FichaSuplementoHoja(
    context: Context,
    onCerrar: () -> Unit,
    scope: CoroutineScope,
    pedir: suspend (JsonObject) -> String?,
    sup: MutableState<FichaSup>,
    enviando: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    importar: suspend (String) -> Pair<FichaSup?, String?>,
    urlImportar: MutableState<String>,
    colors: TextFieldColors,
    fotoMsg: MutableState<String?>,
    fotos: PedirFotos,
    urlAbrir: MutableState<String>,
    abrirWeb: MutableState<Boolean>,
    menuMomento: MutableState<Boolean>,
    confirmarEliminar: MutableState<Boolean>
) {
    // The content scrolls on its own so long forms fit the sheet, and the bottom padding keeps the
    // last actions clear of the edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Box(Modifier.fillMaxWidth()) {
            Text(
                text = tx(context, "Cancelar"),
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onCerrar),
                color = ComidaTinta.medio,
                fontSize = 17.sp
            )
            // Title priority: nuevo first, then importado, then plain editing.
            Text(
                text = tx(
                    context,
                    if (sup.value.nuevo) "Nuevo suplemento"
                    else if (sup.value.importado) "Revisa lo importado"
                    else "Editar suplemento"
                ),
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Saving needs a name of at least two characters and no request in flight.
            val puedeGuardar = !enviando.value && sup.value.nombre.trim().length >= 2
            // While a request is running the label becomes an ellipsis, and the tap stays disabled
            // until the name check and the busy flag allow it.
            Text(
                text = if (enviando.value) "\u2026"
                else tx(context, if (sup.value.nuevo) "A\u00f1adir" else "Guardar"),
                modifier = Modifier.align(Alignment.CenterEnd).clickable(enabled = puedeGuardar) {
                    FichaSuplementoGuardar(sup, scope, pedir, onCerrar, enviando, errorMsg)
                },
                color = if (puedeGuardar) ComidaTinta.medio else Tinta.gris,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Web import is offered only for a new supplement, and the form's busy flag doubles as its
        // reading flag.
        if (sup.value.nuevo) {
            Seccion(
                "Desde la web del producto",
                "Pega la URL de HSN, iHerb, Amazon o la marca. La IA rellena nombre, marca, dosis, composici\u00f3n y foto, y luego lo revisas. O rell\u00e9nalo a mano aqu\u00ed debajo."
            ) {
                FichaSuplementoDesdeWeb(scope, importar, context, urlImportar, colors, enviando, sup, errorMsg, fotoMsg)
            }
        }

        fotoMsg.value?.let {
            Text(text = it, color = Color(0xFFE67E00), fontSize = 13.sp)
        }

        // Photo and link actions need an existing supplement id, so they appear only when editing.
        if (!sup.value.nuevo) {
            Seccion(null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ComidaImagen(sup.value.fotoUrl, 72.dp, 14.dp, "\ud83d\udc8a")
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // "ver en la web" appears only when the form has a webUrl.
                            sup.value.webUrl?.let { webUrl ->
                                Text(
                                    text = tx(context, "ver en la web"),
                                    modifier = Modifier.clickable { RutasApp.verFuera(context, webUrl) },
                                    color = ComidaTinta.medio,
                                    fontSize = 12.sp
                                )
                            }
                            if (sup.value.fotoUrl != null) {
                                Text(
                                    text = tx(context, "quitar foto"),
                                    modifier = Modifier.clickable {
                                        // Removing the photo keeps the sheet open (cerrarLuego
                                        // false). On success it clears fotoUrl in the local form,
                                        // so the image and this link disappear without reopening.
                                        scope.enviar(
                                            pedir, onCerrar, enviando, errorMsg,
                                            Red.obj("accion" to "quitarFoto", "id" to sup.value.id),
                                            false
                                        ) {
                                            sup.value = sup.value.copy(fotoUrl = null)
                                        }
                                    },
                                    color = Color.Red,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            BotonGris("\ud83d\udcf7") { fotos.camara() }
                            // The gallery asks for one image, matching onFotos, which uses only
                            // the first.
                            BotonGris(tx(context, "\ud83d\uddbc\ufe0f Galer\u00eda")) { fotos.galeria(1) }
                            BotonGris(if (enviando.value) "\u2026" else tx(context, "\ud83c\udf10 Web")) {
                                // The button only stores the address and raises abrirWeb, and
                                // FichaSuplemento's effect does the opening. With no webUrl the
                                // stored address is empty.
                                urlAbrir.value = sup.value.webUrl ?: ""
                                abrirWeb.value = true
                            }
                        }
                    }
                }
            }
        }

        Seccion("Producto") {
            // Each field writes back a copy of the form, so the sheet recomposes with the new
            // value and the save check re-reads the name.
            Campo(colors, sup.value.nombre, "Nombre (Omega 3)") {
                sup.value = sup.value.copy(nombre = it)
            }
            Campo(colors, sup.value.marca, "Marca (HSN)") {
                sup.value = sup.value.copy(marca = it)
            }
        }

        Seccion("Dosis") {
            // Both dose fields are free text; the factor below is a separate number and is not
            // computed from them.
            Campo(colors, sup.value.dosisRecomendada, "Dosis recomendada (2 c\u00e1psulas)") {
                sup.value = sup.value.copy(dosisRecomendada = it)
            }
            Campo(colors, sup.value.dosis, "Tu dosis (1 c\u00e1psula)") {
                sup.value = sup.value.copy(dosis = it)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Whole factors show without decimals; others with up to two, without trailing zeros.
                val factorTexto = if (sup.value.factor % 1.0 == 0.0) {
                    sup.value.factor.toInt().toString()
                } else {
                    String.format(Locale.US, "%.2f", sup.value.factor).trimEnd('0')
                }
                // US formatting is used first so the decimal mark is always a dot. Outside English
                // it is then swapped for a comma, e.g. "1,5".
                val factorLocal = if (!Idioma.en(context)) factorTexto.replace('.', ',') else factorTexto
                Text(
                    text = fmt(tx(context, "Factor sobre la recomendada: %@"), factorLocal),
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp
                )
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ComidaTinta.gris(0.92))
                ) {
                    Box(
                        modifier = Modifier.size(44.dp, 32.dp).clickable {
                            // Steps of 0.25 with a floor of 0.1: from 0.25 the next tap gives 0.1,
                            // not 0, and a following plus gives 0.35.
                            sup.value = sup.value.copy(factor = maxOf(0.1, sup.value.factor - 0.25))
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Remove, "\u2212")
                    }
                    Box(
                        modifier = Modifier.size(44.dp, 32.dp).clickable {
                            // Capped at 4.0: from 3.9 a tap gives 4.0, not 4.15.
                            sup.value = sup.value.copy(factor = minOf(4.0, sup.value.factor + 0.25))
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Add, "+")
                    }
                }
            }
        }

        Seccion("Cu\u00e1ndo") {
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { menuMomento.value = true }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = tx(context, "Momento"),
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp
                    )
                    // Shows the moment's name, or the raw key when no entry in momentos has a
                    // matching "clave".
                    val momento = sup.value.momentos.firstOrNull { it.s("clave") == sup.value.momento }
                    Text(
                        text = momento?.s("nombre") ?: sup.value.momento,
                        color = Tinta.gris,
                        fontSize = 16.sp
                    )
                    Icon(Icons.Filled.UnfoldMore, null, Modifier.size(16.dp), Tinta.gris)
                }
                DropdownMenu(
                    expanded = menuMomento.value,
                    onDismissRequest = { menuMomento.value = false },
                    containerColor = Color.White
                ) {
                    // Options come from the form's own momentos list, and an option without
                    // "nombre" shows as an empty item.
                    for (opcion in sup.value.momentos) {
                        DropdownMenuItem(
                            text = { Text(opcion.s("nombre") ?: "") },
                            onClick = { FichaSuplementoElegirMomento(opcion, menuMomento, sup) }
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(text = tx(context, "Se puede volver a a\u00f1adir"), fontSize = 16.sp)
                    Text(
                        text = tx(context, "Si unos d\u00edas lo tomas una vez y otros dos, marca esto."),
                        color = Tinta.gris,
                        fontSize = 12.sp
                    )
                }
                // The switch writes straight into the form copy; it is sent with the next save as
                // "repetible".
                Switch(
                    checked = sup.value.repetible,
                    onCheckedChange = { sup.value = sup.value.copy(repetible = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Tinta.verdeSelector)
                )
            }
        }

        Seccion("Composici\u00f3n y notas") {
            // Composition opens at three lines and notes at two; both are sent as plain text on
            // save.
            Campo(colors, sup.value.ingredientes, "Por dosis: EPA 500 mg, DHA 250 mg\u2026", 3) {
                sup.value = sup.value.copy(ingredientes = it)
            }
            Campo(colors, sup.value.notas, "Para qu\u00e9 lo tomas, con comida, avisos\u2026", 2) {
                sup.value = sup.value.copy(notas = it)
            }
        }

        // Errors from any action in the sheet appear here, below the fields.
        errorMsg.value?.let {
            Text(text = it, color = Color.Red, fontSize = 15.sp)
        }

        // Archive and delete need an existing supplement, so they appear only when editing.
        if (!sup.value.nuevo) {
            Seccion(null) {
                Text(
                    text = tx(context, "\ud83d\udce6 Archivar"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Archiving closes the sheet on success; the list update comes from
                            // the response that mandar stores.
                            scope.enviar(
                                pedir, onCerrar, enviando, errorMsg,
                                Red.obj("accion" to "archivar", "id" to sup.value.id)
                            )
                        }
                        .padding(vertical = 6.dp),
                    color = Color(0xFFE67E00),
                    fontSize = 16.sp
                )
                // This does not delete; it only opens FichaSuplemento's confirmation dialog.
                Text(
                    text = tx(context, "\ud83d\uddd1 Eliminar del todo"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { confirmarEliminar.value = true }
                        .padding(vertical = 6.dp),
                    color = Color.Red,
                    fontSize = 16.sp
                )
                // The two texts differ only at the end: when veces30 is above zero, it says
                // deleting also removes the recorded intakes.
                Text(
                    text = tx(
                        context,
                        if (sup.value.veces30 > 0)
                            "Archivar lo saca de la lista sin perder ficha ni historial (se puede reactivar). Eliminar lo borra del todo, con sus tomas."
                        else
                            "Archivar lo saca de la lista sin perder ficha ni historial (se puede reactivar). Eliminar lo borra del todo, con sus datos."
                    ),
                    color = Tinta.gris,
                    fontSize = 12.sp
                )
            }
        }
    }
}
