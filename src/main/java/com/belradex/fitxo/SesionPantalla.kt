/*
 * Runs an open gym session screen whose state lives in an EstadoSesion shared by every callback
 * here. On entry it wires the watch and voice hooks, loads the session, starts three flow
 * collectors and runs a one-second ticker for the session clock and the rest countdown. User
 * actions go through one AccionesSesion. Actions listed in ColaGymLogica.ACCIONES are put on
 * ColaGym and applied locally at once; all others are posted with `enviarCampos` and followed by a
 * reload. Guided mode replaces the whole screen, and the dialogs and sheets at the end are driven
 * by flags on `st` or local vars.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sesión de gym abierta: ejercicios y series, descanso, orden, guiado y terminar. */
@Composable
fun SesionPantalla(ruta: String, nav: Navegador) {
    val ctx = LocalContext.current
    // Example: "/entrenar/sesion/abc?from=x" gives "abc".
    val id = ruta.removePrefix("/entrenar/sesion/").substringBefore('?')
    val st = remember { EstadoSesion(id) }
    val scope = rememberCoroutineScope()
    val prefs = remember { ctx.getSharedPreferences("fitxo", Context.MODE_PRIVATE) }
    var voz by remember { mutableStateOf(false) }
    var anadir by remember { mutableStateOf(false) }
    var terminar by remember { mutableStateOf(false) }
    // The set of session ids that are currently offline; `id in sinRed` below shows the offline
    // notice.
    val sinRed by ColaGym.sinConexion.collectAsState()

    // Keyed on `id`: a new id cancels the collectors and the ticker and starts them again.
    LaunchedEffect(id) {
        st.alCambiar = { RelojGym.alVerSesion(ctx, it, id); GymVoz.ver(ctx, it) }
        st.alDescanso = { GymVoz.descanso(ctx, it) }
        cargar(id, st)
        // Each collector runs in its own child coroutine, so none of them blocks the loop below,
        // and all of them end when the effect is cancelled.
        launch { ColaGym.vacia.collect(AplicarSesionCollector(id, st)) }
        launch { ColaGym.rechazo.collect(FalloSesionCollector(id, st)) }
        launch { RelojEnlace.cambios.collect(CargaSesionCollector(id, st)) }
        // Reloj de la sesión y cuenta atrás del descanso, cada segundo.
        while (true) {
            delay(1000)
            val s = st.s
            // The clock only advances while the session is in progress and not paused. The rest
            // countdown stops at 0; for example, 3 becomes 2, 1, 0 over three ticks.
            if (s != null && s.b("enCurso") && !s.b("pausado")) st.segundos++
            if (st.descanso > 0) st.descanso--
        }
    }

    // Rebuilt only when `id` changes, so the lambdas always capture the current id and `st`.
    val a = remember(id) {
        AccionesSesion(
            mandar = { dia, silencioso ->
                if (dia["accion"] in ColaGymLogica.ACCIONES) {
                    ColaGym.meter(ctx, id, dia); st.reaplicar()
                } else scope.launch {
                    // Silent sends do not set `ocupado`, so they do not disable the finish button.
                    if (!silencioso) st.ocupado = true
                    enviarCampos(dia, id); cargar(id, st)
                    st.ocupado = false
                }
            },
            descanso = { n -> st.empezarDescanso(n); GymVoz.descanso(ctx, n); scope.launch { registrarDescanso(ctx, id, n) } },
            recargar = { scope.launch { recargarSesion(id, st) } },
            abrir = { e -> nav.abrir("/entrenar/ejercicios/$e") },
            volver = nav.atras,
            silencioso = { dia -> ColaGym.meter(ctx, id, dia); st.reaplicar() },
            terminarYa = {
                scope.launch {
                    st.ocupado = true
                    // Waits until the queue for this session is empty, so queued sets reach the
                    // server before "terminar" is sent.
                    ColaGym.esperarVacia(id)
                    enviarCampos(mapOf("accion" to "terminar"), id)
                    RelojGym.fin(ctx)
                    // `yaTerminada` is what shows the "Session finished" card below, and only
                    // after finishing from this screen.
                    st.yaTerminada = true
                    st.ocupado = false
                    cargar(id, st)
                }
            },
            ahoraNo = { scope.launch { marcarAhoraNo(id); marcarFotoOfrecida(st, ctx) } },
            recargarResumen = { scope.launch { recargarResumenYSesion(id, st) } },
        )
    }

    val s = st.s
    if (s != null && st.guiado) {
        // Done and undo in guided mode pass `true` as the second argument, so they run silently.
        GuiadoPantalla(s, AccionesGuiado(
            hecha = { serie, seg -> a.mandar(mapOf("accion" to "serie", "setId" to serie, "hecha" to true, "segundos" to seg), true) },
            deshacer = { serie, _ -> a.mandar(mapOf("accion" to "serie", "setId" to serie, "hecha" to false), true) },
            cerrar = { st.guiado = false },
            acabar = { st.guiado = false; a.terminarYa() },
            salirGuardando = { st.guiado = false; a.terminarYa() },
            descartar = { ColaGym.olvidar(ctx, id); st.guiado = false; nav.atras() },
        ))
        // Returning here also skips the dialogs and sheets at the end of this function.
        return
    }

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val enCurso = s?.b("enCurso") == true
            CabeceraEntrenar(s?.s("nombre") ?: trE("Sesión", "Session"), nav.atras,
                subtitulo = s?.let { val total = it.entero("total") ?: 0
                    relojEntrenar(st.segundos) + if (total > 0) " · " + (it.entero("hechas") ?: 0) + "/" + total else "" })
            st.fallo?.let { Text(it, color = Tinta.mal, fontSize = 13.sp) }
            // Until a session is loaded, the screen shows a retry button if there is an error, or
            // a skeleton otherwise. `return@Column` ends the column there.
            if (s == null) {
                if (st.fallo != null) TextButton(onClick = a.recargar) { Text(trE("Reintentar", "Retry")) }
                else EsqueletoEntrenar(listOf(60, 180, 180))
                return@Column
            }
            s.o("esqui")?.let { EsquiGrabacionFichaDia(it, id, nav.abrir) }
            // Start is offered only for a session that is prepared but not yet running. It reloads
            // after success and shows the message on failure.
            if (!enCurso && s.b("preparada")) {
                BotonCristal(trE("Empezar", "Start"), Icons.Filled.PlayArrow) {
                    scope.launch {
                        runCatching { Red.post("api/movil/pantalla", Red.obj("accion" to "sesion.empezar", "campos" to Red.obj("id" to id))) }
                            .onSuccess { cargar(id, st) }
                            .onFailure { st.fallo = it.message }
                    }
                }
            }
            if (enCurso) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BotonCristal(trE("Voz", "Voice"), Icons.Filled.RecordVoiceOver) { voz = true }
                    // A non-null `ordenando` opens the order sheet. The Boolean records whether
                    // any set is already done and is passed to the sheet as `empezada`.
                    if (s.objs("ejercicios").size > 1) BotonCristal(trE("Orden", "Order"), Icons.AutoMirrored.Filled.Sort) { st.ordenando = (s.entero("hechas") ?: 0) > 0 }
                    if (GuiadoLogica.esCircuito(s)) BotonCristal(trE("Guiado", "Guided"), Icons.Filled.Timer) { st.guiado = true }
                }
                if (id in sinRed) Text(trE("Sin conexión: se enviará al volver la red.", "Offline: it will be sent when you're back online."), color = Tinta.aviso, fontSize = 13.sp)
            }
            // Descanso en marcha: cuenta atrás y saltar.
            if (enCurso && st.descanso > 0) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.turquesa.copy(alpha = 0.12f)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(trE("Descanso", "Rest") + " " + relojEntrenar(st.descanso), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Tinta.turquesa)
                    TextButton(onClick = { a.descanso(0) }) { Text(trE("Saltar", "Skip")) }
                }
            }
            // Sets can be edited while the session runs, or after it ends while correcting.
            val editable = enCurso || st.corrigiendo
            s.objs("ejercicios").forEach { e -> TarjetaEjercicio(e, s, a, st, editable) }
            if (enCurso) {
                BotonCristal(trE("Añadir ejercicio", "Add exercise"), Icons.Filled.Add) { anadir = true }
                Text(trE("Terminar sesión", "Finish session"),
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Tinta.botonNegro)
                        .clickable(enabled = !st.ocupado) { terminar = true }.padding(vertical = 16.dp),
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            } else if (!s.b("preparada")) {
                // Terminada: corregir lo apuntado y ofrecer compartirla.
                BotonCristal(if (st.corrigiendo) trE("Listo", "Done") else trE("Corregir", "Edit"),
                    if (st.corrigiendo) Icons.Filled.Check else Icons.Filled.Edit) { st.corrigiendo = !st.corrigiendo }
                // Hidden once `fotoOfrecida` is set, which happens through `ahoraNo`.
                if (st.yaTerminada && !st.fotoOfrecida) Tarjeta {
                    Text(trE("¡Sesión terminada!", "Session finished!"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Prefers the server's seconds and falls back to the local clock when that
                    // field is missing.
                    Text(relojEntrenar(s.entero("segundos") ?: st.segundos) + " · " + (s.entero("hechas") ?: 0) + "/" + (s.entero("total") ?: 0) + " " + trE("series", "sets"),
                        color = Tinta.grisTexto, fontSize = 15.sp)
                    Row {
                        // Share loads the summary first, which opens the share sheet, and then
                        // reloads the session.
                        TextButton(onClick = a.recargarResumen) { Text(trE("Compartir", "Share")) }
                        TextButton(onClick = a.ahoraNo) { Text(trE("Ahora no", "Not now")) }
                    }
                }
            }
        }
    }

    if (voz) AjusteVozGymDialogo { voz = false }
    if (anadir && s != null) ElegirEjercicioHoja(s, null, a) { anadir = false }
    // Confirming clears `ordenando` first, which closes the sheet, then posts the new order and
    // reloads.
    st.ordenando?.let { empezada ->
        OrdenEjerciciosHoja(s?.objs("ejercicios").orEmpty(), empezada, { st.ordenando = null }) { ids ->
            st.ordenando = null
            scope.launch { enviarCampos(mapOf("accion" to "orden", "ids" to ids), id); cargar(id, st) }
        }
    }
    // Una vez por sesión: en una sesión libre recién empezada se pregunta por el orden.
    LaunchedEffect(s?.entero("hechas"), s?.b("enCurso")) {
        if (s != null && OrdenSesionLogica.preguntar(s.b("libre"), s.b("enCurso"), s.entero("hechas") ?: 0,
                s.objs("ejercicios").size, prefs.getString(OrdenSesionLogica.CLAVE_PREGUNTADO, null) == id)) st.preguntaOrden = true
    }
    // Both buttons store this id, so the question is not repeated. Reorder opens the order sheet
    // with `empezada` false.
    if (st.preguntaOrden) AlertDialog(
        onDismissRequest = { st.preguntaOrden = false },
        title = { Text(trE("¿Cambiar el orden?", "Change the order?")) },
        text = { Text(trE("Puedes ordenar los ejercicios antes de empezar.", "You can reorder the exercises before you start.")) },
        confirmButton = { TextButton(onClick = {
            st.preguntaOrden = false; st.ordenando = false
            prefs.edit().putString(OrdenSesionLogica.CLAVE_PREGUNTADO, id).apply()
        }) { Text(trE("Ordenar", "Reorder")) } },
        dismissButton = { TextButton(onClick = {
            st.preguntaOrden = false
            prefs.edit().putString(OrdenSesionLogica.CLAVE_PREGUNTADO, id).apply()
        }) { Text(trE("Así está bien", "It's fine")) } },
    )
    // Confirming runs the same `terminarYa` as guided mode.
    if (terminar) AlertDialog(
        onDismissRequest = { terminar = false },
        title = { Text(trE("¿Terminar la sesión?", "Finish the session?")) },
        confirmButton = { TextButton(onClick = { terminar = false; a.terminarYa() }) { Text(trE("Terminar", "Finish")) } },
        dismissButton = { TextButton(onClick = { terminar = false }) { Text(trE("Seguir", "Keep going")) } },
    )
    // Closing the summary sheet also runs `ahoraNo`, which marks the photo as offered and hides
    // the finished card.
    if (st.verResumen) HojaCompartirEntrenoPA(id, { st.verResumen = false; a.ahoraNo() }, nav.abrir, st.resumen)
}

/** Carga la sesión del servidor; si falla, deja el error a la vista. */
suspend fun cargar(id: String, st: EstadoSesion) {
    // The id is URL-encoded. On failure `aplicar` is not called, so the previous state stays on
    // screen with the error above it.
    try { st.aplicar(Red.get("api/movil/sesion?id=" + URLEncoder.encode(id, "UTF-8"))) }
    catch (e: Exception) { st.fallo = e.message }
}

/** Carga el resumen de la sesión y abre la hoja de compartir. */
internal suspend fun sesionPantallaCargarResumen(id: String, st: EstadoSesion) {
    try {
        st.resumen = Red.get("api/movil/sesion?id=" + URLEncoder.encode(id, "UTF-8") + "&resumen=1")
        // `verResumen` is set only after a successful fetch, so the share sheet always opens with
        // a summary.
        st.verResumen = true
    } catch (e: Exception) { st.fallo = e.message }
}
