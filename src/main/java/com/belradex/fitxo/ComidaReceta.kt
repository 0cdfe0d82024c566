/*
 * Builds the recipe screen: it loads a recipe as JSON from the server, or from test data, and lets
 * the user edit its name, photo, ingredients and day slot, then save it, log it for today, turn it
 * into a food or delete it. ComidaReceta owns every piece of state as a MutableState and hands the
 * holders down to ComidaRecetaContenido and to the action functions, which change them from
 * coroutines. Loading goes through poner, which fills those holders. Edits come from the header,
 * the ingredient rows, the search box and the AI text box. guardar uploads any new photo, posts
 * the recipe and merges the reply back into the loaded JSON. anadirHoy and aAlimento first use
 * hayCambios and save when needed, and stop if that save fails. Every action posts an accion to
 * api/movil/receta and shares one error holder, one busy flag and one progress text.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Accent colour for the day-slot selector label and its icon.
 */
private val ACENTO_RECETA = Color(0xFF3FCFB4)
/**
 * Red for the delete-recipe button, used at full strength for its text and at 18 % alpha for its
 * fill.
 */
private val ROJO_RECETA = Color(0xFFFF383C)

// ══════════════════════════════════════════════════════════
//  RECETA — sus ingredientes y su foto.
// ══════════════════════════════════════════════════════════

@Composable
fun ComidaReceta(
    ruta: String,
    nav: Navegador,
    datosPrueba: JsonObject? = null,
) {
    // Each holder below is created once with remember and passed whole, not as a value, so child
    // composables and coroutines change the same state this screen reads.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The loaded recipe JSON. It stays null until the load succeeds, and the content shows either
    // the spinner or the load error while it is null.
    val rS = remember { mutableStateOf<JsonObject?>(null) }; var r by rS
    val slotS = remember { mutableStateOf<String?>(null) }; var slot by slotS
    val lineasS = remember { mutableStateOf<List<LineaReceta>>(emptyList()) }; var lineas by lineasS
    val nombreS = remember { mutableStateOf("") }; var nombre by nombreS
    // El nombre que propone el servidor a partir de los ingredientes.
    val propuestoS = remember { mutableStateOf("") }; var propuesto by propuestoS
    val nombreAutoS = remember { mutableStateOf(true) }; var nombreAuto by nombreAutoS  // el usuario aún no lo tocó
    // pendiente is handed to the content as its error holder, so it carries save, action and
    // photo-picker errors, and poner resets it to null after each load.
    val pendienteS = remember { mutableStateOf<String?>(null) }; var pendiente by pendienteS
    // When true it marks the saved photo as removed. The header then ignores the stored fotoUrl,
    // and guardar receives it as fotoQuitada.
    val ocultarFotoS = remember { mutableStateOf(false) }; var ocultarFoto by ocultarFotoS
    // Id del alimento cuya línea de la receta se enseña.
    val idAlimentoS = remember { mutableStateOf<String?>(null) }; var idAlimento by idAlimentoS
    // Busy flag shared by every action. It draws the veil over the screen and disables the save
    // and saved-recipe buttons.
    val mostrarAvisoS = remember { mutableStateOf(false) }; var mostrarAviso by mostrarAvisoS
    var mensaje by remember { mutableStateOf(tx(ctx, "Un momento…")) }
    // Progress text shown on the veil, such as "Subiendo la foto…". It is null when no step text
    // is set.
    val extraS = remember { mutableStateOf<String?>(null) }; var extra by extraS
    val falloCarga = remember { mutableStateOf<String?>(null) }
    // Completion text from a save or from logging the recipe for today. While it is non-null it
    // appears both as the top toast and as the "Hecho" dialog.
    val nombreDialogoS = remember { mutableStateOf<String?>(null) }; var nombreDialogo by nombreDialogoS
    // Ingrediente al que se le están poniendo los gramos.
    val recetaPonerS = remember { mutableStateOf<LineaReceta?>(null) }; var recetaPoner by recetaPonerS
    // Opens the delete confirmation dialog. GuardadaReceta's delete button sets it.
    val mostrarBorrarS = remember { mutableStateOf(false) }; var mostrarBorrar by mostrarBorrarS
    // Opens the "Pasar a Alimentos" confirmation dialog. GuardadaReceta's move button sets it.
    val mostrarPasarS = remember { mutableStateOf(false) }; var mostrarPasar by mostrarPasarS

    val atras = nav.atras
    // Foto nueva elegida para la receta, y la línea cuya foto se usa.
    val fotoNueva = remember { mutableStateOf<ComidaFotos.Foto?>(null) }
    // Resolves the chosen ingredient photo to its line. It is null when no ingredient was chosen
    // or that line has since been removed. The header shows that line's photo, and saving sends
    // its foodId.
    val fotoLinea = lineas.firstOrNull { it.foodId == idAlimento }
    val idNuevo = idAlimento
    val recienNuevo = if (idNuevo != null) lineas.firstOrNull { it.foodId == idNuevo } else null
    val listo = pendiente != null || recienNuevo != null ||
        (!ocultarFoto && r?.s("fotoUrl") != null)

    // Consulta la receta. Con datos de prueba, sin red.
    // contador: al cambiar, vuelve a cargar la receta.
    val contador = remember { mutableStateOf(0) }
    // Names of the lines as poner last loaded them. The name effect compares against this list so
    // that loading a recipe does not trigger a name request by itself.
    val nombresCargados = remember { mutableStateOf<List<String>?>(null) }
    // Runs again when the route changes or when the retry counter is bumped. Retry clears the load
    // error and increments the counter, which restarts this effect.
    LaunchedEffect(ruta, contador.value) {
        // With test data the states are filled directly and no request is made.
        if (datosPrueba != null) {
            poner(rS, slotS, nombreS, nombreAutoS, propuestoS, lineasS, nombresCargados, pendienteS, datosPrueba)
            return@LaunchedEffect
        }
        try {
            poner(rS, slotS, nombreS, nombreAutoS, propuestoS, lineasS, nombresCargados, pendienteS, Red.get(RecetaLogica.peticion(ruta)))
        } catch (e: Exception) {
            // The exception message fills the %@ slot. Because r stays null, the content shows
            // this text with a retry button instead of the form.
            falloCarga.value = fmt(tx(ctx, "No he podido abrir la receta.\n%@"), e.message ?: "")
        }
    }

    // Con los nombres de los ingredientes, el servidor propone un
    // nombre para la receta.
    val clave = lineas.map { it.nombre }
    // Keyed on the list of ingredient names. Any add, remove or rename restarts the effect, and
    // the running one is cancelled, so the delay below behaves as a 250 ms debounce.
    LaunchedEffect(clave) {
        // Skips the effect before the load, in test mode, and when the names still equal the
        // freshly loaded list.
        if (r == null || datosPrueba != null || clave == nombresCargados.value) return@LaunchedEffect
        // Clearing the loaded list means that returning to the same names later, for example after
        // removing and re-adding an ingredient, does ask the server again.
        nombresCargados.value = null
        delay(250) // espera a que los cambios se asienten
        // With no ingredients the proposal is cleared, and the name is cleared too while it is
        // still automatic.
        if (clave.isEmpty()) {
            propuesto = ""
            if (nombreAuto) nombre = ""
            return@LaunchedEffect
        }
        // A network failure or a reply without "nombre" gives null, and an empty or null reply
        // leaves the name and the proposal untouched.
        val res = runCatching {
            Red.post("api/movil/receta", Red.obj(
                "accion" to "nombre",
                "nombres" to JsonArray(clave.map { JsonPrimitive(it) }),
            ))
        }.getOrNull()?.s("nombre")
        // The proposal is always stored, but it replaces the visible name only while the name is
        // automatic. Once the user has typed their own name, it shows up only as the "Usar «…»"
        // link.
        if (!res.isNullOrEmpty()) { propuesto = res; if (nombreAuto) nombre = res }
    }

    FondoFitXO {
        // The holders are passed by position, so the content sees nombreAutoS as its suggestion
        // flag, propuestoS as the original name, pendienteS as the error, mostrarAvisoS as the
        // busy flag, extraS as the progress text, slotS as the slot and nombreDialogoS as the
        // completion message.
        ComidaRecetaContenido(
            ctx, nav.atras, fotoLinea, true, scope, nav, rS, lineasS, nombreS, nombreAutoS, propuestoS, fotoNueva,
            ocultarFotoS, idAlimentoS, pendienteS, recetaPonerS, mostrarAvisoS, extraS, slotS, nombreDialogoS,
            mostrarBorrarS, mostrarPasarS, falloCarga, contador,
        )
    }

    // Tapping an ingredient row sets recetaPoner, which opens the amount picker. The chosen grams
    // replace that line's grams by foodId, and the picker closes on either confirm or dismiss.
    recetaPoner?.let { l ->
        CantidadAlimento(l.comoAlimento(), tx(ctx, "Poner"), { recetaPoner = null }, anadir = { g ->
            lineas = RecetaLogica.ponerGramos(lineas, l.foodId, g.toDouble())
            recetaPoner = null
        })
    }

    // The dialog closes before the delete starts. borrar then uses extraS, mostrarAvisoS and
    // pendienteS as its progress, busy and error holders.
    if (mostrarBorrar) {
        AlertDialog(
            onDismissRequest = { mostrarBorrar = false },
            confirmButton = {
                TextButton(onClick = { mostrarBorrar = false; borrar(scope, ctx, nav.atras, rS, extraS, mostrarAvisoS, pendienteS) }) {
                    // The confirm text is red. The message reassures the user that entries already
                    // logged with this recipe are kept.
                    Text(tx(ctx, "Borrar receta"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = { TextButton(onClick = { mostrarBorrar = false }) { Text(tx(ctx, "Cancelar")) } },
            text = { Text(fmt(tx(ctx, "¿Borrar «%@»? Lo que ya apuntaste con ella no se borra."), nombre)) },
        )
    }

    // Confirming runs aAlimento, which saves pending edits first and only then asks the server to
    // convert the recipe.
    if (mostrarPasar) {
        AlertDialog(
            onDismissRequest = { mostrarPasar = false },
            confirmButton = {
                TextButton(onClick = {
                    mostrarPasar = false
                    aAlimento(scope, ctx, nav.atras, nav, rS, fotoNueva, idAlimentoS, ocultarFotoS, nombreS, slotS, lineasS, fotoLinea, pendienteS, mostrarAvisoS, extraS, nombreAutoS)
                }) { Text(tx(ctx, "Pasar a Alimentos")) }
            },
            dismissButton = { TextButton(onClick = { mostrarPasar = false }) { Text(tx(ctx, "Cancelar")) } },
            text = { Text(fmt(tx(ctx, "¿Pasar «%@» a Alimentos? Deja de ser receta y queda como un alimento, con sus valores por 100 g."), nombre)) },
        )
    }

    // Shows the completion message in a dialog as well. Tapping "Vale" or dismissing it sets the
    // message back to null, which also hides the toast.
    nombreDialogo?.let { txt ->
        AlertDialog(onDismissRequest = { nombreDialogo = null },
            confirmButton = { TextButton(onClick = { nombreDialogo = null }) { Text(tx(ctx, "Vale")) } },
            title = { Text(tx(ctx, "Hecho")) }, text = { Text(txt) })
    }
}

/**
 * Guarda la receta. Primero, si hay foto, la sube y luego hace el POST a api/movil/receta.
 * Devuelve el id de la receta guardada, o null si no se ha podido guardar.
 */
private suspend fun guardar(
    context: Context,
    receta: LineaReceta?,
    editando: MutableState<JsonObject?>,
    lineas: MutableState<List<LineaReceta>>,
    error: MutableState<String?>,
    guardando: MutableState<Boolean>,
    foto: MutableState<ComidaFotos.Foto?>,
    progreso: MutableState<String?>,
    nombre: MutableState<String>,
    publica: MutableState<Boolean>,
    slot: MutableState<String?>,
    fotoQuitada: MutableState<Boolean>,
    fotoUrl: MutableState<String?>,
): String? {
    // Without loaded JSON there is nothing to save, so it returns null without touching the error
    // or busy state.
    val datos = editando.value ?: return null
    // At least one line needs grams above zero. Lines at 0 g and 120 g pass, while lines that are
    // all at 0 g stop here with a message and no request.
    if (lineas.value.none { it.gramos > 0 }) {
        error.value = context.tx("Pon la cantidad de al menos un ingrediente.")
        return null
    }
    // The busy flag is switched on before any network work. The finally block resets it on every
    // exit from the try, including the early returns for photo and server errors.
    guardando.value = true
    error.value = null
    try {
        var fotoKey: String? = null
        foto.value?.let { f ->
            progreso.value = context.tx("Subiendo la foto…")
            // The upload yields a key or null. A null aborts the whole save, so no recipe is
            // posted with a photo that failed to upload.
            fotoKey = ComidaFotos.subir(context, f.jpeg) ?: run {
                error.value = context.tx("No he podido mandar la foto al servidor.")
                return null
            }
        }
        progreso.value = context.tx("Guardando la receta…")
        // The body combines the loaded id (null for a new recipe), the edited name, the flag
        // passed in as publica, the slot, the lines, the uploaded photo key, the foodId of the
        // ingredient chosen for the photo, the removal flag and the loaded deComida.
        val cuerpo = RecetaLogica.cuerpoGuardar(
            datos.s("id"),
            nombre.value,
            publica.value,
            slot.value,
            lineas.value,
            fotoKey,
            receta?.foodId,
            fotoQuitada.value,
            datos.s("deComida"),
        )
        val r = Red.post("api/movil/receta", cuerpo)
        // An error text from the server is shown as it is, and the save stops.
        r.s("error")?.let { error.value = it; return null }
        // A reply without an id counts as a failed save, even if the request itself succeeded.
        val id = r.s("id") ?: run {
            error.value = context.tx("No he podido guardar la receta.")
            return null
        }
        // Tras guardar refrescamos el id, las líneas guardadas, la foto y el
        // nombre tal como los ha devuelto el servidor.
        val campos = mutableListOf<Pair<String, Any?>>(
            "id" to id,
            "nombre" to (r.s("nombre") ?: nombre.value),
            "slot" to (slot.value?.let { JsonPrimitive(it) } ?: JsonNull),
            "lineas" to JsonArray(lineas.value.map { l ->
                Red.obj(
                    "foodId" to l.foodId, "nombre" to l.nombre, "marca" to l.marca,
                    "unidad" to l.unidad, "kcal100x" to l.kcal100x, "p100" to l.p100,
                    "gramos" to l.gramos, "fotoKey" to l.fotoKey,
                    "porciones" to JsonArray(l.porciones.map { (k, g) ->
                        Red.obj("etiqueta" to k, "gramos" to g) }),
                )
            }),
            "deComida" to JsonNull,
        )
        // Si se quitó la foto, fotoUrl queda vacío; si el servidor devuelve una, se toma tal cual.
        if (fotoQuitada.value) campos.add("fotoUrl" to JsonNull)
        // The server's photo URL is added after the null entry that removal adds.
        r.s("fotoUrl")?.let { campos.add("fotoUrl" to it) }
        // Red.obj pasa los valores a JsonElement antes de mezclarlos con los datos.
        editando.value = datos.con(
            *Red.obj(*campos.toTypedArray()).entries.map { it.key to it.value }.toTypedArray()
        )
        // Adopts the server's version of the name, so the field shows exactly what was stored.
        r.s("nombre")?.let { nombre.value = it }
        // Soltamos la foto local y el estado de captura.
        foto.value = null; fotoQuitada.value = false; fotoUrl.value = null
        return id
    } catch (e: Red.Fallo) {
        // Red.Fallo already carries a user-facing message, while any other exception gets the
        // generic text.
        error.value = e.message
    } catch (e: Exception) {
        error.value = context.tx("No he podido guardar la receta.")
    } finally {
        guardando.value = false
    }
    // Reached only after an exception was caught, since every successful path has already returned
    // the id.
    return null
}

/**
 * Cabecera de la receta: a la izquierda la foto (con su menú para cambiarla) y a la
 * derecha el campo del nombre, con el aviso de nombre automático o la sugerencia para usar.
 */
@Composable
private fun CabeceraReceta(
    lineas: List<LineaReceta>,
    nombre: String,
    nombreAuto: Boolean,
    nombreSugerido: String,
    foto: ComidaFotos.Foto?,
    fotoRutaGuardada: String?,
    receta: LineaReceta?,
    fotoDestacada: Boolean,
    onNombre: (String) -> Unit,
    onUsarSugerido: () -> Unit,
    onFoto: (ComidaFotos.Foto) -> Unit,
    onFotoDeIngrediente: (LineaReceta) -> Unit,
    onQuitarFoto: () -> Unit,
    onAviso: (String) -> Unit
) {
    // Receives every value and callback from its caller and owns only the open state of the photo
    // menu.
    val context = LocalContext.current
    var mostrarMenu by remember { mutableStateOf(false) }
    // De las fotos elegidas solo se usa la primera
    val pedirFotos = rememberPedirFotos(onAviso, { fotos: List<ComidaFotos.Foto> ->
        fotos.firstOrNull()?.let { onFoto(it) }
    })
    // Ingredientes que tienen foto propia y se pueden usar como foto de la receta
    val conFoto = lineas.filter { it.fotoKey != null }
    // The route from the line passed as receta wins over the saved route, which is only the
    // fallback when that line is null or has no route.
    val fotoRuta = receta?.fotoRuta ?: fotoRutaGuardada
    Row {
        Box {
            // Tapping the box opens the menu below.
            CuadroFotoComida(foto?.miniatura, fotoRuta, fotoDestacada) {
                mostrarMenu = true
            }
            MenuNiveles(mostrarMenu, { mostrarMenu = false }) {
                // The remove option appears only when there is a photo to remove, either a new
                // local one or a route from the ingredient or the saved recipe.
                opcionesFotoReceta(context, conFoto, foto != null || fotoRuta != null, pedirFotos, onFotoDeIngrediente, onQuitarFoto)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(tx(context, "Nombre"), color = COMIDA_SEC, fontSize = 12.sp)
            CampoRedondeadoReceta(
                nombre, onNombre, tx(context, "Se pone solo con los ingredientes"),
                Modifier.fillMaxWidth(), 17f, FontWeight.Medium
            )
            // While the name is automatic, a hint replaces the link, and it says one thing for an
            // empty recipe and another once it has ingredients.
            if (nombreAuto) {
                Text(
                    tx(
                        context,
                        if (lineas.isEmpty()) "Se pondr\u00e1 solo con lo que lleve"
                        else "Nombre autom\u00e1tico \u00b7 cambia con los ingredientes"
                    ),
                    color = COMIDA_SEC, fontSize = 12.sp
                )
            } else if (nombreSugerido.isNotEmpty() && nombreSugerido != nombre) {
                // Shown only when the user has their own name and the server's proposal differs.
                // With proposal "Café con leche" and name "Desayuno" the link appears, and tapping
                // it restores the proposal.
                Text(
                    fmt(tx(context, "\u21ba Usar \u00ab%@\u00bb"), nombreSugerido),
                    modifier = Modifier.clickable(onClick = onUsarSugerido),
                    color = ComidaTinta.medio, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/** Opciones de la foto de la receta: cámara, galería, la foto de un ingrediente o quitarla. */
private fun opcionesFotoReceta(
    context: Context,
    conFoto: List<LineaReceta>,
    hayFoto: Boolean,
    fotos: PedirFotos,
    onFotoDeIngrediente: (LineaReceta) -> Unit,
    onQuitarFoto: () -> Unit,
): List<Entrada> = listOfNotNull(
    Entrada(tx(context, "Hacer una foto"), Icons.Filled.CameraAlt, accion = { fotos.camara() }),
    Entrada(tx(context, "Elegir de la galería"), Icons.Filled.PhotoLibrary, accion = { fotos.galeria(1) }),
    if (conFoto.isNotEmpty()) Entrada(
        tx(context, "Usar la foto de un ingrediente"), Icons.Filled.Restaurant,
        hijos = { conFoto.map { l -> Entrada(l.nombre, Icons.Filled.Photo, accion = { onFotoDeIngrediente(l) }) } },
    ) else null,
    if (hayFoto) Entrada(tx(context, "Quitar la foto"), Icons.Filled.Delete, rojo = true, accion = onQuitarFoto) else null,
)

    // Draws one ingredient row of a recipe: its photo, name, calories, an amount
    // field, its unit and a button to remove it.
    @Composable
    private fun FilaIngrediente(
        receta: LineaReceta,
        onClick: () -> Unit,
        onGramosChange: (Double) -> Unit,
        onQuitar: () -> Unit,
    ) {
        // Only the left part of the row (photo, name and figures) is tappable. The grams field and
        // the remove button handle their own input.
        val ctx = LocalContext.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, ComidaTinta.gris(0.88), RoundedCornerShape(12.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tocable
            Row(
                modifier = Modifier.weight(1f).clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The line's own photo route at 34 dp.
                ComidaImagen(receta.fotoRuta, 34.dp)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        receta.nombre, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Macros scale the per-100 g values to the line's grams. For example, 150 g at
                    // 64 kcal/100 g gives 96 kcal, and 3.3 g of protein/100 g gives 4.95, rounded
                    // to 5.
                    val kcal = Math.round(receta.gramos * receta.kcal100x / 100.0).toInt()
                    val prot = Math.round(receta.gramos * receta.p100 / 100.0).toInt()
                    // Adds the brand as a prefix separated by a middle dot. Without a brand the
                    // line shows only the figures.
                    val marca = receta.marca?.let { "$it · " } ?: ""
                    Text(
                        marca + fmt(tx(ctx, "%ld kcal · %ld g prot."), kcal, prot),
                        fontSize = 11.sp, color = COMIDA_SEC,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Gramos (campo)
            val gramosTxt = if (receta.gramos > 0) Math.round(receta.gramos).toString() else ""
            // The field value is rebuilt from the grams on every change, so it always shows the
            // parsed, rounded value. Stored 12.5 g displays as "13", and zero or negative grams
            // show an empty field.
            BasicTextField(
                value = gramosTxt,
                onValueChange = { onGramosChange(RecetaLogica.gramosEscritos(it)) },
                modifier = Modifier
                    .width(56.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.8), RoundedCornerShape(7.dp))
                    .padding(5.dp),
                textStyle = TextStyle(
                    fontSize = 15.sp, textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // The grey "0" is drawn behind the input only while the grams are not
                        // positive.
                        if (receta.gramos <= 0) {
                            Text(
                                "0", fontSize = 15.sp, color = ComidaTinta.gris(0.7),
                            )
                        }
                        inner()
                    }
                },
            )
            Text(
                receta.unidad,
                modifier = Modifier.width(22.dp),
                fontSize = 13.sp, color = COMIDA_SEC,
            )
            // Quitar
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(ComidaTinta.gris(0.93))
                    .clickable(onClick = onQuitar),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = fmt(tx(ctx, "Quitar %@"), receta.nombre),
                    modifier = Modifier.size(13.dp),
                    tint = COMIDA_SEC,
                )
            }
        }
    }

/** Buscador de recetas con debounce de 350 ms. */
@Composable
private fun BuscadorReceta(onElegida: (JsonObject) -> Unit) {
    // The search state is remembered here and passed as holders to ContenidoBuscador, which hands
    // them to buscar and elegido.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val resultados = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val buscando = remember { mutableStateOf(false) }
    // Keeps the pending search coroutine, so the next keystroke or a selection can cancel it.
    val job = remember { mutableStateOf<Job?>(null) }
    // Controls whether the create-new-food form is open. ContenidoBuscador toggles it, and elegido
    // closes it.
    val mostrar = remember { mutableStateOf(false) }

    CajaBlancaComida { ContenidoBuscador(ctx, scope, onElegida, query, job, resultados, buscando, mostrar) }
}

/** Busca con 350 ms de espera; cada tecla cancela la búsqueda anterior. */
private fun buscar(
    scope: CoroutineScope, query: MutableState<String>, job: MutableState<Job?>,
    resultados: MutableState<List<JsonObject>>, buscando: MutableState<Boolean>, n: String,
) {
    // Stores the text first, so the field shows every keystroke even when no search follows.
    query.value = n
    // Cancelling the previous job drops its pending delay. Typing "ca" and then "caf" within 350
    // ms sends only the "caf" request.
    job.value?.cancel()
    // Under two non-blank characters no request is sent and the list is cleared.
    if (n.trim().length < 2) { resultados.value = emptyList(); buscando.value = false; return }
    // Launched in the composable's scope, so leaving the screen cancels any pending search.
    job.value = scope.launch {
        delay(350)
        buscando.value = true
        // A failed request gives null and keeps the previous results. Only a successful reply
        // replaces the list with its "resultados" objects.
        val r = runCatching { Red.post("api/movil/anadir", Red.obj("accion" to "buscar", "q" to n)) }.getOrNull()
        if (r != null) resultados.value = objs(r, "resultados")
        buscando.value = false
    }
}

/**
 * Runs when a search result or a newly created food is picked. It passes the item up and then
 * resets the whole search.
 */
private fun elegido(
    onElegida: (JsonObject) -> Unit, job: MutableState<Job?>, query: MutableState<String>,
    resultados: MutableState<List<JsonObject>>, buscando: MutableState<Boolean>, mostrarCrear: MutableState<Boolean>, o: JsonObject,
) {
    // Cancels the pending job first, so a late reply cannot refill the cleared results.
    onElegida(o); job.value?.cancel(); query.value = ""; resultados.value = emptyList(); buscando.value = false; mostrarCrear.value = false
}

/**
 * The body of the search card. Every keystroke goes through buscar, and every selection goes
 * through elegido.
 */
@Composable
private fun ColumnScope.ContenidoBuscador(
    context: Context,
    scope: CoroutineScope,
    onSelected: (JsonObject) -> Unit,
    searchText: MutableState<String>,
    job: MutableState<Job?>,
    results: MutableState<List<JsonObject>>,
    searching: MutableState<Boolean>,
    mostrarCrear: MutableState<Boolean>,
) {
    RotuloComida(tx(context, "＋ AÑADIR INGREDIENTE"))
    // The field reads the shared query holder, which buscar writes on each change.
    OutlinedTextField(
        value = searchText.value,
        onValueChange = { buscar(scope, searchText, job, results, searching, it) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(tx(context, "Busca: café, leche, arroz…"), color = ComidaTinta.gris(0.60)) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = if (searchText.value.isNotEmpty()) { { Icon(Icons.Filled.Close, tx(context, "Borrar"), modifier = Modifier.clickable {
            // The clear icon routes "" through buscar, which cancels the pending job and empties
            // the results in one step.
            buscar(scope, searchText, job, results, searching, "")
        }, tint = ComidaTinta.gris(0.6)) } } else null,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ComidaTinta.medio, unfocusedBorderColor = Color.Transparent,
            focusedContainerColor = ComidaTinta.gris(0.96), unfocusedContainerColor = ComidaTinta.gris(0.96)
        )
    )
    if (searching.value) Text(tx(context, "Buscando…"), fontSize = 12.sp, color = COMIDA_SEC)
    // Each result row calls elegido with that item, which adds it to the recipe through onElegida.
    results.value.forEach { item ->
        FilaAlimento(item) { elegido(onSelected, job, searchText, results, searching, mostrarCrear, item) }
    }
    // Offered only once a search could have run (two or more trimmed characters) and none is in
    // progress. The wording depends on whether results came back.
    if (searchText.value.trim().length >= 2 && !searching.value) {
        Text(
            tx(context, if (results.value.isEmpty()) "No hay resultados: crear alimento nuevo" else "No está: crear alimento nuevo"),
            fontSize = 15.sp,
            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
            modifier = Modifier.clickable { mostrarCrear.value = !mostrarCrear.value }
        )
    }
    if (mostrarCrear.value) {
        // The create form starts from the current search text, and the food it returns is added
        // like a search result.
        CrearAlimento(searchText.value) { a -> elegido(onSelected, job, searchText, results, searching, mostrarCrear, a) }
    }
}

// === ESCRIBIRLO ===

@Composable
private fun EscribirReceta(cargando: Boolean, onBuscar: (String) -> Unit) {
    // The text stays local to this card and is cleared as soon as it is sent.
    val context = LocalContext.current
    var escrito by remember { mutableStateOf("") }
    CajaBlancaComida {
        RotuloComida(tx(context, "✏️ O ESCRÍBELO"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            CampoRedondeadoReceta(escrito, { escrito = it }, tx(context, "café con leche y una cucharadita de azúcar"), Modifier.weight(1f), maxLineas = 4)
            // Enabled with at least three trimmed characters and while nothing is loading. The
            // trimmed text is sent, and the field is then emptied.
            BotonCapsulaReceta(tx(context, "Añadir"), ComidaTinta.medio, Color.White,
                activo = escrito.trim().length >= 3 && !cargando,
                alPulsar = { onBuscar(escrito.trim()); escrito = "" })
        }
    }
}

// Campo de texto redondeado con borde fino; muestra la pista mientras el valor esta vacio.
@Composable
private fun CampoRedondeadoReceta(valor: String, alCambiar: (String) -> Unit, hint: String, modifier: Modifier, tamanioTexto: Float = 17f, grosor: FontWeight = FontWeight.Normal, maxLineas: Int = 1) {
    // One shape is shared by the clip and the border so the corners match.
    val forma = RoundedCornerShape(6.dp)
    // A single line when maxLineas is 1, otherwise the text wraps up to maxLineas lines.
    BasicTextField(
        value = valor,
        onValueChange = alCambiar,
        modifier = modifier
            .heightIn(min = 32.dp)
            .clip(forma)
            .background(Color.White)
            .border(0.6.dp, ComidaTinta.gris(0.8), forma),
        textStyle = TextStyle(color = Tinta.negro, fontSize = tamanioTexto.sp, fontWeight = grosor),
        singleLine = maxLineas == 1,
        maxLines = maxLineas,
        cursorBrush = SolidColor(ComidaTinta.medio),
        decorationBox = { campo ->
            Box(Modifier.padding(horizontal = 7.dp, vertical = 5.dp), contentAlignment = Alignment.CenterStart) {
                // The hint sits in the same Box, under the inner field, and is shown only while
                // the value is empty.
                if (valor.isEmpty()) {
                    Text(hint, color = ComidaTinta.gris(0.75), fontSize = tamanioTexto.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                campo()
            }
        }
    )
}

// Boton en forma de capsula; inactivo se pinta con un fondo translucido y texto gris.
@Composable
private fun BotonCapsulaReceta(texto: String, fondo: Color, colorTexto: Color, modifier: Modifier = Modifier, activo: Boolean = true, alto: Dp = 34.dp, tamanioTexto: Float = 17f, grosor: FontWeight = FontWeight.Normal, alPulsar: () -> Unit) {
    // RoundedCornerShape(50) is a 50 % corner radius, which gives a pill at any height.
    Box(
        modifier = modifier
            .height(alto)
            .clip(RoundedCornerShape(50))
            .background(if (activo) fondo else Color(0x14000000))
            .clickable(enabled = activo, onClick = alPulsar)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // When inactive, the click is disabled and both the background and the text switch to
        // greys, whatever colours were passed in.
        Text(texto, color = if (activo) colorTexto else ComidaTinta.gris(0.7), fontSize = tamanioTexto.sp, fontWeight = grosor, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shown instead of the AI text box when the loaded recipe says hayIA is false. alIr is the
 * caller's navigation to the AI settings.
 */
@Composable
private fun SinIAReceta(alIr: () -> Unit) {
    val context = LocalContext.current
    CajaBlancaComida {
        Text(tx(context, "La IA no está configurada, así que no puedo sacar los ingredientes de un texto. Conecta la tuya o da el permiso para usarla."), color = Color(0xFF8C590D), fontSize = 15.sp)
        BotonCristal(tx(context, "Ajustes → IA e integraciones"), Icons.Filled.Settings) { alIr() }
    }
}

// Saved recipe actions: usage count, add it to today, move it to foods and delete it.
@Composable
private fun GuardadaReceta(formResultado: Int, enCuadricula: Boolean, onAnotar: () -> Unit, onPasarAlimentos: () -> Unit, onBorrar: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The use count appears only when it is above zero, with a singular form for exactly one
        // use.
        if (formResultado > 0) Text(
            if (formResultado == 1) tx(context, "Usada 1 vez.")
            else fmt(tx(context, "Usada %ld veces."), formResultado),
            color = COMIDA_SEC,
            fontSize = 12.sp
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // All three buttons take the inverse of enCuadricula, which receives the busy flag, so
            // they are disabled while any action runs.
            BotonCapsulaReceta(tx(context, "＋ Añadir hoy"), ComidaTinta.medio, Color.White, Modifier.weight(1f), activo = !enCuadricula, alPulsar = onAnotar)
            BotonCapsulaReceta(tx(context, "Pasar a Alimentos"), Color(0x2E000000), Tinta.negro, Modifier.weight(1f), activo = !enCuadricula, alPulsar = onPasarAlimentos)
        }
        // Deleting only opens the confirmation dialog. The request is sent from the dialog's
        // confirm button.
        BotonCapsulaReceta(tx(context, "Borrar receta"), ROJO_RECETA.copy(alpha = 0.18f), ROJO_RECETA, Modifier.fillMaxWidth(), activo = !enCuadricula, alPulsar = onBorrar)
    }
}

// Helpers for the recipe screen: fill its states from a meal's JSON and check whether
// the edited values differ from the saved ones.

private fun poner(
    json: MutableState<JsonObject?>,
    slot: MutableState<String?>,
    nombre: MutableState<String>,
    nombreAuto: MutableState<Boolean>,
    propuesto: MutableState<String>,
    lineas: MutableState<List<LineaReceta>>,
    nombresLineas: MutableState<List<String>?>,
    textoBusqueda: MutableState<String?>,
    d: JsonObject
) {
    // Repeated lines are merged by RecetaLogica.unicas before any state is set, so the editor
    // never holds duplicates from the server.
    val unicas = RecetaLogica.unicas(objs(d, "lineas").map { LineaReceta.deJson(it) })
    json.value = d
    slot.value = s(d, "slot")
    nombre.value = s(d, "nombre") ?: ""
    // nombreAuto is read from the JSON with b, and the proposal fallback below depends on it.
    nombreAuto.value = b(d, "nombreAuto")
    // Without a stored proposal, an automatic name proposes the current name
    propuesto.value = s(d, "propuesto") ?: (if (nombreAuto.value) nombre.value else "")
    lineas.value = unicas
    // Recording the loaded names lets the name effect recognise this list and skip a request for
    // it.
    nombresLineas.value = unicas.map { it.nombre }
    // The last holder is the screen's error holder, so every successful load clears an old error.
    textoBusqueda.value = null
}

private fun hayCambios(
    json: MutableState<JsonObject?>,
    foto: MutableState<ComidaFotos.Foto?>,
    pendiente: MutableState<String?>,
    marcado: MutableState<Boolean>,
    nombre: MutableState<String>,
    slot: MutableState<String?>,
    lineas: MutableState<List<LineaReceta>>
): Boolean {
    // Nothing is loaded, so there is nothing to compare and the result is no changes.
    val d = json.value ?: return false
    // The loaded lines go through the same merge as in poner, so the fingerprints compare like
    // with like.
    val huellaOrig = RecetaLogica.huella(RecetaLogica.unicas(objs(d, "lineas").map { LineaReceta.deJson(it) }))
    // A new photo, a chosen ingredient photo or a marked removal always counts as a change,
    // without comparing anything else.
    if (foto.value == null && pendiente.value == null && !marcado.value) {
        if (nombre.value == (s(d, "nombre") ?: "") &&
            slot.value == s(d, "slot") &&
            RecetaLogica.huella(lineas.value) == huellaOrig
        ) {
            return false
        }
    }
    // For example, loaded name "Tostada" with slot and lines unchanged and no photo change returns
    // false at the check above, while renaming it to "Tostada integral" reaches here.
    return true
}

// Ficha de una receta
private fun guardarYSalir(scope: CoroutineScope, context: Context, volver: () -> Unit, receta: LineaReceta?, r: MutableState<JsonObject?>, lineas: MutableState<List<LineaReceta>>, fallo: MutableState<String?>, ocupado: MutableState<Boolean>, fotoNueva: MutableState<ComidaFotos.Foto?>, haciendo: MutableState<String?>, nombre: MutableState<String>, nombreAuto: MutableState<Boolean>, slot: MutableState<String?>, quitarFoto: MutableState<Boolean>, fotoDeAlimento: MutableState<String?>, hecho: MutableState<String?>) = scope.launch {
    // Always saves, even with no changes. A null id means the save failed, and the error is
    // already set.
    if (guardar(context, receta, r, lineas, fallo, ocupado, fotoNueva, haciendo, nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) == null) return@launch
    // The completion text uses the name after guardar, which may have taken the server's version.
    hecho.value = fmt(tx(context, "✓ Guardada «%@»"), nombre.value)
    // Gives the toast 600 ms on screen before the screen closes.
    delay(600)
    volver()
}

// Registrarla YA en el día de hoy: guarda si hay cambios y luego
// llama a /api/movil/receta accion=anadirHoy.
private fun anadirHoy(scope: CoroutineScope, context: Context, r: MutableState<JsonObject?>, fotoNueva: MutableState<ComidaFotos.Foto?>, fotoDeAlimento: MutableState<String?>, quitarFoto: MutableState<Boolean>, nombre: MutableState<String>, slot: MutableState<String?>, lineas: MutableState<List<LineaReceta>>, lineaFoto: LineaReceta?, fallo: MutableState<String?>, ocupado: MutableState<Boolean>, haciendo: MutableState<String?>, nombreAuto: MutableState<Boolean>, aviso: MutableState<String?>) = scope.launch {
    // Saves only when something differs from the loaded recipe, and a failed save ends the action
    // before anything is logged.
    if (hayCambios(r, fotoNueva, fotoDeAlimento, quitarFoto, nombre, slot, lineas)) {
        guardar(context, lineaFoto, r, lineas, fallo, ocupado, fotoNueva, haciendo, nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) ?: return@launch
    }
    // Read after the save, so a recipe saved for the first time just now already has its id. A
    // recipe without an id is never logged.
    val id = (r.value ?: return@launch).s("id") ?: return@launch
    haciendo.value = tx(context, "Apuntándola…")
    ocupado.value = true
    try {
        val resp = Red.post("api/movil/receta", Red.obj("accion" to "anadirHoy", "id" to id))
        // A server error is shown; otherwise the error is cleared and the server's aviso, or the
        // default text, becomes the completion message.
        resp.s("error")?.let { fallo.value = it } ?: run {
            fallo.value = null
            aviso.value = resp.s("aviso")
                ?: tx(context, "Apuntada en el día de hoy.")
        }
    } catch (e: Exception) {
        fallo.value = e.message
    } finally {
        ocupado.value = false
    }
}

/** Pasa la receta a Alimentos. Guarda antes si hay cambios; si el guardado falla
 *  no sigue. Si todo va bien vuelve atrás y abre la ruta que devuelve el servidor
 *  (o la lista de alimentos). */
private fun aAlimento(
    scope: CoroutineScope,
    context: Context,
    volver: () -> Unit,
    navegador: Navegador,
    r: MutableState<JsonObject?>,
    fotoNueva: MutableState<ComidaFotos.Foto?>,
    fotoDeAlimento: MutableState<String?>,
    quitarFoto: MutableState<Boolean>,
    nombre: MutableState<String>,
    slot: MutableState<String?>,
    lineas: MutableState<List<LineaReceta>>,
    lineaFoto: LineaReceta?,
    fallo: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    haciendo: MutableState<String?>,
    nombreAuto: MutableState<Boolean>,
): Job = scope.launch {
    // Both conditions must hold to stop: there are changes and saving them failed. Without
    // changes, no save is attempted.
    if (hayCambios(r, fotoNueva, fotoDeAlimento, quitarFoto, nombre, slot, lineas) &&
        guardar(context, lineaFoto, r, lineas, fallo, ocupado, fotoNueva, haciendo,
            nombre, nombreAuto, slot, quitarFoto, fotoDeAlimento) == null) return@launch
    // Without an id, whether it was never saved or the save left none, the action ends quietly.
    val idL = r.value?.s("id") ?: return@launch
    haciendo.value = tx(context, "Pasándola a Alimentos…")
    ocupado.value = true
    try {
        val d = Red.post("api/movil/receta",
            Red.obj(
                "accion" to "aAlimento",
                "id" to idL,
            )
        )
        val err = d.s("error")
        if (err == null) {
            volver()
            // Closes this screen and then opens the route the server returns, falling back to the
            // food list.
            navegador.abrir(d.s("abrir") ?: "/comida/alimentos")
        } else fallo.value = err
    } catch (e: Exception) { fallo.value = e.message }
    finally { ocupado.value = false }
}

/** Borra la receta. Sin id, solo vuelve atrás. */
private fun borrar(
    scope: CoroutineScope,
    context: Context,
    volver: () -> Unit,
    r: MutableState<JsonObject?>,
    haciendo: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>,
): Job = scope.launch {
    // A recipe that was never saved has nothing on the server, so leaving the screen is enough.
    val idL = r.value?.s("id") ?: run { volver(); return@launch }
    haciendo.value = tx(context, "Borrando la receta…")
    ocupado.value = true
    try {
        val d = Red.post("api/movil/receta",
            Red.obj(
                "accion" to "borrar",
                "id" to idL,
            )
        )
        val err = d.s("error")
        // Leaves the screen only on success; a server error is shown and the screen stays open.
        if (err == null) volver() else fallo.value = err
    } catch (e: Exception) { fallo.value = e.message }
    finally { ocupado.value = false }
}

/** Contenido de la pantalla de receta, dibujado sobre el fondo de la app. */
@Composable
private fun BoxScope.ComidaRecetaContenido(
    context: Context,
    onVolver: () -> Unit,
    lineaReceta: LineaReceta?,
    esEditable: Boolean,
    scope: CoroutineScope,
    navegador: Navegador,
    recetaState: MutableState<JsonObject?>,
    lineasState: MutableState<List<LineaReceta>>,
    nombreState: MutableState<String>,
    sugeridoState: MutableState<Boolean>,
    nombreOriginalState: MutableState<String>,
    fotoState: MutableState<ComidaFotos.Foto?>,
    usarFotoUrlState: MutableState<Boolean>,
    foodIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    lineaState: MutableState<LineaReceta?>,
    cargandoState: MutableState<Boolean>,
    textoIaState: MutableState<String?>,
    tramoState: MutableState<String?>,
    mensajeFinState: MutableState<String?>,
    mostrarBorrarState: MutableState<Boolean>,
    mostrarUsoState: MutableState<Boolean>,
    errorCargaState: MutableState<String?>,
    reintentosState: MutableState<Int>,
) {
    // ── UI ──
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title distinguishes loading (no JSON), a new recipe (JSON without id) and an
        // existing one.
        val receta = recetaState.value
        CabeceraComidaSub(
            titulo = tx(
                context,
                if (receta == null) "Receta"
                else if (s(receta, "id") == null) "Nueva receta"
                else "Editar receta",
            ),
            volver = onVolver,
        )

        // The full form is drawn only once the recipe is loaded. Otherwise a load error with a
        // retry button or a spinner takes its place.
        if (receta != null) {
            val lineas by lineasState
            val nombre by nombreState
            // Typing anything other than the proposal turns the automatic name off. Typing the
            // proposal exactly leaves the flag as it was, and only the "Usar" link turns it back
            // on.
            val sugerido by sugeridoState
            val original by nombreOriginalState
            val fotoLocal by fotoState
            // The three photo choices exclude each other: a new photo clears the ingredient choice
            // and the removal, an ingredient photo clears the new photo and the removal, and
            // removing clears both and sets the removal flag.
            val fotoTransferida by usarFotoUrlState
            // While the removal flag is set, the saved URL is hidden even though it stays in the
            // JSON until the next save.
            val fotoUrlBD = if (fotoTransferida) null else s(receta, "fotoUrl")

            // Cabecera: foto + nombre
            CabeceraReceta(
                lineas = lineas,
                nombre = nombre,
                nombreAuto = sugerido,
                nombreSugerido = original,
                foto = fotoLocal,
                fotoRutaGuardada = fotoUrlBD,
                receta = lineaReceta,
                fotoDestacada = esEditable,
                onNombre = {
                    nombreState.value = it
                    if (it != nombreOriginalState.value) sugeridoState.value = false
                },
                onUsarSugerido = {
                    nombreState.value = nombreOriginalState.value
                    sugeridoState.value = true
                },
                onFoto = {
                    fotoState.value = it
                    foodIdState.value = null
                    usarFotoUrlState.value = false
                },
                onFotoDeIngrediente = { alimento ->
                    fotoState.value = null
                    foodIdState.value = alimento.foodId
                    usarFotoUrlState.value = false
                },
                onQuitarFoto = {
                    fotoState.value = null
                    foodIdState.value = null
                    usarFotoUrlState.value = true
                },
                onAviso = { errorState.value = it },
            )

            // Ingredientes
            IngredientesReceta(
                ingredientes = lineasState.value,
                onEditar = { lineaState.value = it },
                onCambiarCantidad = { id, g -> lineasState.value = RecetaLogica.ponerGramos(lineasState.value, id, g) },
                onQuitar = { id ->
                    lineasState.value = RecetaLogica.quitar(lineasState.value, id)
                    if (foodIdState.value == id) foodIdState.value = null
                },
            )

            // Buscador: añade a ingredientes
            BuscadorReceta(
                onElegida = { alimento ->
                    lineasState.value = RecetaLogica.anadir(lineasState.value, LineaReceta.deAlimento(alimento))
                },
            )

            // Escribir con IA, o aviso si no hay IA
            if (b(receta, "hayIA")) {
                // The AI box runs onTextoEnviado with the same progress, busy, error and lines
                // holders that the save uses.
                EscribirReceta(
                    cargando = cargandoState.value,
                    onBuscar = { t -> onTextoEnviado(scope, context, textoIaState, cargandoState, errorState, lineasState, t) },
                )
            } else {
                // Opens the AI settings route through the navigator.
                SinIAReceta(alIr = { navegador.abrir("/ajustes/ia") })
            }

            // Tramo del día
            val tramos = objs(receta, "tramos")
            // The slot list comes from the recipe's "tramos", and the choice goes into the slot
            // holder that guardar sends.
            TramoReceta(
                recetas = tramos,
                clave = tramoState.value,
                onCambia = { tramoState.value = it },
            )

            // Guardar receta (botón negro capsular)
            BotonCapsulaReceta(
                texto = tx(context, "✓ Guardar receta"),
                fondo = Tinta.botonNegro,
                colorTexto = Color.White,
                modifier = Modifier.fillMaxWidth(),
                activo = lineasState.value.isNotEmpty() && !cargandoState.value,
                alto = 46.dp,
                grosor = FontWeight.SemiBold,
                alPulsar = {
                    guardarYSalir(
                        scope, context, onVolver, lineaReceta, recetaState, lineasState, errorState, cargandoState, fotoState,
                        textoIaState, nombreState, sugeridoState, tramoState, usarFotoUrlState, foodIdState, mensajeFinState,
                    )
                },
            )

            // Error
            if (errorState.value != null) {
                // Shows the shared error holder, which is filled by saves, actions and the photo
                // picker.
                Text(errorState.value!!, color = Color.Red, fontSize = 15.sp)
            }

            // Guardada: usos y acciones
            if (s(receta, "id") != null) {
                // A recipe without "usos" counts as never used.
                val usos = i(receta, "usos") ?: 0
                // The save-first-then-log logic lives in anadirHoy, while delete and move only
                // open their confirmation dialogs.
                GuardadaReceta(
                    formResultado = usos,
                    enCuadricula = cargandoState.value,
                    onAnotar = {
                        anadirHoy(
                            scope, context, recetaState, fotoState, foodIdState, usarFotoUrlState, nombreState, tramoState, lineasState,
                            lineaReceta, errorState, cargandoState, textoIaState, sugeridoState, mensajeFinState,
                        )
                    },
                    onBorrar = { mostrarBorrarState.value = true },
                    onPasarAlimentos = { mostrarUsoState.value = true },
                )
                // Compartir la receta como texto, con la hoja de compartir del sistema.
                BotonCapsulaReceta(tx(context, "Compartir"), Color(0x2E000000), Tinta.negro, Modifier.fillMaxWidth(), alPulsar = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        // Sends plain text built from the loaded JSON, not from unsaved edits,
                        // through the system chooser.
                        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, RecetaLogica.textoCompartible(receta))
                    }, null))
                })
            }
        } else if (errorCargaState.value != null) {
            // Shown when the load failed and nothing is loaded yet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The formatted load error, or an empty string if it is cleared in the meantime.
                Text(
                    text = errorCargaState.value ?: "",
                    color = COMIDA_SEC,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Clearing the error brings the spinner back, and bumping the counter restarts the
                // load effect in ComidaReceta.
                Button(
                    onClick = { errorCargaState.value = null; reintentosState.value++ },
                    colors = ButtonDefaults.buttonColors(containerColor = ComidaTinta.medio),
                ) { Text(tx(context, "Reintentar")) }
            }
        } else {
            // Shown while the first load is still running.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 80.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = ComidaTinta.medio) }
        }
    }

    // Drawn after the column in the same BoxScope, so the veil sits on top of the whole form.
    if (cargandoState.value) {
        // Falls back to a generic waiting text when no step has been named.
        VeloComida(textoIaState.value ?: tx(context, "Un momento…"))
    }

    // Mensaje de fin (toast)
    if (mensajeFinState.value != null) {
        // The toast stays pinned to the top and is not scrolled with the form.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Shown until the message holder goes back to null, for example when the "Hecho"
            // dialog is dismissed.
            Text(
                text = mensajeFinState.value!!,
                modifier = Modifier
                    .shadow(elevation = 8.dp, shape = RoundedCornerShape(50))
                    .clip(RoundedCornerShape(50))
                    .background(ComidaTinta.medio)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Tarjeta de los ingredientes con su aporte calculado.
 */
@Composable
private fun IngredientesReceta(
    ingredientes: List<LineaReceta>,
    onEditar: (LineaReceta) -> Unit,
    onCambiarCantidad: (String, Double) -> Unit,
    onQuitar: (String) -> Unit
) {
    val context = LocalContext.current
    CajaBlancaComida {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RotuloComida(tx(context, "INGREDIENTES"))
            // Totals from RecetaLogica appear next to the heading only when there is at least one
            // ingredient.
            if (ingredientes.isNotEmpty()) {
                Text(
                    "  " + fmt(
                        tx(context, "· ≈ %lld kcal · %lld g prot."),
                        RecetaLogica.totalKcal(ingredientes),
                        RecetaLogica.totalProt(ingredientes)
                    ),
                    color = ComidaTinta.gris(0.45),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // An empty recipe shows instructions in place of rows.
        if (ingredientes.isEmpty()) {
            Text(
                tx(
                    context,
                    "Busca abajo lo que lleva (café, leche…) y tócalo: entra con su cantidad de siempre."
                ),
                color = COMIDA_SEC,
                fontSize = 15.sp
            )
        }
        ingredientes.forEach { l ->
            val onEditarFila = remember(onEditar, l) { { onEditar(l) } }
            val onCantidadFila = remember(onCambiarCantidad, l) { { g: Double -> onCambiarCantidad(l.foodId, g) } }
            val onQuitarFila = remember(onQuitar, l) { { onQuitar(l.foodId) } }
            FilaIngrediente(l, onEditarFila, onCantidadFila, onQuitarFila)
        }
    }
}

// Recipe selector row: shows the chosen recipe's name and opens a dropdown of all recipes.
@Composable
private fun TramoReceta(
    recetas: List<JsonObject>,
    clave: String?,
    onCambia: (String?) -> Unit,
) {
    // Selects the recipe's day slot from the "tramos" objects. The value passed out is an entry's
    // "clave", or null for the slot that follows the time of day.
    val contexto = LocalContext.current
    var abierto by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tx(contexto, "Para"), color = COMIDA_SEC, fontSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        Box {
            Row(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.80), RoundedCornerShape(10.dp))
                    .clickable { abierto = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null key or one missing from the list shows "—".
                val etiqueta = recetas.find { it.s("clave") == clave }?.s("nombre") ?: "—"
                Text(etiqueta, color = ACENTO_RECETA, fontSize = 15.sp)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.UnfoldMore, null, Modifier.size(14.dp),
                    tint = ACENTO_RECETA)
            }
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false },
                containerColor = Color.White) {
                // The first entry passes null, which the label describes as the slot that follows
                // the time of day.
                DropdownMenuItem(text = { Text(tx(contexto, "— (la de la hora)")) },
                    onClick = { abierto = false; onCambia(null) })
                // Every entry closes the menu and passes its own "clave", which may be null if the
                // object has none.
                for (r in recetas) {
                    DropdownMenuItem(text = { Text(r.s("nombre") ?: "") },
                        onClick = {
                            abierto = false
                            onCambia(r.s("clave"))
                        })
                }
            }
        }
    }
}
