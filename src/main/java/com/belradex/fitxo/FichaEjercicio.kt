/*
 * Shows one exercise's detail sheet, loaded from a server page. FichaEjercicio fetches the page as
 * JSON with Red.get, reads it with FichaEjercicioLectura.leer, and falls back to PantallaGenerica
 * when the JSON does not read as a sheet. On success it draws a header (back button, titles,
 * favourite toggle) and a body of cards, each card drawn only when its data is present. Header and
 * body each build their own action launcher through rememberAccionesFE, which runs
 * ejecutarAccionFE in a coroutine and shows returned messages in a dialog. The reload callback
 * both receive increments the counter that restarts the page load, and fixed texts pass through
 * tFE for the English locale.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SportsGymnastics
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

// English translations of the exercise sheet's texts.
private val INGLES_FE = mapOf(
    "Principal" to "Primary",
    "Secundarios" to "Secondary",
    "Material" to "Equipment",
    "Vídeo explicativo en YouTube" to "How-to video on YouTube",
    "Añadir a la sesión" to "Add to session",
    "Rutina" to "Routine",
    "Añadir" to "Add",
    "Última sesión" to "Last session",
    "reps" to "reps",
    "Notas" to "Notes",
    "Añade una nota para tu próximo entreno…" to "Add a note for your next workout…",
    "Guardar" to "Save",
    "Tu récord" to "Your record",
    "Peso máximo" to "Max weight",
    "Lastre máximo" to "Most added weight",
    "1RM estimado" to "Estimated 1RM",
    "Tu peso" to "Bodyweight",
    "1RM: estimación de tu fuerza máxima" to "1RM: an estimate of your maximum strength",
    "Quitar de favoritos" to "Remove from favourites",
    "Añadir a favoritos" to "Add to favourites",
    "Guardado correctamente" to "Saved",
    "Reintentar" to "Retry",
)

/**
 * Composable only because it reads LocalContext. When Idioma.en is true the Spanish key is looked
 * up in INGLES_FE; any string not in the map is returned unchanged, in either language. For
 * example, tFE("Notas") gives "Notes" in English and "Notas" otherwise.
 */
@Composable
private fun tFE(s: String): String =
    if (Idioma.en(LocalContext.current)) INGLES_FE[s] ?: s else s

/**
 * Shared by the add-to-session button and the filled favourite circle in the header.
 */
private val degradadoFE = Brush.horizontalGradient(
    listOf(Cristal2027.turquesaHondo, Cristal2027.turquesa, Cristal2027.turquesaLuz)
)
/**
 * One shape instance is given to shadow, background and border, so all three follow the same 24dp
 * corners.
 */
private val formaTarjetaFE = RoundedCornerShape(24.dp)

/**
 * Order matters: the shadow is drawn before the background so it falls outside the card, and
 * padding comes last so the content sits inside the background and border. relleno is in dp: 16 by
 * default, 14 for the photo card and 12 for the routine row.
 */
private fun Modifier.tarjetaFE(relleno: Int = 16) = this
    .fillMaxWidth()
    .shadow(6.dp, formaTarjetaFE, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
    .background(Tinta.tarjeta, formaTarjetaFE)
    .border(0.8.dp, Color(0x0D000000), formaTarjetaFE)
    .padding(relleno.dp)

/**
 * Builds the launcher that cards call with an action, a map of extra fields and an optional text.
 * Each call launches ejecutarAccionFE, which takes these in a different order (action, text, then
 * context and callbacks, and the extras last). The instance is remembered with navegador and
 * onGuardadoRutina as keys, so it is rebuilt only when one of them changes. onMensaje is not a
 * key, so the instance keeps the callback captured when it was built.
 */
@Composable
private fun rememberAccionesFE(navegador: Navegador?, onGuardadoRutina: () -> Unit, onMensaje: (String) -> Unit): AccionesFE {
    val context = LocalContext.current
    // The scope belongs to this composition, so actions still running are cancelled when the
    // calling composable leaves the screen.
    val scope = rememberCoroutineScope()
    return remember(navegador, onGuardadoRutina) {
        AccionesFE { acc, extra, texto ->
            scope.launch {
                // When navegador is null, a Navegador built from two empty lambdas is passed
                // instead, so ejecutarAccionFE always receives a navigator.
                ejecutarAccionFE(acc, texto, context, navegador ?: Navegador({}, {}), onGuardadoRutina, onMensaje, extra)
            }
        }
    }
}

// ── Cuerpo principal ─────────────────────────────────────────────────────────────────────────────

/** Cuerpo de la ficha: las secciones opcionales se pintan solo si sus datos vienen rellenos. */
@Composable
fun FichaEjercicioCuerpoFE(datos: FichaEjercicioDatos, navegador: Navegador, recargar: () -> Unit) {
    // Last message returned by an action; a non-null value opens the dialog below.
    var mensaje by remember { mutableStateOf<String?>(null) }
    // recargar is passed as onGuardadoRutina; in FichaEjercicio that callback increments vuelta,
    // which reloads the page.
    val fe = rememberAccionesFE(navegador, recargar, { mensaje = it })
    val modEspacio = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)

    Column(
        modifier = modEspacio,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Both calls are unconditional: the photo card returns early when it has nothing to show,
        // and the button draws nothing when neither anadir nor yaEnSesion is set.
        TarjetaFotoFE(datos, navegador)
        BotonAnadirFE(datos, fe)

        // Each optional field is copied into a local so the null check smart-casts. The same
        // pattern is used for the next three cards.
        val rutinas = datos.rutinas
        if (rutinas != null) FilaRutinaFE(rutinas, fe)

        val ultima = datos.ultima
        if (ultima != null) TarjetaUltimaFE(ultima)

        val notas = datos.notas
        if (notas != null) TarjetaNotasFE(notas, fe)

        val record = datos.record
        if (record != null) TarjetaRecordFE(record)
    }

    // The delegated state is copied into a local so the dialog text is a non-null String.
    val texto = mensaje
    if (texto != null) {
        // Both dismissing the dialog and tapping its button clear mensaje, which removes the
        // dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = { mensaje = null },
            confirmButton = { TextButton(onClick = { mensaje = null }) { Text("Cerrar") } },
            text = { Text(texto) }
        )
    }
}

@Composable
private fun TarjetaFotoFE(datos: FichaEjercicioDatos, navegador: Navegador) {
    // The context is needed both for the session key and for building the image request.
    val ctx = LocalContext.current
    // Returns before drawing anything when all six fields are null, so no empty card appears.
    if (datos.principal == null && datos.secundarios == null && datos.material == null &&
        datos.foto == null && datos.video == null && datos.enlaceRuta == null) return
    Column(
        modifier = Modifier.tarjetaFE(relleno = 14),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // El vídeo tiene prioridad sobre la foto.
        if (datos.foto != null || datos.video != null) {
            // The outer box centres the 300dp media in the card. The inner TopStart box lets the
            // badge overlay the media's top-left corner.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(contentAlignment = Alignment.TopStart) {
                    if (datos.video != null) {
                        // Uses the same 300dp size and 18dp corner radius as the photo branch, so
                        // the card looks the same whichever one is shown.
                        VideoEjercicio(datos.video, datos.foto, size = 300.dp, radius = 18.dp)
                    } else {
                        // La foto se pide con la clave de sesión como token Bearer.
                        val clave = Sesion.clave(ctx)
                        // Crop fills the 300dp square and cuts off whatever does not fit the
                        // aspect ratio. The white background shows behind the image while it
                        // loads.
                        AsyncImage(
                            model = ImageRequest.Builder(ctx)
                                .data(absoluta(datos.foto))
                                .addHeader("Authorization", "Bearer ${clave ?: ""}")
                                .build(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(300.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color.White),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Drawn after the media inside the TopStart box, so it sits on top of it. The
                    // badge text is uppercased.
                    datos.insignia?.let { ins ->
                        Text(
                            text = ins.uppercase(),
                            modifier = Modifier
                                .padding(10.dp)
                                .clip(RoundedCornerShape(50))
                                .background(ComidaTinta.Claro)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = ComidaTinta.Hondo,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.6.sp
                        )
                    }
                }
            }
        }

        // The block appears only when at least one of the three rows has data. Main muscle and
        // equipment values are semibold, while the secondary value uses normal weight.
        if (datos.principal != null || datos.secundarios != null || datos.material != null) {
            Column(modifier = Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                datos.principal?.let { FilaDatoFE(Icons.Filled.AccessibilityNew, tFE("Principal"), it, true) }
                datos.secundarios?.let { FilaDatoFE(Icons.Filled.SportsGymnastics, tFE("Secundarios"), it, false) }
                datos.material?.let { FilaDatoFE(Icons.Filled.FitnessCenter, tFE("Material"), it, true) }
            }
        }

        // Fila de enlace: al pulsarla, el navegador abre la ruta.
        datos.enlaceRuta?.let { ruta ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0xFFD9D9D9), RoundedCornerShape(16.dp))
                    .clickable { navegador.abrir(ruta) }
                    .padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the link row's label goes through tFE; the route itself is passed unchanged
                // to navegador.abrir.
                Icon(Icons.Filled.PlayCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = Cristal2027.TurquesaHondo)
                Spacer(modifier = Modifier.width(10.dp))
                // The server-supplied label is translated only when it matches a key in INGLES_FE.
                Text(
                    text = tFE(datos.enlaceTexto ?: ""),
                    color = Cristal2027.TurquesaHondo,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

// Detail row: an icon beside a label and its value; the value can be shown in semibold.
@Composable
private fun FilaDatoFE(icono: ImageVector, etiqueta: String, valor: String, destacado: Boolean) {
	// The fixed 40dp box centres the 26dp icon, so labels line up even when icons have different
	// shapes.
	Row(verticalAlignment = Alignment.CenterVertically) {
		Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
			Icon(icono, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color(0xFF8C8C8C))
		}
		Spacer(Modifier.width(14.dp))
		Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			Text(etiqueta, color = Tinta.grisTexto, fontSize = 14.sp)
			// Labels arrive already translated from the caller; values are shown as they come.
			Text(valor, color = Tinta.negro, fontSize = 17.sp, fontWeight = if (destacado) FontWeight.SemiBold else FontWeight.Normal)
		}
	}
}

// Botón para añadir el ejercicio a la sesión; si no hay acción de añadir,
// muestra el aviso de que ya está en la sesión (si lo hay).
@Composable
private fun BotonAnadirFE(datos: FichaEjercicioDatos, fe: AccionesFE) {
    // This let returns the Row's Unit result, never null, so the elvis branch runs only when
    // anadir is null. With both anadir and yaEnSesion set, only the button is shown; with neither
    // set, nothing is drawn.
    datos.anadir?.let { anadir ->
        Row(
            Modifier.fillMaxWidth().height(58.dp)
                .shadow(8.dp, RoundedCornerShape(22.dp), spotColor = Cristal2027.turquesa)
                .clip(RoundedCornerShape(22.dp))
                .background(degradadoFE)
                .clickable { fe.lanzar(anadir, emptyMap(), null) },
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Add, null, Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.width(12.dp))
            // With no anadirTexto, the default Spanish label is used, and it is translated like
            // any other key.
            Text(tFE(datos.anadirTexto ?: "Añadir a la sesión"), color = Color.White,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } ?: datos.yaEnSesion?.let { texto ->
        // Indicador sutil (no botón): el ejercicio ya está en la sesión.
        Row(
            Modifier.fillMaxWidth().height(54.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Cristal2027.mentaClara),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            // This row has no clickable modifier, so it only reports state and sends no action.
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp),
                tint = Cristal2027.turquesaHondo)
            Spacer(Modifier.width(8.dp))
            Text(texto, color = Cristal2027.turquesaHondo,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Draws one routine row with its value picker and its add button.
@Composable
private fun FilaRutinaFE(fe: RutinasFE, acciones: AccionesFE) {
    // The selection is remembered with the RutinasFE as key: new routine data resets it to
    // elegida, and otherwise the user's choice survives recomposition.
    var sel by remember(fe) { mutableStateOf(fe.elegida) }
    // Menu open flag. The first tap on the label row sets it, and choosing an item or dismissing
    // the menu clears it.
    var abierto by remember { mutableStateOf(false) }
    Row(modifier = Modifier.tarjetaFE(12), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp).background(Color(0xFFF2F2F2), CircleShape),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.FitnessCenter, null, Modifier.size(22.dp), tint = Color(0xFF666666))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(tFE("Rutina"), color = Tinta.grisTexto, fontSize = 14.sp)
            Box(contentAlignment = Alignment.TopStart) {
                Row(modifier = Modifier.clickable { abierto = true },
                    verticalAlignment = Alignment.CenterVertically) {
                    // Shows the label of the first option whose value equals sel, or else the
                    // first option's label. With options ("a","Mon") and ("b","Tue"): sel "b"
                    // shows "Tue", and sel "z" shows "Mon". opciones must not be empty, because
                    // first() throws NoSuchElementException on an empty list.
                    val et = fe.opciones.firstOrNull { it.first == sel }?.second
                        ?: fe.opciones.first().second
                    // weight with fill = false lets a long label shrink and end in an ellipsis
                    // without pushing the arrow out of the row.
                    Text(et, modifier = Modifier.weight(1f, fill = false), color = Tinta.negro,
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(22.dp),
                        tint = Tinta.grisTexto)
                }
                // Anchored to the surrounding Box, so the menu opens below the label.
                DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                    // Items show their labels untranslated. Picking one stores its value as sel
                    // and closes the menu.
                    fe.opciones.forEach { (v, e) ->
                        DropdownMenuItem(text = { Text(e) }, onClick = { sel = v; abierto = false })
                    }
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        Text(tFE("Añadir"),
            modifier = Modifier
                .clip(RoundedCornerShape(15.dp))
                .background(Tinta.tarjeta)
                .border(1.5.dp, Cristal2027.turquesa, RoundedCornerShape(15.dp))
                .clickable {
                    // Sends the chosen value under the field name fe.campo, with fe.ok as the text
                    // argument of the launcher.
                    acciones.lanzar(fe.accion, mapOf(fe.campo to sel), fe.ok)
                }
                .padding(horizontal = 24.dp, vertical = 12.dp),
            color = Cristal2027.turquesaHondo, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

// This file shows part of the FichaEjercicio file's top-level code: the card for the
// last session of an exercise and the helpers that the routine row uses.
// Members used here, declared in other parts:
//   @Composable private fun tFE(s: String): String
//   fun Modifier.tarjetaFE(...): Modifier (its one Int parameter has a default)
//   @Composable private fun FilaSerieFE(fe: SerieFE, s: String)
//   private fun setRutinaText(state: MutableState<String>, s: String)
private fun setRutinaText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Returns the value held by the state.
 */
private fun readRutinaText(state: MutableState<String>): String {
    return state.value
}

private fun readRutinaFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeRutinaFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Writes the text first and then sets the flag to false, so both changes apply to the same pair of
 * states.
 */
private fun confirmRutinaChange(s: String, state: MutableState<String>, state1: MutableState<Boolean>) {
    setRutinaText(state, s)
    writeRutinaFlag(state1, false)
}

@Composable
private fun TarjetaUltimaFE(fe: UltimaFE) {
    // Uses the default 16dp card padding.
    Column(modifier = Modifier.tarjetaFE(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The title column takes all width left over, so the date chip keeps its natural size
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(tFE("Última sesión"), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The session name is capped at two lines and ends in an ellipsis when longer.
                fe.sesion?.let {
                    Text(
                        it,
                        color = Tinta.grisTexto,
                        fontSize = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The date chip is drawn only when fecha is present.
            fe.fecha?.let { fecha ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFF2F2F2))
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    Icon(
                        Icons.Filled.CalendarToday,
                        null,
                        tint = Color(0xFF595959),
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(fecha, color = Color(0xFF595959), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Column {
            // A divider is drawn before every series, including the first, so the list is
            // separated from the title row. The same unit string is used for every row.
            fe.series.forEach { serie ->
                HorizontalDivider(color = Color(0x14000000))
                FilaSerieFE(serie, fe.unidad)
            }
        }
        // Optional footnote in small grey text below the series.
        fe.nota?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp) }
    }
}

// One series row: its number badge, reps or time, and weight with optional unit.
@Composable
private fun FilaSerieFE(fe: SerieFE, unidad: String?) {
    // Colour for warm-up series, used both for the number and, at 14% alpha, for its circle.
    val ambar = Color(0xFFF08C00)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // número
        Box(
            modifier = Modifier.size(44.dp)
                .background(if (fe.calentamiento) ambar.copy(alpha = 0.14f) else Cristal2027.mentaClara, CircleShape),
            contentAlignment = Alignment.Center) {
            // Warm-up numbers use 14sp instead of 19sp, in amber instead of turquoise.
            Text(fe.numero,
                color = if (fe.calentamiento) ambar else Cristal2027.turquesaHondo,
                fontSize = if (fe.calentamiento) 14.sp else 19.sp,
                fontWeight = FontWeight.Bold)
        }
        // reps o tiempo
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Reps take priority over time. When both are null the box is empty but still takes
            // its weight, so the weight column stays aligned with other rows.
            when {
                fe.reps != null -> Row(verticalAlignment = Alignment.Bottom) {
                    Text(fe.reps, color = Tinta.negro, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(" " + tFE("reps"), fontSize = 17.sp, color = Tinta.grisTexto,
                        modifier = Modifier.padding(bottom = 3.dp))
                }
                fe.tiempo != null -> Text(fe.tiempo, color = Tinta.negro,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Separador ×
        if (fe.peso != null && (fe.reps != null || fe.tiempo != null))
            // The "×" appears only when a weight exists together with reps or time. For example,
            // reps "10" and weight "60" read as "10 reps × 60" plus the unit, if any.
            Text("×", color = Tinta.grisTexto, fontSize = 18.sp)
        // peso
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Both value boxes have weight 1f, so they split the width left after the number
            // circle and the separator equally.
            fe.peso?.let {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(it, color = Cristal2027.turquesaHondo, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    // The unit comes from the card, not the series, and is prefixed with a space.
                    unidad?.let { u ->
                        Text(" $u", fontSize = 17.sp, color = Cristal2027.turquesaHondo, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                }
            }
        }
    }
}

// Notes card of the exercise sheet: a title row with an edit icon, an editable note
// field with a placeholder, and a save button that sends the note through the action
// callback.
@Composable
private fun TarjetaNotasFE(notas: NotasFE, acciones: AccionesFE) {
    // The draft is remembered with the server's note as key: a reload that brings a different
    // value replaces the draft, and unsaved typing is dropped. Otherwise edits survive
    // recomposition.
    var borrador by remember(notas.valor) { mutableStateOf(notas.valor) }
    Column(Modifier.tarjetaFE(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Edit, null, Modifier.size(22.dp), tint = Color(0xFF666666))
            Spacer(Modifier.width(10.dp))
            Text(tFE("Notas"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro)
        }
        // End alignment pushes the save button to the right edge of the note box.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFF7F7F7))
                .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End
        ) {
            // The placeholder shows only while the draft is empty. The text field is declared
            // after it, so the field is drawn on top and still takes taps over the placeholder.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (borrador.isEmpty()) {
                    Text(tFE("Añade una nota para tu próximo entreno…"), fontSize = 16.sp, color = Tinta.gris)
                }
                // The field is at least 2 lines high and grows to at most 6 lines.
                BasicTextField(
                    value = borrador,
                    onValueChange = { borrador = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp),
                    maxLines = 6,
                    minLines = 2
                )
            }
            // Saving sends the current draft, empty or not, under notas.campo, with notas.ok as
            // the text argument.
            Text(
                tFE("Guardar"),
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Cristal2027.mentaClara)
                    .clickable { acciones.lanzar(notas.accion, mapOf(notas.campo to borrador), notas.ok) }
                    .padding(horizontal = 22.dp, vertical = 10.dp),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Cristal2027.turquesaHondo
            )
        }
    }
}

// Tarjeta del récord: título, cifras con su unidad y descripción, y una nota sobre el 1RM.
@Composable
private fun TarjetaRecordFE(fe: RecordFE) {
    // Each figure gets an equal share of the row through weight(1f).
    Column(Modifier.tarjetaFE(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.EmojiEvents, null, tint = Color(0xFFF2AE1A), modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp)); Text(tFE("Tu récord"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Dividers are drawn only before figures after the first: three figures give two
            // dividers.
            fe.cifras.forEachIndexed { i, c ->
                if (i > 0) VerticalDivider(color = Color(0x1A000000), modifier = Modifier.height(44.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(c.valor, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Tinta.negro,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The unit "×" uses 22sp instead of 16sp; any other unit is shown smaller
                        // next to the value.
                        if (c.unidad != null) Text(" ${c.unidad}", fontSize = if (c.unidad == "×") 22.sp else 16.sp,
                            fontWeight = FontWeight.SemiBold, color = Tinta.negro, modifier = Modifier.padding(bottom = 3.dp))
                    }
                    // Captions are translated when they match a key, such as "Peso máximo" or "1RM
                    // estimado".
                    Text(tFE(c.texto), fontSize = 14.sp, color = Tinta.grisTexto,
                        textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, null, tint = Tinta.grisTexto, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp)); Text(tFE("1RM: estimación de tu fuerza máxima"), fontSize = 14.sp, color = Tinta.grisTexto)
        }
    }
}

// Cabecera de la ficha: botón atrás, título y subtítulos, botón de favorito
// y un diálogo con el último mensaje recibido de las acciones.
@Composable
fun FichaEjercicioCabeceraFE(
    d: FichaEjercicioDatos,
    nav: Navegador,
    mostrarAtras: Boolean,
    recargar: () -> Unit,
) {
    // The header keeps its own message state, separate from the body's, so each shows its own
    // dialog.
    var mensaje by remember { mutableStateOf<String?>(null) }
    val fe = rememberAccionesFE(nav, recargar) { mensaje = it }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
    // Equal 52dp boxes on both sides keep the title centred. When mostrarAtras is false the left
    // box stays, empty, to keep that balance.
    Box(modifier = Modifier.width(52.dp), contentAlignment = Alignment.CenterStart) {
        // nav.atras is passed directly as the click handler.
        if (mostrarAtras) IconButton(onClick = nav.atras, modifier = Modifier.background(Color.White.copy(0.8f), CircleShape).size(44.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tFE("Atrás"), tint = Tinta.negro) }
    }
    // weight(1f) gives the titles all width between the two side boxes. The title wraps to at most
    // two lines.
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(d.titulo, color = Tinta.negro, fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
        d.apellido?.let { Text(it, color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1) }
        d.subtitulo?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center) }
    }
    Box(modifier = Modifier.width(52.dp), contentAlignment = Alignment.CenterEnd) {
        // Copied into a local so the null check smart-casts. Without an action, the right box
        // stays empty.
        val favoritoAccion = d.favoritoAccion
        if (favoritoAccion != null) {
            // A favourite is drawn as a filled gradient circle; otherwise it is a card-coloured
            // circle with a half-transparent turquoise border.
            val fondoFavorito = if (d.favorito) Modifier.background(degradadoFE, CircleShape) else Modifier.background(Tinta.tarjeta, CircleShape).border(1.5.dp, Cristal2027.turquesa.copy(0.55f), CircleShape)
            // The shadow comes before the background so it falls outside the circle; the clickable
            // is added afterwards.
            val marcoFavorito = Modifier.size(46.dp).shadow(4.dp, CircleShape).then(fondoFavorito)
            // The toggle sends no fields and no text. The star follows d.favorito, so it changes
            // only when new data arrives.
            Box(modifier = marcoFavorito.clickable { fe.lanzar(favoritoAccion, emptyMap(), null) }, contentAlignment = Alignment.Center) {
                // The content description is translated, and it names the action a tap would
                // perform.
                Icon(if (d.favorito) Icons.Filled.Star else Icons.Filled.StarBorder, tFE(if (d.favorito) "Quitar de favoritos" else "Añadir a favoritos"), Modifier.size(24.dp), tint = if (d.favorito) Color.White else Cristal2027.turquesaHondo)
            }
        }
    }
}
// Same message dialog as the body's, driven by the header's own state.
mensaje?.let { texto -> AlertDialog(onDismissRequest = { mensaje = null }, confirmButton = { TextButton(onClick = { mensaje = null }) { Text(tFE("Aceptar")) } }, text = { Text(text = texto) }) }
}

/** Ficha de un ejercicio: la página del servidor leída como ficha; si no tiene forma de ficha, la pantalla genérica. */
@Composable
fun FichaEjercicio(ruta: String, nav: Navegador) {
    // Raw page JSON. It stays null until the first load succeeds and is not cleared by a later
    // failure.
    var datos by remember { mutableStateOf<kotlinx.serialization.json.JsonObject?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Reload counter. Each increment restarts the LaunchedEffect below, which cancels any load
    // still running.
    var vuelta by remember { mutableStateOf(0) }
    androidx.compose.runtime.LaunchedEffect(vuelta) {
        // Success stores the JSON and clears the error. Failure stores the exception message: an
        // exception without a message leaves fallo null, so the skeleton stays on screen.
        try { datos = Red.get(Red.pantalla(ruta)); fallo = null } catch (e: Exception) { fallo = e.message }
    }
    val d = datos
    // Parsing runs on every recomposition, because its result is not remembered.
    val fe = d?.let { FichaEjercicioLectura.leer(ruta, it) }
    // The JSON arrived but does not read as a sheet: the generic page for the same route is shown
    // instead, and nothing below runs.
    if (d != null && fe == null) { PantallaGenerica(ruta, nav); return }
    FondoFitXO {
        // Bottom padding of 120dp lets the last card scroll above whatever overlaps the screen's
        // lower edge.
        Column(Modifier.fillMaxWidth().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 120.dp)) {
            if (fe != null) {
                // Header and body share the same reload action, so an action in either one can
                // refetch the whole page.
                FichaEjercicioCabeceraFE(fe, nav, true) { vuelta++ }
                FichaEjercicioCuerpoFE(fe, nav) { vuelta++ }
            } else Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // While loading or after a failure, a header with an empty title still offers a
                // way back.
                CabeceraEntrenar("", nav.atras)
                // This let returns the TextButton's Unit result, so the skeleton is shown only
                // when there is no error message. Retry increments vuelta, which runs the load
                // again.
                fallo?.let {
                    Text(it, color = Tinta.grisTexto, fontSize = 13.sp)
                    TextButton(onClick = { vuelta++ }) { Text(tFE("Reintentar")) }
                } ?: EsqueletoEntrenar(listOf(60, 300, 58))
            }
        }
    }
}
