package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Buscador de recetas con debounce de 350 ms. */
@Composable
private fun BuscadorReceta(onElegida: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var resultados by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var buscando by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<Job?>(null) }
    var mostrar by remember { mutableStateOf(false) }

    fun buscar(n: String) {
        query = n
        // Cancelling the pending job means each keystroke restarts the 350 ms wait, so only the
        // latest query reaches the server.
        job?.cancel()
        // Under two non-blank characters (e.g. " a ") no request is sent and the list is cleared.
        if (n.trim().length < 2) { resultados = emptyList(); buscando = false; return }
        job = scope.launch {
            delay(350)
            buscando = true
            val r = runCatching { Red.post("api/movil/anadir", Red.obj("accion" to "buscar", "q" to n)) }.getOrNull()
            // A failed request keeps the previous results on screen.
            if (r != null) resultados = objs(r, "resultados")
            buscando = false
        }
    }

    fun elegido(o: JsonObject) {
        // Cancelling here stops a late response from refilling the list after a choice.
        onElegida(o); job?.cancel(); query = ""; resultados = emptyList(); buscando = false; mostrar = false
    }

    CajaBlancaComida {
        TituloPanel(Iconos.Buscar, "Añadir receta")
        CampoTexto(query, { v -> mostrar = true; buscar(v) }, "Buscar receta…")
        if (buscando) Estado("buscando…")
        if (mostrar) {
            resultados.forEach { r ->
                val maciro = listOfNotNull(
                    r.d("kcal")?.let { "$it kcal" }, "P ${fmt(r.d("proteinas"))}", "C ${fmt(r.d("carbohidratos"))}", "G ${fmt(r.d("grasas"))}"
                ).joinToString(" · ")
                Fila(r.s("nombre"), maciro, Iconos.Comida) { elegido(r) }
            }
        }
        if (query.trim().length >= 2 && !buscando && resultados.isEmpty())
            Estado("Sin resultados")
    }
}
