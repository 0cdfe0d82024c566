/*
 * Builds the Fitness screen in Jetpack Compose: it loads a JSON payload from the network, restores
 * saved filters from SharedPreferences, and renders a search field, zone and type pill rows, a
 * summary of sheet filters, a recommended cover card, grids of quick and full workouts, and a list
 * of plans. EntrenarFitness owns loading and retry. FitnessContenido owns the filter state, search
 * text and sheet visibility, and passes those MutableState holders down to the background content
 * and the filter sheet. Filter changes go through guardar or the sheet's apply callback, which
 * both replace the FiltrosFitness value and write the same fit.* keys, so the next visit starts
 * from the same selection. FitnessLogica does the filtering, recommendation and grouping; this
 * code picks which state to show and lays out the results.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlinx.serialization.json.JsonObject

/**
 * Loads the screen payload and hands it, or the error message, to FitnessContenido; the retry
 * lambda only bumps contador, which restarts the LaunchedEffect.
 */
@Composable
fun EntrenarFitness(nav: Navegador) {
    // Stays null until the first successful load; a later failed reload leaves the previous
    // payload in place.
    var datos by remember { mutableStateOf<JsonObject?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Incrementing the counter relaunches the effect and reloads the screen data
    var contador by remember { mutableIntStateOf(0) }
    // On success the error is cleared; on failure only fallo changes, so data already shown stays
    // visible. If the exception has no message, fallo becomes null and, with datos still null, the
    // screen keeps showing the loading indicator.
    LaunchedEffect(contador) {
        try { datos = Red.get("api/movil/pantalla-fitness"); fallo = null }
        catch (e: Exception) { fallo = e.message }
    }
    FitnessContenido(datos, fallo, nav) { contador++ }
}

/**
 * Restores the saved filters and holds the per-screen UI state, then draws the content with the
 * filter sheet above it when requested.
 */
@Composable
fun FitnessContenido(datos: JsonObject?, fallo: String?, nav: Navegador, alReintentar: () -> Unit = {}) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    // Private preferences file "fitxo"; the same instance is passed down so guardar writes to the
    // file read here.
    val preferences = remember { context.getSharedPreferences("fitxo", Context.MODE_PRIVATE) }
    // Read once, when this composable first enters the composition; missing keys fall back to
    // empty strings and false, which match the FiltrosFitness defaults meaning "no filter".
    val filtros = remember {
        mutableStateOf(FiltrosFitness(
            preferences.getString("fit.zona", "") ?: "", preferences.getString("fit.tipo", "") ?: "",
            preferences.getString("fit.nivel", "") ?: "", preferences.getString("fit.material", "") ?: "",
            preferences.getString("fit.duracion", "") ?: "", preferences.getBoolean("fit.sinSaltos", false)
        ))
    }
    // The search text lives only in memory and is not saved with the filters.
    val termino = remember { mutableStateOf("") }
    val mostrarFiltros = remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize()) {
        FondoFitXO { fitnessContenidoFondo(datos, preferences, en, nav, fallo, termino, filtros, mostrarFiltros, alReintentar) }
        // The sheet needs datos because its options come from the payload's catalogue lists; with
        // no data, tapping the filter button sets the flag but nothing opens.
        if (mostrarFiltros.value && datos != null) HojaFiltrosFit(datos, filtros.value, { mostrarFiltros.value = false }) {
            filtros.value = it
            // Same six keys as the initial read and as guardar, so a value chosen in the sheet is
            // restored on the next visit.
            preferences.edit().putString("fit.zona", it.zona).putString("fit.tipo", it.tipo).putString("fit.nivel", it.nivel).putString("fit.material", it.material).putString("fit.duracion", it.duracion).putBoolean("fit.sinSaltos", it.sinSaltos).apply()
            mostrarFiltros.value = false
        }
    }
}

/**
 * Current filter selection; an empty string means that dimension is unfiltered, and sinSaltos=true
 * keeps only workouts without jumping.
 */
data class FiltrosFitness(
    val zona: String = "",
    val tipo: String = "",
    val nivel: String = "",
    val material: String = "",
    val duracion: String = "",
    val sinSaltos: Boolean = false
) { val cuantos get() = listOf(nivel, material, duracion).count { it.isNotEmpty() } + (if (sinSaltos) 1 else 0) }

// Contenido de la pantalla de Fitness: búsqueda, pastillas de filtros y las listas de
// entrenos, o su estado vacío, de error o de carga.
@Composable
private fun BoxScope.fitnessContenidoFondo(
    datos: JsonObject?, prefs: SharedPreferences, english: Boolean, navegador: Navegador, mensaje: String?,
    busqueda: MutableState<String>, filtros: MutableState<FiltrosFitness>, mostrarFiltros: MutableState<Boolean>,
    reintentar: () -> Unit,
) {
    val msgtex = mensaje

    // The whole screen scrolls as one column; the extra 120dp at the bottom leaves space below the
    // last section.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Cabecera: botón atrás, título y logo a la derecha.
        Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // navegador.atras is passed directly as the click handler, so it must be a () -> Unit
            // value.
            Box(
                Modifier.align(Alignment.CenterStart).size(40.dp).clip(CircleShape)
                    .background(Color.White.copy(0.8f)).clickable(onClick = navegador.atras),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Tinta.negro)
            }
            Text("Fitness", fontSize = 30.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center))
            Box(Modifier.align(Alignment.CenterEnd)) {
                LogoFitXO(30)
            }
        }

        // Búsqueda + botón de filtros
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).cristal().padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, null, modifier = Modifier.size(20.dp), tint = Tinta.gris)
                // The placeholder and the text field share this Box, so the hint sits under the
                // field and shows only while the text is empty.
                Box(Modifier.weight(1f)) {
                    if (textoBusqueda(busqueda).isEmpty()) {
                        Text(trE("Buscar entrenamientos", "Search workouts"), color = Tinta.gris, fontSize = 16.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    BasicTextField(
                        value = textoBusqueda(busqueda),
                        onValueChange = { fijarTexto(busqueda, it) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp),
                        singleLine = true,
                    )
                }
                // The clear icon appears only once something is typed; tapping it empties the
                // search, which in turn brings the placeholder back.
                if (textoBusqueda(busqueda).isNotEmpty()) {
                    Icon(Icons.Filled.Cancel, null,
                        modifier = Modifier.size(18.dp).clickable { fijarTexto(busqueda, "") },
                        tint = Color(0x55000000))
                }
            }
            // Botón de filtros: cristal, o tintado en turquesa con el número de filtros activos
            val filtrosActivos = filtros(filtros).cuantos
            val cotillaBase = Modifier.cristal()
            val cotillaActiva = Modifier
                .clip(RoundedCornerShape(50))
                .background(Tinta.turquesa.copy(alpha = 0.25f))
                .border(0.8.dp, Color.White, RoundedCornerShape(50))
            Row(
                modifier = (if (filtrosActivos > 0) cotillaActiva else cotillaBase)
                    .clickable { fijarBooleano(mostrarFiltros, true) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Tune, null, modifier = Modifier.size(18.dp))
                // Example: two active filters in English give "Filters · 2"; with none the label
                // is just the translated "Filtros".
                Text(
                    text = if (filtrosActivos > 0) String.format(if (english) "Filters · %d" else "Filtros · %d", filtrosActivos) else trE("Filtros", "Filters"),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Three exclusive states: loaded data wins over an error message, and the spinner shows
        // only when there is neither.
        if (datos != null) {
            // Pastillas fijas: zonas y tipos
            val zonas = listOf("" to trE("Todo", "All")) +
                objs(datos, "zonas").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") }
            // Each pill tap replaces the whole FiltrosFitness value through guardar, so it is
            // saved at once rather than on apply.
            FilaPastillasFit(zonas, filtros(filtros).zona) {
                guardar(prefs, filtros, filtros(filtros).copy(zona = it))
            }
            val tipos = listOf("" to trE("Todo", "All")) +
                objs(datos, "tipos").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") }
            FilaPastillasFit(tipos, filtros(filtros).tipo) {
                guardar(prefs, filtros, filtros(filtros).copy(tipo = it))
            }

            // Resumen de filtros activos. Tocarlo muestra los filtros, como el botón.
            if (filtros(filtros).cuantos > 0) {
                // Each part is the label of the catalogue entry whose "id" matches the stored
                // value. If a saved id no longer exists in the payload, firstOrNull yields null
                // and that part is dropped, so the summary can show fewer parts than cuantos
                // counts.
                val nombreNivel = objs(datos, "niveles").firstOrNull { s(it, "id") == filtros(filtros).nivel }?.let { s(it, "label") }
                val nombreMaterial = objs(datos, "materiales").firstOrNull { s(it, "id") == filtros(filtros).material }?.let { s(it, "label") }
                val nombreDuracion = objs(datos, "duraciones").firstOrNull { s(it, "id") == filtros(filtros).duracion }?.let { s(it, "label") }
                val sinSaltos = if (filtros(filtros).sinSaltos) trE("Sin saltos", "No jumping") else null
                val partes = listOfNotNull(nombreNivel, nombreMaterial, nombreDuracion, sinSaltos)
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0x14808080))
                        .clickable { fijarBooleano(mostrarFiltros, true) }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Tune, null, modifier = Modifier.size(15.dp), tint = Tinta.grisTexto)
                    Text(partes.joinToString(" · "), fontSize = 15.sp, color = Tinta.grisTexto,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Lista filtrada + búsqueda
            val lista = FitnessLogica.lista(datos, filtros(filtros), textoBusqueda(busqueda))

            // Vacío: aviso y botón para quitar filtros y búsqueda
            if (lista.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(trE("Ningún entreno con estos filtros.", "No workouts with these filters."), fontSize = 15.sp, color = Tinta.grisTexto)
                    TextButton(onClick = {
                        guardar(prefs, filtros, FiltrosFitness())
                        fijarTexto(busqueda, "")
                    }) { Text(trE("Quitar filtros", "Clear filters"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            } else {
                // Hero pensado para ti
                val destacado = FitnessLogica.recomendado(datos, lista)!!
                // The server-provided reason is used only when the "recomendado" object names the
                // same zona as the chosen workout; otherwise motivo is null and PortadaFit builds
                // its own subtitle.
                val motivo = o(datos, "recomendado")
                    ?.takeIf { s(it, "zona") == s(destacado, "zona") }
                    ?.let { s(it, "motivo") }
                PortadaFit(datos, destacado, motivo, english, navegador)

                // Entrenos rápidos por zona, sin el recomendado
                val resto = lista.filter { s(it, "id") != s(destacado, "id") }
                val rapidos = FitnessLogica.rapidosPorZona(datos, resto)
                if (rapidos.isNotEmpty()) {
                    Text(trE("Entrenos rápidos", "Quick workouts"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    RejillaFit(datos, rapidos, navegador)
                }

                // Entrenos completos por zona
                Text(trE("Entrenos completos", "Full workouts"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Sections follow the order of the payload's "zonas" array, with titles sorted
                // inside each; a workout whose zona matches no listed zone does not appear in this
                // section. Null titles sort first.
                objs(datos, "zonas").forEach { zona ->
                    val delaZona = lista.filter { s(it, "zona") == s(zona, "id") }.sortedBy { s(it, "titulo") }
                    if (delaZona.isNotEmpty()) {
                        Text(s(zona, "label") ?: "", fontSize = 17.sp, color = Tinta.grisTexto, fontWeight = FontWeight.SemiBold)
                        RejillaFit(datos, delaZona, navegador)
                    }
                }
            }

            // Planes: cada uno abre su ruta
            val planes = FitnessLogica.planes(datos, filtros(filtros).zona)
            if (planes.isNotEmpty()) {
                Text(trE("Planes", "Plans"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Tapping a plan opens its "ruta" when present; a plan without one does nothing
                // when tapped.
                planes.forEach { pl ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta)
                            .clickable { s(pl, "ruta")?.let { navegador.abrir(it) } }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FotoArribaE(s(pl, "foto"), Modifier.size(width = 130.dp, height = 88.dp).clip(RoundedCornerShape(14.dp)))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(s(pl, "titulo") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            Text(s(pl, "detalle") ?: "", fontSize = 12.sp, color = Tinta.grisTexto)
                        }
                        Icon(Icons.Filled.ChevronRight, null, tint = Color(0x55000000))
                    }
                }
            }
        } else if (msgtex != null) {
            // Error: mensaje y botón para reintentar
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(msgtex, fontSize = 13.sp, color = Tinta.grisTexto)
                TextButton(onClick = reintentar) {
                    Text(trE("Reintentar", "Retry"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Cargando
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
    }

}

// Horizontally scrollable row of pills, one per category.
@Composable
private fun FilaPastillasFit(
    items: List<Pair<String, String>>,
    selectedKey: String,
    onSelect: (String) -> Unit
) {
    // Pills scroll sideways so long category lists do not wrap.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A pill is selected when its key equals selectedKey, so the "" key is highlighted when no
        // filter is set.
        items.forEach { (key, nombre) ->
            PastillaCore(nombre = nombre, seleccionada = key == selectedKey, false, onClick = { onSelect(key) })
        }
    }
}

/**
 * Draws material names as small translucent pills, larger in the cover card than in the grid.
 */
@Composable
private fun EtiquetasMaterialE(materials: List<String>, enCarrusel: Boolean = false) {
    // The cover card fits three names and a grid card two.
    val n = if (enCarrusel) 3 else 2
    // Shows the first n materials and a "+N" tag for the rest.
    val mostrar = materials.take(n) +
            if (materials.size > n) listOf("+${materials.size - n}") else emptyList()
    // Example: five materials in a grid card give [m1, m2, "+3"]; exactly two give just those two
    // with no count tag.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        mostrar.forEach { m ->
            Text(
                m,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.42f))
                    .border(0.6.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                    .padding(horizontal = if (enCarrusel) 9.dp else 7.dp, vertical = if (enCarrusel) 4.dp else 3.dp),
                color = Color.White, fontSize = if (enCarrusel) 12.sp else 10.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Lays workouts out two per row as 170dp photo cards; entrenamiento is the full payload, needed to
 * resolve each card's material tags.
 */
@Composable
internal fun RejillaFit(
    entrenamiento: JsonObject,
    ejercicios: List<JsonObject>,
    navegador: Navegador
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ejercicios.chunked(2).forEach { fila ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            fila.forEach { ex ->
                val etiquetas = FitnessLogica.material(entrenamiento, ex)
                Box(
                    Modifier.weight(1f).height(170.dp).clip(RoundedCornerShape(18.dp)).clickable {
                        ex.s("ruta")?.let { navegador.abrir(it) }
                    },
                    contentAlignment = Alignment.TopStart
                ) {
                    FotoArribaE(ex.s("foto"), Modifier.fillMaxSize())
                    // The bottom veil is stronger when there are no tags (0.64 vs 0.50).
                    Box(
                        Modifier.fillMaxSize()
                            .background(veloAbajo(if (etiquetas.isEmpty()) 0.64f else 0.50f))
                    )
                    Column(
                        Modifier.align(Alignment.BottomStart).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (etiquetas.isNotEmpty()) {
                            EtiquetasMaterialE(etiquetas)
                        }
                        // A missing minutes value is shown as 0 min.
                        Text(
                            "${ex.s("titulo")} · ${ex.entero("minutos") ?: 0} min",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // An odd last item would otherwise stretch across the row; the weighted spacer keeps
            // it at half width, matching the cards above.
            if (fila.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** Tres grupos de chips (filtro por opción): músculos, material y objetivo. */
@Composable
private fun HojaFiltrosFit(
    entrenamiento: JsonObject,
    filtros: FiltrosFitness,
    onDismiss: () -> Unit,
    onCambiar: (FiltrosFitness) -> Unit
) {
    // Hosts the filter sheet; edits stay in a local draft, and onCambiar is called only from the
    // apply button.
    val en = Idioma.en(LocalContext.current)
    // La selección vive aquí dentro y se avisa al padre en cada pulsación.
    val actual = remember { mutableStateOf(filtros) }
    // skipPartiallyExpanded opens the sheet fully expanded straight away.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Tinta.papel) {
        contenidoHojaFiltros(entrenamiento, filtros, en, onCambiar, actual)
    }
}

/**
 * Thin accessors over the MutableState holders passed around the screen; each one only reads or
 * writes .value.
 */
private fun textoBusqueda(s: MutableState<String>) = s.value
private fun fijarTexto(s: MutableState<String>, v: String) { s.value = v }
private fun filtros(s: MutableState<FiltrosFitness>) = s.value
private fun fijarBooleano(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setFiltros(s: MutableState<FiltrosFitness>, f: FiltrosFitness) { s.value = f }
private fun aplicarFiltros(onApply: (FiltrosFitness) -> Unit, s: MutableState<FiltrosFitness>) = onApply(s.value)

/** Cambia los filtros y los guarda en las preferencias con las mismas claves que se leen al entrar. */
private fun guardar(prefs: SharedPreferences, s: MutableState<FiltrosFitness>, f: FiltrosFitness) {
    // Updating the state first lets the UI recompose at once; apply() then writes the preferences
    // without blocking.
    s.value = f
    prefs.edit().putString("fit.zona", f.zona).putString("fit.tipo", f.tipo).putString("fit.nivel", f.nivel).putString("fit.material", f.material).putString("fit.duracion", f.duracion).putBoolean("fit.sinSaltos", f.sinSaltos).apply()
}

/** Filtros que se están editando en la hoja. */
private fun filtrosActuales(state: MutableState<FiltrosFitness>): FiltrosFitness = state.value

/** Contenido de la hoja de filtros: nivel, material, duración e impacto, y el botón que muestra cuántos entrenos quedan. */
@Composable
private fun ColumnScope.contenidoHojaFiltros(
    datos: JsonObject,
    fitness: FiltrosFitness,
    ingles: Boolean,
    onApply: (FiltrosFitness) -> Unit,
    applyState: MutableState<FiltrosFitness>
) {
    // Applies a copy-style change to the draft, e.g. set { copy(nivel = v) } keeps every other
    // field as it is.
    fun set(block: FiltrosFitness.() -> FiltrosFitness) { setFiltros(applyState, filtrosActuales(applyState).block()) }

    // El botón de aplicar se queda anclado abajo; solo scrollean los filtros.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
    // weight(1f, fill = false) lets the options shrink to the space left, so the apply button
    // below stays visible while only this part scrolls.
    Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(trE("Filtros", "Filters"), modifier = Modifier.weight(1f), fontSize = 32.sp, fontWeight = FontWeight.Bold)
            // Clearing resets only the four sheet fields; zona and tipo, chosen with the screen
            // pills, are kept.
            TextButton(onClick = { set { copy(nivel = "", material = "", duracion = "", sinSaltos = false) } }) {
                Text(trE("Borrar", "Clear"), color = Tinta.grisTexto, fontSize = 16.sp)
            }
        }
        // As with the pills, the leading "" option means no filter for that dimension.
        GrupoFiltro(
            titulo = trE("Nivel", "Level"),
            opciones = listOf("" to trE("Todos", "All")) + objs(datos, "niveles").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            seleccionada = applyState.value.nivel, alCambiar = { v -> set { copy(nivel = v) } })
        GrupoFiltro(
            titulo = trE("Material", "Equipment"),
            opciones = listOf("" to trE("Cualquiera", "Any")) + objs(datos, "materiales").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            seleccionada = applyState.value.material, alCambiar = { v -> set { copy(material = v) } })
        GrupoFiltro(
            titulo = trE("Duración", "Duration"),
            opciones = listOf("" to trE("Cualquiera", "Any")) + objs(datos, "duraciones").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            seleccionada = applyState.value.duracion, alCambiar = { v -> set { copy(duracion = v) } })
        // The boolean is mapped to the keys "si" and "no" so it can reuse the same single-choice
        // chip group.
        GrupoFiltro(
            titulo = trE("Impacto", "Impact"),
            opciones = listOf("no" to trE("Cualquiera", "Any"), "si" to trE("Sin saltos", "No jumping")),
            seleccionada = if (applyState.value.sinSaltos) "si" else "no", alCambiar = { v -> set { copy(sinSaltos = v == "si") } })
    }
        // The preview combines the draft with the zone and type already chosen on the screen, and
        // it ignores the search text, so the count can be larger than what the screen shows after
        // applying while a search is active.
        val previewFiltros = filtrosActuales(applyState).copy(zona = fitness.zona, tipo = fitness.tipo)
        val previewCount = FitnessLogica.lista(datos, previewFiltros, "").size
        // Example: previewCount 1 in Spanish gives "Ver 1 entrenamiento", and 3 in English gives
        // "See 3 workouts".
        Text(text = when {
                previewCount == 0 -> trE("Ningún entreno con estos filtros", "No workouts with these filters")
                ingles -> if (previewCount == 1) "See 1 workout" else "See " + previewCount + " workouts"
                previewCount == 1 -> "Ver 1 entrenamiento"
                else -> "Ver " + previewCount + " entrenamientos"
            },
            modifier = Modifier
                .fillMaxWidth().padding(vertical = 12.dp)
                .clip(RoundedCornerShape(50))
                .background(if (previewCount == 0) Color(0xFF999999) else Tinta.turquesa)
                .clickable(enabled = previewCount > 0) { aplicarFiltros(onApply, applyState) }
                .padding(vertical = 16.dp),
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(12.dp))
    }
}

// ═════════════════════════════════════════════════════════════════════
// FILTROS (grupos de pastillas)
// ═════════════════════════════════════════════════════════════════════

@Composable
private fun GrupoFiltro(titulo: String, opciones: List<Pair<String, String>>,
    seleccionada: String, alCambiar: (String) -> Unit) {
    // Single-choice chip group; the caller decides what a tap changes and passes the current value
    // back in as seleccionada.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(titulo, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // FlowRow wraps chips onto new lines instead of scrolling.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            opciones.forEach { (valor, etiqueta) ->
                val sel = valor == seleccionada
                // A selected chip is filled dark with white text and no border; the others are
                // transparent with a faint outline.
                Text(etiqueta,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (sel) Tinta.botonNegro else Color.Transparent)
                        .border(1.dp, if (sel) Color.Transparent else Color(0x26000000),
                            RoundedCornerShape(50))
                        .clickable { alCambiar(valor) }
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    fontSize = 16.sp,
                    color = if (sel) Color.White else Tinta.negro,
                    fontWeight = FontWeight.Medium)
            }
        }
    }
}

// Cover card of the recommended exercise: photo, title, subtitle and material tags.
@Composable
private fun PortadaFit(
    datos: JsonObject,
    ejercicio: JsonObject,
    subtitulo: String?,
    ingles: Boolean,
    navegador: Navegador,
) {
    // The same material list decides both the tags and how dark the veil is.
    val material = FitnessLogica.material(datos, ejercicio)

    Box(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable { s(ejercicio, "ruta")?.let(navegador.abrir) }
    ) {
        // Prefers the wide photo and falls back to "foto" when "fotoAncha" is missing or empty.
        FotoArribaE(s(ejercicio, "fotoAncha")?.takeIf { it.isNotEmpty() }
                ?: s(ejercicio, "foto"), Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(veloAbajo(if (material.isEmpty()) 0.64f else 0.5f)))
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(trE("RECOMENDADO", "RECOMMENDED"), Modifier.padding(bottom = 2.dp).clip(
                RoundedCornerShape(50)).background(Tinta.turquesa).padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
            Text("${s(ejercicio, "titulo")} · ${entero(ejercicio, "minutos") ?: 0} min",
                color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (material.isNotEmpty()) EtiquetasMaterialE(material, true)
            // Without a server reason, the subtitle is built from the level label (or the raw
            // level id if no label is found) plus a no-jumping note unless b(ejercicio, "saltos")
            // is true. Example: level label "Beginner" and no jumping in English give "Beginner ·
            // no jumping". Null and empty parts are dropped.
            val texto = subtitulo ?: listOfNotNull(
                (objs(datos, "niveles").firstOrNull { s(it, "id") == s(ejercicio, "nivel") }
                    ?.let { s(it, "label") } ?: s(ejercicio, "nivel")),
                if (b(ejercicio, "saltos")) null else if (ingles) "no jumping" else "sin saltos",
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(texto, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
