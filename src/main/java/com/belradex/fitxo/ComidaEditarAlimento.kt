/*
 * Builds a bottom sheet for editing one food. It loads the food's detail from the server, copies
 * it into editable state, and on save posts back only the parts that changed. A LaunchedEffect
 * keyed on the food id calls the local poner function, which fills the text state and records
 * snapshots of the nutrient values and servings. guardar compares the current state against those
 * snapshots to decide which fields to send. Nutrient and serving fields are enabled only when the
 * loaded detail is marked propio. The composables after the sheet are the field, label, white box
 * and photo tile it is built from.
 */
package com.belradex.fitxo

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Hoja para editar un alimento: nombre, marca, foto, valores por 100 y raciones.
// Solo los alimentos propios dejan tocar valores y raciones.

val COMIDA_SEC = Color(0xFF8A8A8E) // gris secundario de los rótulos

/**
 * The object a supplies the id, nombre, marca and fotoKey shown before the detail arrives. indice
 * is used only to build the recipe route. hecho receives the merged result before cerrar runs. A
 * non-null detallePrueba replaces the network load entirely.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditarAlimentoHoja(
    a: JsonObject,
    indice: Int,
    cerrar: () -> Unit,
    hecho: (JsonObject) -> Unit,
    onBuscar: ((String) -> Unit)? = null,
    detallePrueba: JsonObject? = null,
) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    val scopeUi = rememberCoroutineScope()
    // A missing id becomes an empty foodId, which is still used as the effect key and sent in both
    // requests.
    val foodId = a.s("id") ?: ""

    // Stays null until a load succeeds; while it is null the form is hidden and puedeGuardar is
    // false.
    var detalle by remember { mutableStateOf<JsonObject?>(null) }
    var nombre by remember { mutableStateOf(a.s("nombre") ?: "") }
    var marca by remember { mutableStateOf(a.s("marca") ?: "") }
    val valores = remember { mutableStateListOf("", "", "", "", "") } // kcal, p, h, g, f
    val raciones = remember { mutableStateListOf<RacionEditable>() }
    // Snapshots taken in poner; guardar compares against them so untouched nutrient values and
    // servings are not sent.
    var inicialValores by remember { mutableStateOf<List<String>>(emptyList()) }
    var inicialRaciones by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Copies a loaded detail into the editable state; it must run before the form is usable
    // because it is the only place detalle is set.
    fun poner(d: JsonObject) {
        // Each field prefers the detail, then falls back to the original object, then to an empty
        // string.
        nombre = d.s("nombre") ?: a.s("nombre") ?: ""
        marca = d.s("marca") ?: a.s("marca") ?: ""
        // This key order must match the indices of valores and the order of the rotulos labels in
        // the form.
        listOf("kcal", "proteina", "hidratos", "grasa", "fibra").forEachIndexed { i, k ->
            valores[i] = EditarAlimentoCuentas.texto(d.d(k), en)
        }
        // Clearing first means a second call replaces the servings instead of appending to them.
        raciones.clear()
        raciones.addAll(
            d.objs("porciones").map { r ->
                RacionEditable(
                    EditarAlimentoCuentas.nuevoId(),
                    etiqueta = r.s("etiqueta") ?: "",
                    gramos = EditarAlimentoCuentas.texto(r.d("gramos"), en),
                )
            }
        )
        // The snapshots are taken after filling, so an untouched form matches them exactly and a
        // save sends neither values nor porciones.
        inicialValores = valores.toList()
        inicialRaciones = EditarAlimentoCuentas.huella(raciones)
        // Set last, so the form only appears once values and servings are already in place.
        detalle = d
    }
    var foto by remember { mutableStateOf<ComidaFotos.Foto?>(null) }
    // True after the user picks "Quitar la foto"; it hides the stored photo and makes guardar send
    // quitarFoto when no new photo is chosen.
    var quitar by remember { mutableStateOf(false) }
    var ocupado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var mostrarFotos by remember { mutableStateOf(false) }
    // Only the first picked image is kept, and picking one clears quitar so a new photo overrides
    // an earlier removal.
    val pedirFotos = rememberPedirFotos({ error = it }, { lista ->
        lista.firstOrNull()?.let { foto = it; quitar = false }
    })

    val propio = detalle?.b("propio") == true
    // The name is trimmed before counting, so " A " counts as one character and disables saving,
    // while "Té" enables it.
    val puedeGuardar = nombre.trim().length >= 2 && !ocupado && detalle != null
    // True for a newly picked photo, or for a stored fotoKey that has not been marked for removal.
    val tieneFoto = foto != null || (!quitar && a.s("fotoKey") != null)

    // Runs on the composition's scope. Every early return is inside the try, so finally always
    // clears ocupado.
    fun guardar() = scopeUi.launch {
        error = null
        ocupado = true
        try {
            // Name, brand and id are always sent, trimmed, even when they did not change.
            val mandar = mutableListOf<Pair<String, Any?>>("accion" to "editarAlimento", "foodId" to foodId, "nombre" to nombre.trim(), "marca" to marca.trim())
            // Any change to any of the five values sends all of them. If one of the first four
            // does not parse, for example "abc" in proteína, nothing is posted and only the error
            // is shown.
            if (valores.toList() != inicialValores) {
                val nums = valores.take(4).map { EditarAlimentoCuentas.numero(it) }
                if (nums.any { it == null }) {
                    error = tx(c, "Kcal, proteína, hidratos y grasa tienen que ser números.")
                    return@launch
                }
                mandar += "kcal" to nums[0]; mandar += "proteina" to nums[1]
                mandar += "hidratos" to nums[2]; mandar += "grasa" to nums[3]
                // Fibre is optional: text that numero cannot parse, including an empty field, is
                // sent as JsonNull.
                mandar += "fibra" to (EditarAlimentoCuentas.numero(valores[4])?.let { num -> JsonPrimitive(num) } ?: JsonNull)
            }
            // Servings are compared through their huella, so the list is sent only when that
            // fingerprint differs from the loaded one.
            if (EditarAlimentoCuentas.huella(raciones) != inicialRaciones) mandar += "porciones" to EditarAlimentoCuentas.raciones(raciones)
            // A new photo is uploaded first and its id is sent. If subir returns null, the save
            // stops before the post. Without a new photo, quitarFoto is sent only when removal was
            // requested.
            foto.let { f ->
                if (f == null) { if (quitar) mandar += "quitarFoto" to true }
                else ComidaFotos.subir(c, f.jpeg)?.let { mandar += "fotoId" to it }
                    ?: run { error = tx(c, "No he podido mandar la foto al servidor. Prueba otra vez."); return@launch }
            }
            // All changes go in a single request to the same endpoint used for loading, told apart
            // by the accion field.
            val r = Red.post("api/movil/anadir", Red.obj(*mandar.toTypedArray()))
            // A server error string is shown and the sheet stays open with the user's edits
            // intact.
            r.s("error")?.let { error = it; return@launch }
            val d = r.o("alimento") ?: run { error = tx(c, "El servidor no ha contestado lo esperado. Prueba otra vez."); return@launch }
            // The caller gets the merged food before the sheet closes.
            hecho(EditarAlimentoCuentas.guardado(a, d, nombre.trim()))
            cerrar()
        } catch (e: Exception) {
            error = e.message
        } finally { ocupado = false }
    }

    // Keyed on foodId, so the load starts again only if a different food is passed in.
    LaunchedEffect(foodId) {
        if (detallePrueba != null) { poner(detallePrueba); return@LaunchedEffect }
        try {
            val r = Red.post("api/movil/anadir", Red.obj("accion" to "verAlimento", "foodId" to foodId))
            // The let block yields Unit, so poner runs only when the response carries no error
            // field.
            r.s("error")?.let { error = it } ?: poner(r)
        } catch (e: Exception) { error = e.message }
    }

    // skipPartiallyExpanded opens the sheet fully rather than at half height.
    ModalBottomSheet(onDismissRequest = cerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Tinta.papel) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 14.dp, end = 14.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tx(c, "Editar alimento"), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(tx(c, "Cancelar"), color = ComidaTinta.medio, fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = cerrar).padding(start = 8.dp))
            }

            // Foto a la izquierda y, junto a ella, nombre y marca.
            Row(verticalAlignment = Alignment.Top) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The tile shows a newly picked bitmap first and the stored photo otherwise.
                    // The stored route is withheld once removal has been requested.
                    CuadroFotoComida(
                        foto?.miniatura,
                        if (!quitar) rutaFotoAlimento(foodId, a.s("fotoKey")) else null,
                        tieneFoto
                    ) { mostrarFotos = true }
                    // The removal entry is offered only while tieneFoto holds. Choosing it drops
                    // any new photo and marks the stored one for removal.
                    MenuNiveles(mostrarFotos, { mostrarFotos = false }) {
                        listOfNotNull(
                            Entrada(tx(c, "Hacer una foto"), Icons.Filled.CameraAlt, accion = { pedirFotos.camara() }),
                            Entrada(tx(c, "Elegir de la galería"), Icons.Filled.PhotoLibrary, accion = { pedirFotos.galeria(1) }),
                            if (tieneFoto)
                                Entrada(tx(c, "Quitar la foto"), Icons.Filled.Delete, rojo = true, accion = { foto = null; quitar = true })
                            else null
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(tx(c, "Nombre"), color = COMIDA_SEC, fontSize = 12.sp)
                    CampoComida(nombre, { nombre = it }, placeholder = tx(c, "Nombre"), prominente = true)
                    Text(tx(c, "Marca"), color = COMIDA_SEC, fontSize = 12.sp)
                    CampoComida(marca, { marca = it }, placeholder = tx(c, "Marca (opcional)"))
                }
            }

            // Hasta tener el detalle se muestra el error o la rueda de carga.
            if (detalle == null) {
                // Before the detail loads, an error replaces the spinner and no form is drawn.
                error?.let { Text(it, color = Color.Red, fontSize = 15.sp) }
                    ?: Box(Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = ComidaTinta.medio)
                    }
            } else {
                CajaBlancaComida {
                    // Labels the values per 100 ml when the detail's liquido flag is true, and per
                    // 100 g otherwise.
                    RotuloComida(tx(c, if (detalle?.b("liquido") == true) "VALORES POR 100 ML" else "VALORES POR 100 G"))
                    val rotulos = listOf("kcal", "Proteína (g)", "Hidratos (g)", "Grasa (g)", "Fibra (g)")
                    // Indices 0 to 4 are chunked into [0,1], [2,3] and [4], giving two fields per
                    // row and a last row holding fibre alone.
                    rotulos.indices.chunked(2).forEach { par ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            par.forEach { idx ->
                                Column(Modifier.weight(1f)) {
                                    Text(tx(c, rotulos[idx]), color = COMIDA_SEC, fontSize = 12.sp)
                                    // secreto is passed as the field's enabled flag, so these
                                    // fields are editable only for propio foods.
                                    CampoComida(valores[idx], { valores[idx] = it }, "", numerico = true, secreto = propio)
                                }
                            }
                            // The spacer takes the empty half of a single-field row, keeping the
                            // fibre field the same width as the others.
                            if (par.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                CajaBlancaComida {
                    RotuloComida(tx(c, "RACIONES"))
                    // Shown only as a notice; an empty list is still a valid state to save.
                    if (raciones.isEmpty()) Text(tx(c, "Sin raciones: se ofrece 100."), color = COMIDA_SEC, fontSize = 15.sp)
                    raciones.forEachIndexed { idx, r ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each edit replaces the element at its index with a copy, so the
                            // snapshot list records the change and recomposes.
                            CampoComida(r.etiqueta, { raciones[idx] = r.copy(etiqueta = it) }, tx(c, "Nombre"), Modifier.weight(1f), secreto = propio)
                            CampoComida(r.gramos, { raciones[idx] = r.copy(gramos = it) }, "g", Modifier.width(74.dp), numerico = true, secreto = propio)
                            if (propio) {
                                // The remove button exists only for propio foods and removes by
                                // position.
                                Box(
                                    Modifier.size(28.dp).clip(CircleShape).background(ComidaTinta.gris(0.9))
                                        .clickable { raciones.removeAt(idx) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Icons.Filled.Close, tx(c, "Quitar la ración"), Modifier.size(14.dp), tint = COMIDA_SEC)
                                }
                            }
                        }
                    }
                    if (propio) {
                        // A new serving gets a fresh id, the label "1 ración" and empty grams,
                        // which the user still has to fill in.
                        Row(
                            Modifier.clickable { raciones.add(RacionEditable(EditarAlimentoCuentas.nuevoId(), tx(c, "1 ración"), "")) }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = ComidaTinta.medio)
                            Spacer(Modifier.width(4.dp))
                            Text(tx(c, "Añadir ración"), color = ComidaTinta.medio, fontSize = 15.sp)
                        }
                    }
                }
                // Without an onBuscar callback the recipe button is not drawn.
                if (onBuscar != null) {
                    OutlinedButton(
                        onClick = { onBuscar(EditarAlimentoCuentas.rutaReceta(foodId, indice)) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.MenuBook, null, Modifier.size(18.dp), tint = Tinta.negro)
                        Spacer(Modifier.width(6.dp))
                        Text(tx(c, "Crear receta con este alimento"), color = Tinta.negro)
                    }
                }
                // This note about a personal copy is shown only for foods not marked propio.
                if (!propio) {
                    Text(
                        tx(c, "Es de la base común: tu nombre, tu marca, tu foto y tus valores se guardan en una copia tuya en Mis alimentos; los demás no lo ven cambiado."),
                        color = COMIDA_SEC, fontSize = 12.sp
                    )
                }
                error?.let { Text(it, color = Color.Red, fontSize = 15.sp) }
                // The label switches to "Guardando…" while a save is running.
                BotonNegro(tx(c, if (ocupado) "Guardando…" else "Guardar"), ocupado, puedeGuardar) { guardar() }
            }
        }
    }
}

/**
 * Small letter-spaced grey caption used as the heading of each white box.
 */
@Composable
fun RotuloComida(texto: String) = Text(
    texto, color = ComidaTinta.gris(0.63), fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold, letterSpacing = 1.3.sp
)

// Caja blanca redondeada con un borde fino.
@Composable
fun CajaBlancaComida(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White)
        .border(1.dp, Color(0x0F000000), RoundedCornerShape(22.dp)).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp), content = content
)

/**
 * secreto is passed straight to the field's enabled flag and defaults to true. An empty
 * placeholder draws no placeholder at all. numerico asks for a decimal keyboard but does not
 * filter what is typed.
 */
@Composable
fun CampoComida(
    v: String, cambiar: (String) -> Unit, placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth(), numerico: Boolean = false,
    secreto: Boolean = true, prominente: Boolean = false,
) = OutlinedTextField(
    value = v, onValueChange = cambiar, modifier = modifier, enabled = secreto,
    textStyle = TextStyle(fontSize = if (prominente) 17.sp else 15.sp, fontWeight = if (prominente) FontWeight.Medium else FontWeight.Normal),
    placeholder = if (placeholder.isEmpty()) null else {
        { Text(placeholder, color = ComidaTinta.gris(0.6), overflow = TextOverflow.Ellipsis, maxLines = 1) }
    },
    keyboardOptions = if (numerico) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    singleLine = true,
    shape = RoundedCornerShape(8.dp),
    colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
        disabledContainerColor = ComidaTinta.gris(0.97), unfocusedBorderColor = ComidaTinta.gris(0.82),
        focusedBorderColor = ComidaTinta.medio, disabledTextColor = ComidaTinta.gris(0.35),
    )
)

// Cuadro de la foto: la miniatura nueva, la guardada en el servidor o un hueco punteado para añadirla.
@Composable
fun CuadroFotoComida(bitmap: Bitmap?, ruta: String?, conFoto: Boolean, lado: Dp = 96.dp, tocar: () -> Unit) {
    // The dashed outline is drawn only when conFoto is false, so the tile looks empty only when
    // there is no photo to show.
    val c = LocalContext.current
    val linea = ComidaTinta.gris(0.75)
    val forma = RoundedCornerShape(16.dp)
    Box(
        Modifier.size(lado).clip(forma).background(Color.White)
            .then(if (conFoto) Modifier else Modifier.drawBehind {
                // The dash is 5 dp on and 4 dp off, with the same 16 dp corner radius as the clip
                // shape.
                drawRoundRect(linea, cornerRadius = CornerRadius(16.dp.toPx()), style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))))
            })
            .clickable(onClick = tocar), contentAlignment = Alignment.Center
    ) {
        // The branches are checked in order: a local bitmap wins over a stored route, and the
        // camera placeholder appears only when both are null.
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), tx(c, "Cambiar la foto"), Modifier.size(lado), contentScale = ContentScale.Crop)
            ruta != null -> ComidaImagen(ruta, lado, 16.dp)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Icon(Icons.Filled.CameraAlt, tx(c, "Añadir una foto"), Modifier.size(24.dp), tint = ComidaTinta.gris(0.45))
                Spacer(Modifier.height(4.dp))
                Text(tx(c, "Foto"), color = ComidaTinta.gris(0.45), fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
