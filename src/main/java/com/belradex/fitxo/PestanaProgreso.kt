/*
 * Shows the Progress tab: it loads one JSON document for the screen, picks one of its pages and
 * draws it, with sheets for entering a body measurement and for sharing on top. A page id saved in
 * SharedPreferences by a route is read once on entry; after that the selection lives in `pagina`.
 * `cargar` fills `d` or leaves a message in `fallo`, and pull-to-refresh goes through
 * `recargarProgreso` with the same two states. The measurement sheet shares `texto` and `fallo`
 * with this tab, and sending a value closes the sheet only when `fallo` stays null.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Pestaña Progreso: carga api/movil/pantalla-progreso y pinta la página elegida. La página
 * `cuerpo` es el cuerpo de hoy; las demás (evolución, correr) son bloques de evolución.
 */
@Composable
fun PestanaProgreso(nav: Navegador) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    val scope = rememberCoroutineScope()
    // The document is null until the first load succeeds. While it is null, the tab shows either
    // the error with a retry button or a spinner.
    val d = remember { mutableStateOf<JsonObject?>(null) }
    val fallo = remember { mutableStateOf<String?>(null) }
    val recargando = remember { mutableStateOf(false) }
    // `rememberSaveable` keeps the chosen page when the activity is recreated, while the other
    // states here use plain `remember` and are rebuilt. The document is then fetched again by the
    // LaunchedEffect.
    val pagina = rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null wheel opens HojaMedida for that measurement. `texto` is the sheet's input and is
    // cleared each time the sheet is opened from the body page.
    val medida = remember { mutableStateOf<RuedaMedida?>(null) }
    val texto = remember { mutableStateOf("") }
    val compartir = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // La página que pidió una ruta (/progreso?vista=cuerpo) se lee una vez y se borra.
        val prefs = ctx.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        prefs.getString("progreso.pagina", null)?.let {
            pagina.value = it
            // Removing the key after use means a later visit to the tab does not jump to the same
            // page again.
            prefs.edit().remove("progreso.pagina").apply()
        }
        // A failed load leaves `d` as it was, so a tab that already has content keeps it.
        cargar(d, fallo)
    }
    val doc = d.value
    FondoFitXO {
        PullToRefreshBox(
            isRefreshing = recargando.value,
            onRefresh = { scope.launch { recargarProgreso(d, fallo, recargando) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(bottom = 110.dp)) {
                CabeceraPestana(nav)
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (doc != null) {
                        // Pages without an id are dropped first, so the bar's labels and indexes
                        // only count selectable pages.
                        val paginas = objs(doc, "paginas").filter { s(it, "id") != null }
                        // Una página desconocida cae a la primera; sin lista, la evolución.
                        val id = paginas.firstOrNull { s(it, "id") == pagina.value }?.let { s(it, "id") }
                            ?: paginas.firstOrNull()?.let { s(it, "id") } ?: "evolucion"
                        if (paginas.size > 1) BarraSeleccion(paginas.map { s(it, "texto") ?: "" }, paginas.indexOfFirst { s(it, "id") == id }) {
                            pagina.value = s(paginas[it], "id")
                        }
                        // If the document has no block under the chosen id, neither branch below
                        // draws anything for the page.
                        val bloque = o(doc, id)
                        // Opening a measurement clears the old error and input first, so the sheet
                        // does not start with a previous failure or value.
                        if (id == "cuerpo" && bloque != null) CuerpoHoyCH(bloque, en, nav.abrir, { que ->
                            fallo.value = null
                            texto.value = ""
                            medida.value = que
                        }) { compartir.value = true }
                        else if (bloque != null) EvolucionProgresoEV(bloque, nav.abrir)
                    } else if (fallo.value != null) {
                        Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(fallo.value ?: "", color = Tinta.grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center)
                            TextButton(onClick = { scope.launch { cargar(d, fallo) } }) { Text(tx(en, "Reintentar", "Try again"), color = Tinta.turquesa) }
                        }
                    } else {
                        Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Tinta.turquesa) }
                    }
                }
            }
        }
    }
    // Drawn after FondoFitXO so the sheet sits above the whole tab.
    medida.value?.let { que ->
        val imperial = doc?.let { o(it, "cuerpo") }?.let { o(it, "peso") }?.let { s(it, "unidad") } == "lb"
        HojaMedida(que, imperial, texto, fallo, { medida.value = null }) { v ->
            scope.launch {
                enviarMedida(if (que == RuedaMedida.Peso) "weight" else "height", v, d, fallo)
                // On failure the sheet stays open with the message that `enviarMedida` left in
                // `fallo`.
                if (fallo.value == null) medida.value = null
            }
        }
    }
    if (compartir.value) HojaCompartirCuerpo { compartir.value = false }
}

/** Carga la pantalla de Progreso en [d]; si falla, deja el mensaje en [fallo]. */
internal suspend fun cargar(d: MutableState<JsonObject?>, fallo: MutableState<String?>) {
    try {
        // `fallo` is cleared only after a successful fetch.
        d.value = Red.get("api/movil/pantalla-progreso")
        fallo.value = null
    } catch (e: Exception) {
        fallo.value = e.message
    }
}
