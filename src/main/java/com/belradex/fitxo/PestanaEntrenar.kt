/*
 * Builds the Training tab. PestanaEntrenar fetches two JSON documents, the sport modes and the
 * tab's screen data, and passes them to PortadaEntrenar. PortadaEntrenar draws a search bar with
 * dictation, an optional plan notice, an open-session banner, a three-column grid of active sport
 * tiles and a programs section. Data flows down as JsonObject values read through small accessors.
 * User actions flow back up either as nav.abrir routes or through the onOrden and onBuscar
 * callbacks, which run suspend helpers and write their results back into the caller's state. The
 * private composables draw a tile, the plan notice with its confirmation dialog, and the sports
 * editor, which works on a local copy until it is saved.
 */
package com.belradex.fitxo

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pestaña Entrenar: modos de deporte. Tap = abre la ruta donde la hay; si no, aviso de "más adelante".
 * Rejilla = gestionar qué aparece y en qué orden.
 */
@Composable
fun PestanaEntrenar(nav: Navegador) {
    // Modos y pantalla se recargan cada vez que cambia `ver`.
    var modos by remember { mutableStateOf<JsonObject?>(null) }
    // Both documents stay null until their first successful load.
    var pantalla by remember { mutableStateOf<JsonObject?>(null) }
    // ver only serves as a reload key; its value is otherwise handed to avanzarVuelta and replaced
    // by whatever that call leaves in its state.
    var ver by remember { mutableStateOf(0) }
    // Runs on first composition and again whenever ver changes, cancelling any earlier run. The
    // two requests run one after the other, and each failure is swallowed on its own, so a failed
    // request keeps the previous value. On first load that value is null, and a null modos keeps
    // the tile spinner on screen.
    LaunchedEffect(ver) {
        runCatching { Red.get("api/movil/modos") }.onSuccess { modos = it }
        runCatching { Red.get("api/movil/pantalla-entrenar") }.onSuccess { pantalla = it }
    }
    // Jobs launched here are cancelled when PestanaEntrenar leaves the composition.
    val sc = rememberCoroutineScope()
    // deportes stays null until modos arrives. onOrden copies modos into a temporary state, lets
    // cargarModos work on it with the edited list, then stores the result back into modos.
    // onBuscar does the same with ver, so a changed value reloads both documents.
    PortadaEntrenar(
        deportes = modos?.let { objs(it, "deportes") },
        entrenar = pantalla,
        nav = nav,
        onOrden = { lista ->
            sc.launch { val st = mutableStateOf(modos); cargarModos(lista, st); modos = st.value }
        },
        onBuscar = { nombre -> sc.launch { val v = mutableStateOf(ver); avanzarVuelta(nombre, v); ver = v.value } },
    )
}

/**
 * Holds no data of its own beyond UI state; every network call stays in the caller. The callbacks
 * default to no-ops, so without them the editor's Save and the plan actions only close or clear
 * their dialog.
 */
@Composable
fun PortadaEntrenar(deportes: List<JsonObject>?, entrenar: JsonObject?, nav: Navegador, onOrden: (List<JsonObject>) -> Unit = {}, onBuscar: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    // en picks the dictation language and the coming-soon dialog text; the other strings go
    // through trE.
    val en = Idioma.en(ctx)
    var busqueda by remember { mutableStateOf("") }
    var editando by remember { mutableStateOf(false) }
    // Holds the label of a tile that cannot open yet; a non-null value shows the coming-soon
    // dialog.
    var avisoPronto by remember { mutableStateOf<String?>(null) }
    // Hides the plan notice only while this composable stays alive; nothing is sent anywhere.
    var cerrarPlan by remember { mutableStateOf(false) }
    // The route of the plans button. When it is missing it becomes "", which hides the button,
    // widens the row spacing to 12dp and uses the longer search placeholder.
    val botonPlanes = entrenar?.let { s(it, "botonPlanes") } ?: ""
    // Al buscar → ejercicios con la palabra.
    val buscar: () -> Unit = {
        val q = busqueda.trim()
        if (q.isNotEmpty()) nav.abrir("/entrenar/ejercicios?q=" + URLEncoder.encode(q, "UTF-8"))
    }
    // Attached to the search field so dictation can fall back to typing.
    val focusBusqueda = remember { FocusRequester() }
    // Takes only the first recognized alternative. A cancelled or empty result leaves the search
    // untouched.
    val voz = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val t = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // The field shows the text as recognized, while the route uses the trimmed text.
        if (!t.isNullOrBlank()) { busqueda = t; nav.abrir("/entrenar/ejercicios?q=" + URLEncoder.encode(t.trim(), "UTF-8")) }
    }
    // Requests free-form recognition in en-US or es-ES, following the app language.
    val dictar: () -> Unit = {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (en) "en-US" else "es-ES")
        // Sin reconocedor de voz: se enfoca el campo para escribir.
        if (runCatching { voz.launch(intent) }.isFailure) {
            // Starting the recognizer throws when no activity handles the intent. The focus
            // request has its own runCatching so a failure there does not escape either.
            runCatching { focusBusqueda.requestFocus() }
        }
    }

    // The 120dp bottom padding leaves room below the last content when scrolled to the end.
    FondoFitXO { Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 120.dp),
    ) {
        CabeceraPestana(nav)
        // Children appear in this order from top to bottom, each separated by 14dp.
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Aviso de plan si aplica y no se ha cerrado
            entrenar?.let { o(it, "planAviso") }?.takeIf { !cerrarPlan }?.let { av ->
                AvisoPlanEntrenar(s(av, "texto") ?: "", onContinuar = { onBuscar("plan.continuar") }, onReiniciar = { onBuscar("plan.reiniciar") }, onDejar = { onBuscar("plan.dejar") }, onCerrar = { cerrarPlan = true })
            }
            // Rejilla (gestionar deportes) + historial + planes, y el buscador con micro
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (botonPlanes.isEmpty()) 12.dp else 10.dp)) {
                // Only sets editando; the editor dialog appears once deportes has loaded.
                BotonRedondoE(icon = IconosPropios.rejilla, iconSize = 20.dp, onClick = { editando = true })
                BotonRedondoE(icon = Icons.Filled.History, onClick = { nav.abrir("/entrenar/historial") })
                // Opens whatever route the screen document supplies.
                if (botonPlanes.isNotEmpty()) BotonRedondoE(icon = Icons.Filled.EventAvailable, onClick = { nav.abrir(botonPlanes) })
                // Takes the width left after the round buttons and keeps their 47dp height.
                Row(Modifier.weight(1f).height(47.dp).cristal(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.padding(start = 16.dp, end = 10.dp).size(22.dp), tint = Tinta.gris)
                    Box(Modifier.weight(1f).padding(end = 10.dp)) {
                        // The placeholder sits behind the text field in the same Box and shows
                        // only while the query is empty.
                        if (busqueda.isEmpty()) Text(
                            if (botonPlanes.isEmpty()) trE("Buscar entreno", "Search workouts") else trE("Buscar", "Search"),
                            color = Tinta.gris, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The keyboard's Search action runs buscar. It trims the query, does
                        // nothing when it is blank, and URL-encodes it, so "press banca" opens
                        // /entrenar/ejercicios?q=press+banca.
                        BasicTextField(
                            value = busqueda,
                            onValueChange = { busqueda = it },
                            modifier = Modifier.fillMaxWidth().focusRequester(focusBusqueda),
                            textStyle = TextStyle(color = Tinta.negro, fontSize = 17.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { buscar() }),
                            singleLine = true,
                        )
                    }
                    // The microphone tap target is a 34dp clipped circle.
                    Box(Modifier.padding(end = 8.dp).size(34.dp).clip(CircleShape).clickable { dictar() }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Mic, contentDescription = trE("Dictar", "Dictate"), modifier = Modifier.size(22.dp), tint = Tinta.gris)
                    }
                }
            }
            // Sesión abierta (preparada o en curso)
            entrenar?.let { o(it, "abierta") }?.let { ab ->
                val preparada = b(ab, "preparada")
                // The whole banner is clickable and opens the session whose id comes from the
                // "abierta" object.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.botonVerde)
                        .clickable { nav.abrir("/entrenar/sesion/" + s(ab, "id")) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.PlayCircle, contentDescription = null, modifier = Modifier.size(30.dp), tint = Color.White)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // A "preparada" flag set to true shows the ready label; otherwise the
                        // label says the session is in progress.
                        Text(if (preparada) trE("Sesión preparada", "Session ready") else trE("Sesión en curso", "Session in progress"),
                            color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(s(ab, "nombre") ?: "", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.8f))
                }
            }
            // Modos activos en filas de tres; mientras no llegan, cargando
            val activos = deportes?.filter { b(it, "activo") }
            // Inactive modes are dropped here. Only a null list shows the spinner; an empty list
            // shows no tiles at all.
            if (activos == null) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Tinta.turquesa)
                }
            } else {
                // Seven active modes give rows of 3, 3 and 1.
                activos.chunked(3).forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        fila.forEach { d ->
                            LosaDeporte(d, Modifier.weight(1f)) {
                                val ruta = s(d, "ruta")
                                // Navigates only when the mode is not marked pronto and has a
                                // non-empty route. Otherwise it shows the coming-soon dialog, and
                                // a missing label leaves avisoPronto null, so no dialog appears.
                                if (!b(d, "pronto") && !ruta.isNullOrEmpty()) nav.abrir(ruta) else avisoPronto = s(d, "label")
                            }
                        }
                        // Pads a short row with empty weighted spacers so every tile keeps a third
                        // of the width; a one-tile row gets two spacers.
                        repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            // Shown only when the screen document has a "programas" object, and nav.abrir is
            // passed on as its navigation function.
            entrenar?.let { o(it, "programas") }?.let { p -> ProgramasFotoPA(p, nav.abrir) }
        }
    } }

    // Receives every mode, inactive ones included. Save hands the edited list to onOrden and
    // closes the dialog; Cancel or dismiss just closes it.
    if (editando && deportes != null) MisDeportesE(deportes, onCerrar = { editando = false }, onGuardar = { onOrden(it); editando = false })
    // Any of the three ways out of the dialog clears avisoPronto.
    avisoPronto?.let { nombre -> AlertDialog(
        onDismissRequest = { avisoPronto = null },
        confirmButton = { TextButton(onClick = { avisoPronto = null }) { Text("OK") } },
        title = { Text(trE("Muy pronto", "Coming soon")) },
        text = { Text(if (en) "$nombre is coming later." else "$nombre llegará más adelante.") },
    ) }
}

/**
 * The 47dp size matches the height of the search pill next to it.
 */
@Composable private fun BotonRedondoE(icon: ImageVector, iconSize: Dp = 22.dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(47.dp).cristal(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = Color(0xFF118F83)) }
}

// Tarjeta de deporte (foto o icono + nombre). "PRONTO" = etiqueta sobre la foto.
@Composable private fun LosaDeporte(d: JsonObject, modifier: Modifier, onClick: () -> Unit) {
    // The same shape is used for the shadow, the clip and both borders, so they line up.
    val forma = RoundedCornerShape(20.dp)
    // A tile marked pronto is drawn at 75% opacity but stays clickable; the caller decides what a
    // tap does.
    val pronto = b(d, "pronto")
    Column(
        modifier = modifier
            .alpha(if (pronto) 0.75f else 1f)
            .shadow(9.dp, forma, ambientColor = androidx.compose.ui.graphics.Color(0x12000000), spotColor = androidx.compose.ui.graphics.Color(0x12000000))
            .clip(forma).background(Color.White)
            .border(1.5.dp, Color.White.copy(alpha = 0.9f), forma)
            .border(0.5.dp, Color(0x12000000), forma)
            .clickable(onClick = onClick),
    ) {
        // The image area is 118dp high and shows the photo when a "foto" value exists, otherwise
        // the icon named by "sf".
        Box(Modifier.fillMaxWidth().height(118.dp).background(Color.White)) {
            // Foto si existe; si no, el icono del deporte.
            s(d, "foto")?.let { FotoEntrenar(it, Modifier.fillMaxSize()) }
                ?: Icon(iconoSF(s(d, "sf")), contentDescription = null, modifier = Modifier.align(Alignment.Center).size(46.dp), tint = Tinta.turquesa)
            // Badge in the top-end corner of the image area.
            if (pronto) Text("PRONTO",
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).clip(RoundedCornerShape(50)).background(Color(0xFFFF9500)).padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // Globo rojo con el nº de pendientes
            val globo = entero(d, "globo") ?: 0
            // A missing "globo" value counts as 0, and the red counter shows only for positive
            // values.
            if (globo > 0) Text(globo.toString(),
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).clip(RoundedCornerShape(50)).background(Color.Red).padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // A hairline divider between the image area and the label strip.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x0F000000)))
        // The label is limited to a single line, centred on a light vertical gradient.
        Text(
            text = s(d, "label") ?: "",
            modifier = Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFFFAFAFA), Color(0xFFEBEBEB))))
                .padding(vertical = 8.dp),
            color = androidx.compose.ui.graphics.Color.Black,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 1,
        )
    }
}

// Aviso de plan: continuar, reiniciar o dejar (estas dos piden confirmación).
@Composable private fun AvisoPlanEntrenar(texto: String, onContinuar: () -> Unit, onReiniciar: () -> Unit, onDejar: () -> Unit, onCerrar: () -> Unit) {
    // Names the pending confirmation, either "reiniciar" or "dejar"; null means no dialog.
    var accion by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFEBF7F7)).padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(texto, color = Color(0xFF333333), fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Closing only hides the notice through onCerrar and triggers no plan action.
            Icon(Icons.Filled.Close, null, modifier = Modifier.size(20.dp).clickable(onClick = onCerrar), tint = Tinta.gris)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Continue fires right away without confirmation.
            Text(trE("Continuar", "Continue"), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Tinta.turquesa).clickable(onClick = onContinuar).padding(horizontal = 12.dp, vertical = 6.dp))
            // Restart and Leave only set accion; their callbacks run after the user confirms.
            Text(trE("Reiniciar plan", "Restart plan"), color = Tinta.turquesa, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).border(1.dp, Tinta.turquesa, RoundedCornerShape(50)).clickable { accion = "reiniciar" }.padding(horizontal = 12.dp, vertical = 6.dp))
            Text(trE("Dejar el plan", "Leave the plan"), color = Tinta.mal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0x14000000)).clickable { accion = "dejar" }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
    // Confirming clears accion first and then calls onDejar for "dejar"; any other value runs
    // onReiniciar. Cancel or dismiss only clears accion.
    accion?.let { a -> AlertDialog(
        onDismissRequest = { accion = null },
        confirmButton = { TextButton(onClick = { accion = null; if (a == "dejar") onDejar() else onReiniciar() }) { Text(if (a == "dejar") trE("Dejar el plan", "Leave the plan") else trE("Reiniciar plan", "Restart plan")) } },
        dismissButton = { TextButton(onClick = { accion = null }) { Text(trE("Cancelar", "Cancel")) } },
        title = { Text(if (a == "dejar") trE("¿Dejar el plan?", "Leave the plan?") else trE("¿Reiniciar el plan?", "Restart the plan?")) },
        text = { Text(if (a == "dejar") trE("Se pierde lo que llevas.", "You'll lose your progress.") else trE("Empiezas otra vez desde la semana 1, con los mismos días.", "You start again from week 1, on the same days.")) },
    ) }
}

// Editor de deportes: orden con las flechas y activo con el interruptor.
// Gym y Ejercicios ("todos") no se pueden desactivar.
@Composable private fun MisDeportesE(deportes: List<JsonObject>, onCerrar: () -> Unit, onGuardar: (List<JsonObject>) -> Unit) {
    // A local copy made once when the dialog first composes. Edits never touch deportes, so Cancel
    // discards them.
    val lista = remember { mutableStateListOf<JsonObject>().apply { addAll(deportes) } }
    // Save passes a plain snapshot of the edited order and flags.
    AlertDialog(onDismissRequest = onCerrar,
        confirmButton = { TextButton(onClick = { onGuardar(lista.toList()) }) { Text(trE("Guardar", "Save")) } },
        dismissButton = { TextButton(onClick = onCerrar) { Text(trE("Cancelar", "Cancel")) } },
        title = { Text(trE("Mis deportes", "My sports")) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            lista.forEachIndexed { i, d ->
                val fijo = s(d, "id") == "gym" || s(d, "id") == "todos"
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(iconoSF(s(d, "sf")), null, modifier = Modifier.size(22.dp), tint = Tinta.turquesa)
                    Text((s(d, "label") ?: "") + if (b(d, "pronto")) trE("  · pronto", "  · soon") else "",
                        modifier = Modifier.weight(1f).padding(start = 10.dp), fontSize = 15.sp)
                    // Moving up removes the item and reinserts it one place earlier, so pressing
                    // it on C in [A, B, C] gives [A, C, B]. The first row is disabled and dimmed.
                    Icon(Icons.Filled.KeyboardArrowUp, null, modifier = Modifier.size(28.dp).clickable(enabled = i > 0) { lista.add(i - 1, lista.removeAt(i)) }, tint = if (i > 0) Tinta.gris else Color(0x22000000))
                    // Moving down reinserts the item one place later, so pressing it on A in [A,
                    // B, C] gives [B, A, C]. The last row is disabled.
                    Icon(Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(28.dp).clickable(enabled = i < lista.size - 1) { lista.add(i + 1, lista.removeAt(i)) }, tint = if (i < lista.size - 1) Tinta.gris else Color(0x22000000))
                    // Toggling replaces the row with a new JsonObject whose "activo" key is
                    // overwritten, leaving the other fields unchanged.
                    Switch(checked = b(d, "activo"), enabled = !fijo,
                        colors = SwitchDefaults.colors(checkedTrackColor = Tinta.verdeSelector),
                        onCheckedChange = { v -> lista[i] = JsonObject(d + ("activo" to JsonPrimitive(v))) })
                }
            }
            // Help text under the list, explaining the arrows and that Gym and Exercises always
            // stay.
            Spacer(Modifier.height(8.dp)); Text(trE("Usa las flechas para cambiar el orden. Gym y Ejercicios están siempre.",
                "Use the arrows to reorder. Gym and Exercises are always there."), color = Tinta.grisTexto, fontSize = 13.sp)
        } })
}
