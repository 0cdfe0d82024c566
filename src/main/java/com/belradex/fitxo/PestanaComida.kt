/*
 * Draws one day's food and supplements screen, loads it from the server and sends the user's
 * actions back. `cargar` fetches the screen for `fecha` and stores the reply in `datos` and in the
 * `ComidaEstado.ultima` cache. `mandar` posts an action and replaces `datos` with the server's
 * reply when that reply is for the day on screen. `marcar` updates supplement counts on screen at
 * once, then sends them one at a time through the `colaSup` mutex. The effects reload whenever the
 * date or the retry counter changes, and a dialog shows either a notice from the server or an
 * action failure.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Pantalla de comida y suplementos del día. */
@Composable
fun PestanaComida(
    nav: Navegador,
    fechaInicial: String? = null,
    vistaInicial: String? = null,
    datosPrueba: JsonObject? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null date sends the request with no `fecha` parameter, so the server picks the day.
    var fecha by remember { mutableStateOf<String?>(fechaInicial ?: ComidaEstado.fecha) }
    var vista by remember { mutableStateOf(vistaInicial ?: ComidaEstado.vista) }
    var datos by remember {
        // Starts from the cached reply for this date, so earlier data shows at once while the
        // reload runs.
        mutableStateOf<JsonObject?>(datosPrueba ?: ComidaEstado.ultima[fecha ?: ""])
    }
    var cargando by remember { mutableStateOf(true) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var avisoRuta by remember { mutableStateOf<String?>(null) }
    var falloAccion by remember { mutableStateOf<String?>(null) }
    var reintentos by remember { mutableIntStateOf(0) }
    // Los envíos de suplementos van en cola, uno tras otro.
    val colaSup = remember { Mutex() }
    // Counts supplement sends that have been launched but not yet finished.
    var supEnCamino by remember { mutableIntStateOf(0) }

    suspend fun cargar() {
        // With test data there is no network call; only the spinner flag is cleared.
        if (datosPrueba != null) {
            cargando = false
            return
        }
        // The date is copied before the suspending call, so a reply that arrives after the user
        // changed day can be detected and dropped.
        val pedida = fecha
        try {
            val r = Red.get("api/movil/pantalla-comida" + (pedida?.let { "?fecha=$it" } ?: ""))
            // Solo se aplica si el día no ha cambiado mientras tanto.
            if (pedida == fecha) {
                datos = r
                ComidaEstado.ultima[pedida ?: ""] = r
                fallo = null
            }
        } catch (e: Exception) {
            // A failed load shows the error screen only when nothing is on screen; otherwise the
            // old data stays and no message appears.
            if (datos == null) {
                fallo = tx(ctx, "No he podido cargar la comida.")
            }
        }
        cargando = false
    }

    /** Manda una acción al servidor; devuelve si llegó bien. La respuesta solo se pinta si
     *  sigue siendo del mismo día y [vigente] lo permite. */
    suspend fun mandar(
        body: Map<String, Any?>,
        silencioso: Boolean = false,
        vigente: () -> Boolean = { true },
    ): Boolean {
        // Null values are left out, Booleans and Numbers keep their JSON type, and everything else
        // becomes a string. For example, id=7 with note=null gives {"id":7}.
        val cuerpoJson = buildJsonObject {
            for ((k, v) in body) {
                if (v == null) continue
                put(
                    k,
                    when (v) {
                        is Boolean -> JsonPrimitive(v)
                        is Number -> JsonPrimitive(v)
                        else -> JsonPrimitive(v.toString())
                    },
                )
            }
            // When the caller gives no `fecha`, the date of the data on screen is used, or an
            // empty string if nothing is loaded.
            if (!body.containsKey("fecha")) {
                put("fecha", JsonPrimitive(datos?.let { s(it, "fecha") } ?: ""))
            }
        }
        return try {
            val r = Red.post("api/movil/pantalla-comida", cuerpoJson)
            // The reply replaces the screen only if it carries a date, `vigente` allows it, and
            // its date equals the date on screen (or no data is loaded).
            if (s(r, "fecha") != null && vigente()) {
                val fechaRespuesta = s(r, "fecha")
                val fechaDatos = datos?.let { s(it, "fecha") } ?: s(r, "fecha")
                if (fechaRespuesta == fechaDatos) {
                    datos = r
                    // The cache key is the requested `fecha`, not the date in the reply.
                    ComidaEstado.ultima[fecha ?: ""] = r
                }
            }
            val texto = s(r, "aviso")
            // Silent sends never open the dialog, even when the reply carries a notice.
            if (!silencioso && !texto.isNullOrEmpty()) {
                aviso = texto
                avisoRuta = s(r, "avisoRuta")
            }
            true
        } catch (e: Red.Fallo) {
            // Un fallo del servidor se avisa y se vuelve a pintar lo que diga el servidor.
            falloAccion = e.message
            // Reloading here replaces any change already drawn on screen with the server's state.
            cargar()
            false
        } catch (e: Exception) {
            falloAccion = tx(ctx, "No he podido hablar con el servidor. Mira la conexi\u00f3n y prueba otra vez.")
            false
        }
    }

    fun mover(dias: Int) {
        // The shift is counted from the date of the data on screen, not from `fecha`, so it also
        // works while `fecha` is null. An unparseable date does nothing.
        val fechaActual = datos?.let { s(it, "fecha") } ?: return
        val f = runCatching { LocalDate.parse(fechaActual) }.getOrNull() ?: return
        fecha = f.plusDays(dias.toLong()).toString()
    }

    /** Suma o resta una toma del suplemento [id]: se pinta al momento y se manda en cola. */
    fun marcar(id: String, menos: Boolean) {
        val d = datos ?: return
        val sup = o(d, "suplementos") ?: return
        // `sumar` returns the new pending and taken lists, or null, in which case nothing is drawn
        // or sent.
        val opt = ComidaSuplementosTomas.sumar(objs(sup, "pendientes"), objs(sup, "tomados"), id, if (menos) -1 else 1) ?: return
        datos = con(d, "suplementos" to con(sup, "pendientes" to JsonArray(opt.first), "tomados" to JsonArray(opt.second)))
        // The day is taken at tap time, so the send still targets that day if the user moves to
        // another one before it runs.
        val dia = s(d, "fecha") ?: ""
        // The counter goes up before launching, so taps made quickly one after another are all
        // counted while earlier sends are still queued.
        supEnCamino += 1
        scope.launch {
            colaSup.withLock {
                val ok = mandar(
                    mapOf("accion" to "suplemento", "id" to id, "op" to (if (menos) "menos" else "mas"), "fecha" to dia),
                    silencioso = true,
                    vigente = { supEnCamino == 1 },
                )
                supEnCamino -= 1
                // Si el último envío pendiente falla, se recarga lo real.
                if (!ok && supEnCamino == 0) {
                    cargar()
                }
            }
        }
    }

    // Bumping `reintentos` reruns the load even when the date has not changed.
    LaunchedEffect(fecha, reintentos) {
        cargar()
    }
    // Recuerda el día y la vista entre entradas.
    LaunchedEffect(fecha, vista) {
        ComidaEstado.fecha = fecha
        ComidaEstado.vista = vista
    }

    FondoFitXO {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 110.dp),
        ) {
            CabeceraPestana(nav)
            Column(
                Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val d = datos
                if (d != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        VistaCristalComida(vista, Modifier.weight(1f)) { vista = it }
                        DiaCompactoComida(
                            d,
                            { mover(it) },
                            { fecha = null },
                        )
                    }
                    // Any view value other than "comida" shows the supplements view.
                    if (vista == "comida") {
                        // Food actions go through `mandar` without `silencioso`, so notices in
                        // their replies open the dialog.
                        PortadaComida(d, nav) { a -> scope.launch { mandar(a) } }
                    } else {
                        SuplementosDelDia(
                            o(d, "suplementos") ?: JsonObject(emptyMap()),
                            { id, menos -> marcar(id, menos) },
                            nav.abrir,
                        )
                    }
                } else if (cargando) {
                    // The spinner appears only while nothing is loaded; reloads over existing data
                    // show no spinner.
                    Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = ComidaTinta.medio)
                    }
                } else if (fallo != null) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 80.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(fallo.orEmpty(), color = Tinta.grisTexto, fontSize = 13.sp)
                        // Bumping the counter reruns the loading effect.
                        TextButton(onClick = { reintentos += 1 }) {
                            Text(tx(ctx, "Reintentar"), color = ComidaTinta.medio)
                        }
                    }
                }
            }
        }
    }

    if (aviso != null || falloAccion != null) {
        // Clears the notice, its route and the failure together, so the dialog closes in one step.
        val cerrar = { aviso = null; avisoRuta = null; falloAccion = null }
        AlertDialog(
            onDismissRequest = cerrar,
            confirmButton = { TextButton(onClick = cerrar) { Text(tx(ctx, "Vale")) } },
            // Con un aviso que trae ruta se ofrece abrirla; en un fallo no sale nada.
            dismissButton = if (falloAccion == null && avisoRuta != null) ({
                // The route is copied first because `cerrar` clears `avisoRuta` before navigation.
                TextButton(onClick = { val ruta = avisoRuta; cerrar(); if (ruta != null) nav.abrir(ruta) }) {
                    Text(tx(ctx, "Ver receta"))
                }
            }) else null,
            title = { Text(tx(ctx, if (falloAccion != null) "No se ha podido" else "Hecho")) },
            text = { Text(falloAccion ?: aviso.orEmpty()) },
        )
    }
}
