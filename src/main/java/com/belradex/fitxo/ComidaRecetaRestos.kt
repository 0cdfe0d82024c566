/*
 * Three private composables cover the recipe screens. comidaRecetaCuerpo picks one of four views
 * in fixed priority: a just-created ingredient, a pending item, a recipe that is loading or failed
 * to load, and a loaded recipe with its ingredient lines. Bumping contador.value reloads the
 * recipe, and both the retry link and a successful rename do so. buscadorRecetaLocal runs a
 * debounced remote search that replaces any in-flight job on each keystroke and clears everything
 * once a result is chosen. CabeceraReceta shows the recipe photo and editable name and opens a
 * photo chooser whose entries depend on whether ingredients have photos and whether a photo is
 * set.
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

// Foreign body of the ComidaReceta entry (RedondoColor, FilaNueva, BotonAlimentos, irRaiz, ingredientId,
// reconForm, kcalTxt, Muted, AreaEscribir, textoCompartible are defined nowhere).
@Composable
private fun comidaRecetaCuerpo() {
    // Status and navigation bar padding keep the header and the "Listo" button clear of system
    // bars.
    FondoFitXO {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(top = 6.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow calls atras directly, with no confirmation.
                IconButton(onClick = atras) { Icon(Icons.Default.KeyboardArrowLeft, "volver", tint = ACENTO_RECETA) }
                Spacer(Modifier.width(14.dp))
                // The title follows the same priority as the body below: "Ingrediente" when
                // recienNuevo is set, else "Antes de seguir…" when something is pending, else
                // "Receta".
                Text(
                    when { recienNuevo != null -> tx(ctx, "Ingrediente"); pendiente != null -> tx(ctx, "Antes de seguir…"); else -> tx(ctx, "Receta") },
                    color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // The share button is enabled only when listo is true. It builds plain text with
                // RecetaLogica.textoCompartible and opens the system chooser with a null title.
                RedondoColor(
                    Icons.Default.Share, ACENTO_RECETA, enabled = listo, descripcion = tx(ctx, "Exportar"),
                    onClick = {
                        val txt = RecetaLogica.textoCompartible(r)
                        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, txt)
                        }, null))
                    },
                )
                // Pasar a Alimentos: deja de ser receta y queda como un
                // alimento, con sus valores por 100 g.
                RedondoColor(
                    Icons.Default.SwapHoriz, ACENTO_RECETA, enabled = listo, descripcion = tx(ctx, "Pasar a Alimentos"),
                    onClick = { mostrarPasar = true },
                )
                // The delete button only sets mostrarBorrar, and the confirmation is handled
                // elsewhere.
                RedondoColor(
                    Icons.Default.Close, ROJO_RECETA, enabled = listo, descripcion = tx(ctx, "Borrar"),
                    onClick = { mostrarBorrar = true },
                )
                Spacer(Modifier.width(4.dp))
            }

            Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
                // Branch order matters: recienNuevo beats pendiente, which beats a missing recipe,
                // and only the last branch shows ingredient lines.
                when {
                    recienNuevo != null -> {
                        // Copies recienNuevo into a local so this branch and its click lambda read
                        // one fixed non-null value.
                        val n = recienNuevo
                        FilaNueva(tx(ctx, "Ingrediente listo"), n.nombre,
                            fmt(tx(ctx, "Entra en el alimento «%@» sin borrar nada."), nombre))
                        Spacer(Modifier.weight(1f))
                        // "Listo" navigates to the root "alimentos" screen.
                        BotonAlimentos(tx(ctx, "Listo")) { nav.irRaiz("alimentos") }
                        // The secondary row stores the ingredient id in extra so a different gram
                        // amount can be set.
                        FilaSecundaria(tx(ctx, "Ponerle otros gramos")) { extra = n.ingredientId }
                    }
                    pendiente != null -> {
                        FilaNueva(tx(ctx, "Apuntado"), pendiente ?: "",
                            tx(ctx, "Aquí ya sale la foto. Si quieres, déjalo para después y todo seguirá más lento."))
                        Spacer(Modifier.weight(1f))
                        // Hides the photo and switches the message to "Viendo la foto…".
                        BotonAlimentos(tx(ctx, "Lo estoy viendo")) { ocultarFoto = true; mensaje = tx(ctx, "Viendo la foto…") }
                    }
                    // With no recipe loaded, the view shows either the load error with retry and
                    // delete options or the current progress message.
                    r == null -> {
                        Spacer(Modifier.weight(1f))
                        if (falloCarga.value != null) {
                            // The confirmation menu state lives inside this branch, so it resets
                            // once the error view leaves.
                            var menu by remember { mutableStateOf(false) }
                            Text(falloCarga.value ?: "", color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp)
                            Spacer(Modifier.height(12.dp))
                            // Reintentar: cambia el contador y se vuelve a cargar.
                            Text(tx(ctx, "Reintentar"), color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { contador.value++ })
                            Spacer(Modifier.height(16.dp))
                            // Última vía: borrarla.
                            Box {
                                // Deletion takes two taps: this text only opens the menu, and
                                // borrar() runs only from "Sí, borrarla".
                                Text(tx(ctx, "Borrar esta receta"), color = ROJO_RECETA, fontSize = 14.sp,
                                    modifier = Modifier.clickable { menu = true })
                                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                    DropdownMenuItem(
                                        text = { Text(tx(ctx, "Sí, borrarla")) },
                                        onClick = { menu = false; borrar() },
                                    )
                                    DropdownMenuItem(
                                        text = { Text(tx(ctx, "No, conservarla")) },
                                        onClick = { menu = false },
                                    )
                                }
                            }
                        } else {
                            // Without an error, mensaje stands in while the recipe is loading.
                            Muted(mensaje)
                        }
                        Spacer(Modifier.weight(1f))
                    }
                    else -> {
                        Spacer(Modifier.height(4.dp))
                        // A missing description shows as empty text rather than hiding the
                        // spacing.
                        Text(r?.s("descripcion") ?: "", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
                        Spacer(Modifier.height(22.dp))

                        // An empty line list shows a prompt and skips the list, the name field and
                        // the "Listo" button.
                        val vacia = lineas.isEmpty()
                        if (vacia) {
                            // The prompt names the slot when one is set. Otherwise it shows the
                            // generic request.
                            Text(
                                if (slot != null) fmt(tx(ctx, "Aún no he cogido nada para «%@». Díselo por voz o mándame lo que sea."), slot ?: "")
                                else tx(ctx, "Aún no he cogido nada. Prueba por voz o mándame lo que sea."),
                                color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                        } else {
                            // The weighted list fills the height left over. Keys join ingredientId
                            // and foodId, so each pair must be unique because LazyColumn rejects
                            // duplicate keys.
                            LazyColumn(Modifier.weight(1f)) {
                                items(lineas, key = { l -> "${l.ingredientId}-${l.foodId}" }) { l ->
                                    // Los valores, con los gramos de la línea.
                                    val lvista = l.reconForm(l.gramos)
                                    Row(
                                        Modifier.padding(vertical = 9.dp).fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(l.nombre, color = Color.White.copy(alpha = 0.88f), fontSize = 15.sp)
                                            // All four values come from lvista, so they match the
                                            // line's grams rather than per-100 g figures.
                                            Text(
                                                "${kcalTxt(lvista.kcal)} kcal · P ${kcalTxt(lvista.proteinas)} · C ${kcalTxt(lvista.carbos)} · G ${kcalTxt(lvista.grasas)}",
                                                color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, maxLines = 1,
                                            )
                                        }
                                        // Poner: abre la cantidad de este ingrediente.
                                        TextButton(onClick = { recetaPoner = l }) {
                                            // "Poner" stores the line in recetaPoner, which opens
                                            // the quantity sheet at the end of the function.
                                            Text(tx(ctx, "Poner"), color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold)
                                        }
                                        Spacer(Modifier.width(6.dp))
                                        // Grams are truncated, not rounded. Example: 149.9 shows
                                        // as "149 g".
                                        Text("${l.gramos.toInt()} g", color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                                            fontSize = 16.sp, modifier = Modifier.width(64.dp), textAlign = TextAlign.End)
                                    }
                                }
                            }

                            Spacer(Modifier.height(8.dp))
                            Muted(tx(ctx, "kcal por 100 g, el mismo criterio que los alimentos."))
                            Spacer(Modifier.height(6.dp))
                            // propuesto serves both as this hint and as the name field's
                            // placeholder.
                            Text(
                                fmt(tx(ctx, "El nombre que he propuesto para los ingredientes es «%@». Si quieres, ponles el tuyo."), propuesto),
                                color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp,
                            )

                            Spacer(Modifier.height(18.dp))
                            // Typing clears nombreAuto, marking the name as user-entered.
                            AreaEscribir(
                                placeholder = propuesto,
                                text = nombre, onText = { nombre = it; nombreAuto = false },
                                onEnviar = {
                                    val n = nombre.trim()
                                    if (n.isNotEmpty() && n != r?.s("nombre")) {
                                        // Sending clears the field at once, before the request
                                        // runs. An empty or unchanged name skips the request but
                                        // still clears it. On success the counter bump reloads the
                                        // recipe. On failure the typed name is restored only if
                                        // the field is still empty.
                                        scope.launch {
                                            try {
                                                // A missing slot is sent as an empty string.
                                                Red.post("api/movil/receta", Red.obj("accion" to "nombre", "slot" to (slot ?: ""), "nombre" to n))
                                                contador.value++ // vuelve a cargar la receta
                                            } catch (_: Exception) {
                                                // Puts the typed name back if nothing else was typed since.
                                                if (nombre.isEmpty()) { nombre = n; nombreAuto = false }
                                            }
                                        }
                                    }
                                    nombre = ""; nombreAuto = true
                                },
                                label = tx(ctx, "nombre de los ingredientes"),
                            )
                            Spacer(Modifier.height(12.dp))
                            // Same exit as the new-ingredient view: back to the "alimentos" root.
                            BotonAlimentos(tx(ctx, "Listo")) { nav.irRaiz("alimentos") }
                        }
                    }
                }
            }
        }
    }

    // A non-null recetaPoner opens the quantity sheet for that line, converted with comoAlimento.
    // On change, each line with the same ingredientId is copied with recienPuesto set, then the
    // sheet closes. The callback's argument is not read here.
    recetaPoner?.let { receta ->
        val a = receta.comoAlimento()
        CantidadAlimento(a, tx(ctx, "Poner"), onDismiss = { recetaPoner = null }, onCambio = { _ ->
            lineas = lineas.map { l -> if (l.ingredientId == receta.ingredientId) l.copy(recienPuesto = true) else l }
            recetaPoner = null
        })
    }

}

// Local search of BuscadorReceta and its foreign UI (TituloPanel, Iconos, CampoTexto, Estado, Fila are defined
// nowhere); the in-style UI is ContenidoBuscador with buscar/elegido.
@Composable
private fun buscadorRecetaLocal() {
    // Each keystroke stores the query and cancels the previous job, so only the latest text can
    // produce results. Fewer than 2 non-blank characters clear results and start no request.
    fun buscar(n: String) {
        query = n
        job?.cancel()
        if (n.trim().length < 2) { resultados = emptyList(); buscando = false; return }
        job = scope.launch {
            // This 350 ms pause is the debounce: a job cancelled during the wait never reaches the
            // network.
            delay(350)
            // The indicator is raised only after the pause, so quick typing does not flash
            // "buscando…".
            buscando = true
            // A failed request yields null and leaves the previous results in place. Only a
            // successful reply replaces them.
            val r = runCatching { Red.post("api/movil/anadir", Red.obj("accion" to "buscar", "q" to n)) }.getOrNull()
            if (r != null) resultados = objs(r, "resultados")
            buscando = false
        }
    }

    // The choice is reported first, then any pending search is cancelled and query, results and
    // visibility are reset so the panel closes empty.
    fun elegido(o: JsonObject) {
        onElegida(o); job?.cancel(); query = ""; resultados = emptyList(); buscando = false; mostrar = false
    }

    CajaBlancaComida {
        TituloPanel(Iconos.Buscar, "Añadir receta")
        // Any edit makes the result list visible again after a previous choice hid it.
        CampoTexto(query, { v -> mostrar = true; buscar(v) }, "Buscar receta…")
        if (buscando) Estado("buscando…")
        if (mostrar) {
            // Each result row shows its macros joined with " · ". listOfNotNull drops only the
            // kcal part when absent, so P, C and G always appear.
            resultados.forEach { r ->
                val maciro = listOfNotNull(
                    r.d("kcal")?.let { "$it kcal" }, "P ${fmt(r.d("proteinas"))}", "C ${fmt(r.d("carbohidratos"))}", "G ${fmt(r.d("grasas"))}"
                ).joinToString(" · ")
                Fila(r.s("nombre"), maciro, Iconos.Comida) { elegido(r) }
            }
        }
        // "Sin resultados" needs a searchable query, no search running and an empty list.
        if (query.trim().length >= 2 && !buscando && resultados.isEmpty())
            Estado("Sin resultados")
    }
}



// Thinner twin of CabeceraReceta (ComidaFotos.bitmap, ComidaUI.SelectorBase, COMIDA_* are defined nowhere).
@Composable
private fun CabeceraReceta(
    nombre: String,
    fotoBase64: String?,
    onNombreChange: (String) -> Unit,
    fotos: PedirFotos,
    ingredientesConFoto: List<LineaReceta>,
    onUsarFotoDeIngrediente: (LineaReceta) -> Unit,
    onQuitarFoto: () -> Unit
) {
    // The context is used only to translate the visible strings.
    val context = LocalContext.current
    // Opens the photo chooser. Its onCerrar resets it.
    var preguntarFoto by remember { mutableStateOf(false) }
    CajaBlancaComida {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When no bitmap is produced, the circle shows the photo icon instead.
            val foto = ComidaFotos.bitmap(fotoBase64)
            // The whole 52 dp circle is the tap target for the chooser.
            Box(
                Modifier
                    .padding(end = 12.dp)
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(ComidaTinta.invGris(10.0))
                    .clickable { preguntarFoto = true },
                contentAlignment = Alignment.Center
            ) {
                if (foto != null) {
                    Image(foto, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(
                        Icons.Filled.Photo,
                        null,
                        tint = COMIDA_BRILLANTE,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            // The field shows only the caller's nombre, so edits appear only if onNombreChange
            // feeds the new value back.
            BasicTextField(
                value = nombre,
                onValueChange = onNombreChange,
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(
                    color = COMIDA_NEGRO,
                    fontSize = 19.sp
                ),
                cursorBrush = SolidColor(COMIDA_ACENTO),
                decorationBox = { caja ->
                    Box {
                        // The placeholder sits under the input and is drawn only while the name is
                        // empty.
                        if (nombre.isEmpty()) {
                            Text(
                                tx(context, "Nombre de la receta"),
                                color = COMIDA_SEC,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The decoration box must call caja() or the editable text would not be
                        // drawn.
                        caja()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Text(
            tx(context, "Pulsa la foto de arriba para cambiarla o quitarla."),
            color = ComidaTinta.gris(0.5),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
    // Camera and gallery entries are always offered. "Usar la foto de un ingrediente" appears only
    // when some ingredient has a photo and opens a submenu of them. "Quitar la foto" appears only
    // when a photo is set. listOfNotNull drops the skipped entries.
    if (preguntarFoto) {
        ComidaUI.SelectorBase(
            titulo = tx(context, "Cambiar la foto"),
            entradas = listOfNotNull(
                Entrada(
                    tx(context, "Hacer una foto"),
                    Icons.Filled.CameraAlt,
                    accion = { fotos.camara() }),
                Entrada(
                    tx(context, "Elegir de la galería"),
                    Icons.Filled.PhotoLibrary,
                    accion = { fotos.galeria(1) }),
                if (ingredientesConFoto.isNotEmpty()) Entrada(
                    tx(context, "Usar la foto de un ingrediente"),
                    Icons.Filled.Restaurant,
                    hijos = {
                        ingredientesConFoto.map { l ->
                            Entrada(
                                l.nombre,
                                Icons.Filled.Photo,
                                accion = { onUsarFotoDeIngrediente(l) })
                        }
                    }) else null,
                if (fotoBase64 != null) Entrada(
                    tx(context, "Quitar la foto"),
                    Icons.Filled.Delete,
                    rojo = true,
                    accion = onQuitarFoto) else null
            ),
            onCerrar = { preguntarFoto = false })
    }
}

