/*
 * Shows a friend's records, or a you-versus-them comparison, as cards the server returns for a
 * route built from de, que and comparar. Loading reruns when the route changes or when vuelta is
 * bumped, either by retry or by an action's reload callback.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Los récords de un amigo o, con [comparar], tú contra él: fichas que manda el servidor. */
@Composable
fun PantallaRecordsAmigoPA(de: String, que: String, nav: Navegador, comparar: Boolean = false) {
    val scope = rememberCoroutineScope()
    // Example: with comparar false and que "gym", the route is "/progreso/amigos/records?de=" plus
    // codPA(de) plus "&que=gym".
    val ruta = "/progreso/amigos/" + (if (comparar) "comparar" else "records") + "?de=" + codPA(de) + "&que=" + que
    // datos and fallo are keyed on ruta, so they reset when the route changes. aviso and vuelta
    // survive a route change.
    val datos = remember(ruta) { mutableStateOf<JsonObject?>(null) }
    val fallo = remember(ruta) { mutableStateOf<String?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val vuelta = remember { mutableStateOf(0) }
    LaunchedEffect(ruta, vuelta.value) {
        try {
            datos.value = Red.get(Red.pantalla(ruta)); fallo.value = null
        } catch (e: Exception) {
            // A failed reload keeps the old data and shows no error. The error is set only when
            // nothing has loaded yet, and a null message becomes an empty string.
            if (datos.value == null) fallo.value = e.message ?: ""
        }
    }
    val recargar: () -> Unit = { vuelta.value++ }
    // Actions go to enviarAccion with recargar, so an action can trigger a fresh load; messages go
    // to aviso.
    val lanzar: (JsonObject) -> Unit = { acc -> scope.launch { enviarAccion(acc, nav, recargar, null, emptyMap(), aviso) } }
    FondoFitXO {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp)) {
            item { CabeceraAtrasPA(datos.value?.s("titulo") ?: if (comparar) tPA("Tú vs", "You vs") else tPA("Récords", "Records"), nav) }
            val d = datos.value
            // Data wins over the error, and the error wins over the spinner. A shown error still
            // offers a retry that bumps vuelta.
            when {
                // Only cards whose tipo is in TIPOS_FICHA_AMIGO are listed; any other card is
                // skipped.
                d != null -> items(d.objs("fichas").filter { it.s("tipo") in TIPOS_FICHA_AMIGO }) { f -> FilaFichaAmigoPA(f, nav, lanzar) }
                fallo.value != null -> item {
                    Text(fallo.value ?: "", Modifier.padding(top = 16.dp), color = Tinta.grisTexto)
                    TextButton(onClick = recargar) { Text(tPA("Reintentar", "Try again"), color = verdeMedioPA) }
                }
                else -> item { IndicadorCargaPA() }
            }
        }
    }
    // The notice is drawn after the list, and dismissing it sets aviso back to null.
    aviso.value?.let { AvisoPA(null, it) { aviso.value = null } }
}
