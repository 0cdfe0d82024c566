package com.belradex.fitxo

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val ACENTO_RECETA = Color(0xFF3FCFB4)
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
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var r by remember { mutableStateOf<JsonObject?>(null) }
    var slot by remember { mutableStateOf<String?>(null) }
    var lineas by remember { mutableStateOf<List<LineaReceta>>(emptyList()) }
    var nombre by remember { mutableStateOf("") }
    // El nombre que propone el servidor a partir de los ingredientes.
    var propuesto by remember { mutableStateOf("") }
    var nombreAuto by remember { mutableStateOf(true) }  // el usuario aún no lo tocó
    var pendiente by remember { mutableStateOf<String?>(null) }
    var ocultarFoto by remember { mutableStateOf(false) }
    // Id del alimento cuya línea de la receta se enseña.
    var idAlimento by remember { mutableStateOf<String?>(null) }
    var mostrarAviso by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf(tx(ctx, "Un momento…")) }
    var extra by remember { mutableStateOf<String?>(null) }
    val falloCarga = remember { mutableStateOf<String?>(null) }
    var nombreDialogo by remember { mutableStateOf<String?>(null) }
    // Ingrediente al que se le están poniendo los gramos.
    var recetaPoner by remember { mutableStateOf<LineaReceta?>(null) }
    var mostrarBorrar by remember { mutableStateOf(false) }
    var mostrarPasar by remember { mutableStateOf(false) }

    val atras = nav.atras
    val idNuevo = idAlimento
    // Null when there is no idAlimento or when no line has that foodId yet.
    val recienNuevo = if (idNuevo != null) lineas.firstOrNull { it.foodId == idNuevo } else null
    // The share, convert and delete buttons are enabled only with a pending item, a just-added
    // ingredient, or a photo URL that is not hidden.
    val listo = pendiente != null || recienNuevo != null ||
        (!ocultarFoto && r?.s("fotoUrl") != null)

    // Consulta la receta. Con datos de prueba, sin red.
    // contador: al cambiar, vuelve a cargar la receta.
    val contador = remember { mutableStateOf(0) }
    // Keyed on ruta and contador: bumping contador cancels any load still running and starts a new
    // one. Test data replaces the network call completely.
    LaunchedEffect(ruta, contador.value) {
        if (datosPrueba != null) {
            poner(datosPrueba)
            return@LaunchedEffect
        }
        try {
            poner(Red.get(RecetaLogica.peticion(ruta)))
        } catch (e: Exception) {
            // When the exception has no message, the text is filled with an empty string.
            falloCarga.value = fmt(tx(ctx, "No he podido abrir la receta.\n%@"), e.message ?: "")
        }
    }

    // Con los nombres de los ingredientes, el servidor propone un
    // nombre para la receta.
    val clave = lineas.map { it.nombre }
    val nombresCargados = remember { mutableStateOf<List<String>?>(null) }
    LaunchedEffect(clave) {
        // Returns early until a recipe has loaded, always with test data, and when these names
        // match the last list kept in nombresCargados.
        if (r == null || datosPrueba != null || clave == nombresCargados.value) return@LaunchedEffect
        nombresCargados.value = null
        // The effect restarts whenever the names change, and the restart cancels this delay. Quick
        // successive edits therefore send only one request, for the list that stays unchanged for
        // 250 ms.
        delay(250) // espera a que los cambios se asienten
        // With no ingredients there is nothing to ask the server, so the proposal is cleared, and
        // so is the field while it still holds the automatic name.
        if (clave.isEmpty()) {
            propuesto = ""
            if (nombreAuto) nombre = ""
            return@LaunchedEffect
        }
        val res = runCatching {
            Red.post("api/movil/receta", Red.obj(
                "accion" to "nombre",
                "nombres" to JsonArray(clave.map { JsonPrimitive(it) }),
            ))
        }.getOrNull()?.s("nombre")
        // A null or empty reply, or a failed request (runCatching turns it into null), leaves both
        // propuesto and nombre as they were. The field only takes the proposal while nombreAuto is
        // true, so text the user typed is never overwritten.
        if (!res.isNullOrEmpty()) { propuesto = res; if (nombreAuto) nombre = res }
    }

    FondoFitXO {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(top = 6.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = atras) { Icon(Icons.Default.KeyboardArrowLeft, "volver", tint = ACENTO_RECETA) }
                Spacer(Modifier.width(14.dp))
                Text(
                    when { pendiente != null -> tx(ctx, "Antes de seguir…"); recienNuevo != null -> tx(ctx, "Ingrediente"); else -> tx(ctx, "Receta") },
                    color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                RedondoColor(
                    Icons.Default.Share, ACENTO_RECETA, enabled = listo, descripcion = tx(ctx, "Exportar"),
                    onClick = {
                        val txt = RecetaLogica.textoCompartible(r)
                        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            // Plain-text ACTION_SEND through a chooser with no title, so the user
                            // picks the app.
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
                RedondoColor(
                    Icons.Default.Close, ROJO_RECETA, enabled = listo, descripcion = tx(ctx, "Borrar"),
                    onClick = { mostrarBorrar = true },
                )
                Spacer(Modifier.width(4.dp))
            }

            Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
                // Branch order decides the screen: a just-added ingredient wins over a pending
                // item, and both win over the loading or failure view.
                when {
                    recienNuevo != null -> {
                        val n = recienNuevo
                        FilaNueva(tx(ctx, "Ingrediente listo"), n.nombre,
                            fmt(tx(ctx, "Entra en el alimento «%@» sin borrar nada."), nombre))
                        Spacer(Modifier.weight(1f))
                        BotonAlimentos(tx(ctx, "Listo")) { nav.irRaiz("alimentos") }
                        // Stores the ingredientId of the new line in extra.
                        FilaSecundaria(tx(ctx, "Ponerle otros gramos")) { extra = n.ingredientId }
                    }
                    pendiente != null -> {
                        FilaNueva(tx(ctx, "Apuntado"), pendiente ?: "",
                            tx(ctx, "Aquí ya sale la foto. Si quieres, déjalo para después y todo seguirá más lento."))
                        Spacer(Modifier.weight(1f))
                        BotonAlimentos(tx(ctx, "Lo estoy viendo")) { ocultarFoto = true; mensaje = tx(ctx, "Viendo la foto…") }
                    }
                    r == null -> {
                        Spacer(Modifier.weight(1f))
                        if (falloCarga.value != null) {
                            // This state lives inside the failure branch, so the menu closes
                            // whenever that branch stops showing.
                            var menu by remember { mutableStateOf(false) }
                            Text(falloCarga.value ?: "", color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp)
                            Spacer(Modifier.height(12.dp))
                            // Reintentar: cambia el contador y se vuelve a cargar.
                            Text(tx(ctx, "Reintentar"), color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { contador.value++ })
                            Spacer(Modifier.height(16.dp))
                            // Última vía: borrarla.
                            Box {
                                Text(tx(ctx, "Borrar esta receta"), color = ROJO_RECETA, fontSize = 14.sp,
                                    modifier = Modifier.clickable { menu = true })
                                // Deleting takes a second tap on "Sí, borrarla"; dismissing the
                                // menu does nothing.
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
                            Muted(mensaje)
                        }
                        Spacer(Modifier.weight(1f))
                    }
                    else -> {
                        Spacer(Modifier.height(4.dp))
                        Text(r?.s("descripcion") ?: "", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
                        Spacer(Modifier.height(22.dp))

                        val vacia = lineas.isEmpty()
                        if (vacia) {
                            Text(
                                if (slot != null) fmt(tx(ctx, "Aún no he cogido nada para «%@». Díselo por voz o mándame lo que sea."), slot ?: "")
                                else tx(ctx, "Aún no he cogido nada. Prueba por voz o mándame lo que sea."),
                                color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                        } else {
                            LazyColumn(Modifier.weight(1f)) {
                                // The key joins ingredientId and foodId so each row keeps its
                                // identity across reloads. Compose rejects duplicate keys, so no
                                // two lines may share that pair.
                                items(lineas, key = { l -> "${l.ingredientId}-${l.foodId}" }) { l ->
                                    // Los valores, con los gramos de la línea.
                                    val lvista = l.reconForm(l.gramos)
                                    Row(
                                        Modifier.padding(vertical = 9.dp).fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(l.nombre, color = Color.White.copy(alpha = 0.88f), fontSize = 15.sp)
                                            Text(
                                                "${kcalTxt(lvista.kcal)} kcal · P ${kcalTxt(lvista.proteinas)} · C ${kcalTxt(lvista.carbos)} · G ${kcalTxt(lvista.grasas)}",
                                                color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, maxLines = 1,
                                            )
                                        }
                                        // Poner: abre la cantidad de este ingrediente.
                                        TextButton(onClick = { recetaPoner = l }) {
                                            Text(tx(ctx, "Poner"), color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold)
                                        }
                                        Spacer(Modifier.width(6.dp))
                                        // toInt() drops the decimals, so 12.9 g shows as "12 g".
                                        Text("${l.gramos.toInt()} g", color = ACENTO_RECETA, fontWeight = FontWeight.SemiBold,
                                            fontSize = 16.sp, modifier = Modifier.width(64.dp), textAlign = TextAlign.End)
                                    }
                                }
                            }

                            Spacer(Modifier.height(8.dp))
                            Muted(tx(ctx, "kcal por 100 g, el mismo criterio que los alimentos."))
                            Spacer(Modifier.height(6.dp))
                            Text(
                                fmt(tx(ctx, "El nombre que he propuesto para los ingredientes es «%@». Si quieres, ponles el tuyo."), propuesto),
                                color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp,
                            )

                            Spacer(Modifier.height(18.dp))
                            // Typing turns nombreAuto off, so later server proposals no longer
                            // replace the user's text.
                            AreaEscribir(
                                placeholder = propuesto,
                                text = nombre, onText = { nombre = it; nombreAuto = false },
                                onEnviar = {
                                    val n = nombre.trim()
                                    if (n.isNotEmpty() && n != r?.s("nombre")) {
                                        // The request runs in the composition's scope and is
                                        // cancelled if the screen leaves. A failure is dropped
                                        // without any message.
                                        scope.launch {
                                            try {
                                                // With no slot, an empty string is sent in its
                                                // place.
                                                Red.post("api/movil/receta", Red.obj("accion" to "nombre", "slot" to (slot ?: ""), "nombre" to n))
                                                // The recipe reloads only after the server accepted
                                                // the new name.
                                                contador.value++ // vuelve a cargar la receta
                                            } catch (_: Exception) {}
                                        }
                                    }
                                    nombre = ""; nombreAuto = true
                                },
                                label = tx(ctx, "nombre de los ingredientes"),
                            )
                            Spacer(Modifier.height(12.dp))
                            BotonAlimentos(tx(ctx, "Listo")) { nav.irRaiz("alimentos") }
                        }
                    }
                }
            }
        }
    }

    recetaPoner?.let { receta ->
        val a = receta.comoAlimento()
        // The chosen amount is not used here. Every line with this ingredientId is marked
        // recienPuesto, and the dialog closes.
        CantidadAlimento(a, tx(ctx, "Poner"), onDismiss = { recetaPoner = null }, onCambio = { _ ->
            lineas = lineas.map { l -> if (l.ingredientId == receta.ingredientId) l.copy(recienPuesto = true) else l }
            recetaPoner = null
        })
    }

    if (mostrarBorrar) {
        AlertDialog(
            onDismissRequest = { mostrarBorrar = false },
            confirmButton = {
                TextButton(onClick = { mostrarBorrar = false; borrar() }) {
                    Text(tx(ctx, "Borrar receta"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = { TextButton(onClick = { mostrarBorrar = false }) { Text(tx(ctx, "Cancelar")) } },
            text = { Text(fmt(tx(ctx, "¿Borrar «%@»? Lo que ya apuntaste con ella no se borra."), nombre)) },
        )
    }

    if (mostrarPasar) {
        AlertDialog(
            onDismissRequest = { mostrarPasar = false },
            confirmButton = {
                TextButton(onClick = {
                    mostrarPasar = false
                    pasarAAlimentos()
                }) { Text(tx(ctx, "Pasar a Alimentos")) }
            },
            dismissButton = { TextButton(onClick = { mostrarPasar = false }) { Text(tx(ctx, "Cancelar")) } },
            text = { Text(fmt(tx(ctx, "¿Pasar «%@» a Alimentos? Deja de ser receta y queda como un alimento, con sus valores por 100 g."), nombre)) },
        )
    }

    // The dialog stays up while nombreDialogo holds a text, and closing it in any way sets it back
    // to null.
    nombreDialogo?.let { txt ->
        AlertDialog(onDismissRequest = { nombreDialogo = null },
            confirmButton = { TextButton(onClick = { nombreDialogo = null }) { Text(tx(ctx, "Vale")) } },
            title = { Text(tx(ctx, "Hecho")) }, text = { Text(txt) })
    }
}
