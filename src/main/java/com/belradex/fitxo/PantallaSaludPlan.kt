/*
 * Recognises the two Health routes the app draws itself, matching on the path only so query
 * strings don't affect the match. It loads the server document for such a route and renders it as
 * the waist plan or the sleep goal. The fetch reruns whenever vuelta changes. Actions are sent
 * through enviarAccion together with recargar and aviso, which clears any previous message before
 * each send.
 */
package com.belradex.fitxo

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Rutas de Salud que pinta la app con el documento del servidor: objetivo de sueño y plan de cintura. */
fun esRutaSaludPlan(ruta: String): Boolean = ruta.substringBefore('?') in setOf("/salud/objetivo-sueno", "/salud/cintura")

/**
 * Carga `api/movil/pantalla?ruta=` y pinta el objetivo de sueño o el plan de cintura; sus acciones
 * van a api/movil/pantalla y, si no abren otra pantalla, recargan el documento.
 */
@Composable
fun PantallaSaludPlan(ruta: String, nav: Navegador) {
    val en = Idioma.en(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Both the state and the fetch effect are keyed only on vuelta, not on ruta; each fetch uses
    // the ruta current when it starts.
    val d = remember { mutableStateOf<JsonObject?>(null) }
    val fallo = remember { mutableStateOf<String?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val vuelta = remember { mutableIntStateOf(0) }
    LaunchedEffect(vuelta.intValue) {
        // On failure the last document is kept, so the retry view only appears before any
        // successful load.
        try {
            d.value = Red.get(Red.pantalla(ruta))
            fallo.value = null
        } catch (e: Exception) {
            fallo.value = e.message
        }
    }
    val recargar = { vuelta.intValue++; Unit }
    // Each send clears the previous message and passes no "ok" text; the extra map becomes the
    // action's fields.
    val lanzar = { acc: JsonObject, extra: Map<String, String> ->
        aviso.value = null
        scope.launch { enviarAccion(acc, nav, recargar, null, extra, aviso) }
        Unit
    }
    // The query string is stripped, so "/salud/cintura?x=1" still selects the waist plan.
    val cintura = ruta.substringBefore('?') == "/salud/cintura"
    FondoFitXO {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(horizontal = 16.dp).padding(bottom = 40.dp)) {
            // Only the waist plan puts the document's "titulo" in the header; the sleep goal gets
            // an empty header title.
            CabeceraEntrenar(if (cintura) d.value?.let { s(it, "titulo") } ?: "" else "", nav.atras)
            aviso.value?.let { Text(it, color = Tinta.mal, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp)) }
            val doc = d.value
            // A loaded document takes precedence over a recorded failure. The waist view receives
            // nav.abrir and sends actions without fields, while the sleep view receives lanzar to
            // attach its own fields.
            when {
                doc != null && cintura -> CinturaPlanCP(doc, nav.abrir) { lanzar(it, emptyMap()) }
                doc != null -> ObjetivoSuenoOS(doc, lanzar)
                fallo.value != null -> Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(fallo.value ?: "", color = Tinta.grisTexto, fontSize = 13.sp)
                    TextButton(onClick = recargar) { Text(tx(en, "Reintentar", "Try again"), color = Tinta.turquesa) }
                }
                else -> Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Tinta.turquesa) }
            }
        }
    }
}
