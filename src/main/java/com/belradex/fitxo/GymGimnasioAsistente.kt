/*
 * Draws the gym setup prompt, a gym summary row, and a full-screen step-by-step wizard in which
 * the user ticks the catalogue equipment a gym has. The wizard takes a JSON payload d and builds
 * an EstadoAsistenteGim once, from AsistenteGimLogica.pasos(d) and the catalogue ids already saved
 * in the gym's piezas. From then on it replaces that state with whatever value each of its
 * operations returns: cambiar, marcarTodo, siguiente, atras, ir and guardado. Moving between
 * steps, pressing back and finishing later all first send the current step's ticks through the
 * suspend guardar callback, and they only move or close when that returns true. A guardando flag
 * blocks the buttons, back and every touch while a save is running.
 */
package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChecklistRtl
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/* ========== aviso y fila ========== */

/** El aviso para configurar el gimnasio. */
@Composable
fun AvisoConfigurarGimnasio(aviso: Triple<String, String, String>, abrir: (String) -> Unit) {
    // en is only used where a text needs a %s or %d filled in; the fixed texts go through trE.
    val en = Idioma.en(LocalContext.current)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF118F83).copy(alpha = 0.10f))
            .border(1.dp, Color(0xFF118F83).copy(alpha = 0.30f), RoundedCornerShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(
                Modifier.size(44.dp).background(Color(0xFF118F83).copy(alpha = 0.11f), CircleShape),
                contentAlignment = Alignment.Center
            ) { Icon(IconosPropios.mancuerna, null, Modifier.size(19.dp), Color(0xFF118F83)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    if (aviso.first == "vacio") (if (en) "\"%s\" is empty" else "«%s» está vacío").format(aviso.third)
                    else trE("Aún no tienes gimnasio", "You don't have a gym yet"),
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
                Text(
                    trE(
                        "Configura tu gimnasio para que las rutinas se adapten a lo que tienes.",
                        "Set up your gym so your routines adapt to what you have."
                    ),
                    color = Tinta.grisTexto, fontSize = 15.sp
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BotonCristalEstandar(
                trE("Configurar", "Set up"), Icons.Filled.ChecklistRtl, Color(0xFF118F83), Modifier.weight(1f)
            ) { abrir(AsistenteGimLogica.rutaConfigurar(aviso)) }
            BotonCristalEstandar(
                trE("Usar una plantilla", "Use a template"), Icons.Filled.GridView, Color(0xFFFF9500), Modifier.weight(1f)
            ) { abrir("/entrenar/gimnasio") }
        }
    }
}

/** Una fila de gimnasio. */
@Composable
fun FilaGimnasioGym(g: JsonObject, abrir: () -> Unit) {
    val en = Idioma.en(LocalContext.current)
    // The whole row is one click target that calls abrir, so the Change text and chevron on the
    // right are labels only and have no handlers of their own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Tinta.tarjeta)
            .border(0.8.dp, Color(0x0F000000), RoundedCornerShape(14.dp))
            .clickable(onClick = abrir)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GimFoto(g.s("foto"), 44.dp, Icons.Filled.Apartment)
        Column(Modifier.weight(1f)) {
            val nombre = g.s("nombre") ?: ""
            // An empty or missing id shows the bare name; with an id the name is wrapped, so a gym
            // named Box reads "Entrenas en Box" or "You train at Box".
            val linea = if ((g.s("id") ?: "").isEmpty()) nombre
                else if (en) "You train at %s".format(nombre) else "Entrenas en %s".format(nombre)
            Text(linea, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // otros is appended as a count only when above zero, so detalle "Centro" with otros 2
            // gives "Centro · 2 más". A missing or zero otros adds nothing, and a missing detalle
            // leaves just the suffix.
            val otros = g.entero("otros") ?: 0
            val d = (g.s("detalle") ?: "") + if (otros > 0)
                (if (en) " · %d more".format(otros) else " · %d más".format(otros)) else ""
            Text(d, fontSize = 12.sp, color = Tinta.grisTexto, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(trE("Cambiar", "Change"), color = Tinta.turquesa, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), Color(0x55000000))
    }
}

/* ========== el asistente ========== */

/** Asistente para marcar el material de un gimnasio, paso a paso. */
@Composable
fun GimAsistente(
    d: JsonObject?,
    gymId: String,
    empezarEn: Int,
    guardar: suspend (String, List<String>) -> Boolean,
    entrenarAqui: () -> Unit,
    cerrar: () -> Unit
) {
    val en = Idioma.en(LocalContext.current)
    // Saves launched by mover and terminarLuego run in this composition-bound scope, so they keep
    // going across the recompositions that guardando triggers.
    val scope = rememberCoroutineScope()

    // The gym is only accepted when its id matches gymId; a payload for any other gym leaves gym
    // null, which keeps the loading view on screen.
    val gym = d?.o("gym")?.takeIf { it.s("id") == gymId }
    // e holds the whole wizard state and stays null until a suitable payload arrives. zoom holds
    // the photo address and name of the picture shown enlarged.
    var e by remember { mutableStateOf<EstadoAsistenteGim?>(null) }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var zoom by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The effect is keyed on the payload's gym id, so it runs again when that id changes. Because
    // of the e == null check, though, the state is built only once, and later payloads never
    // overwrite ticks the user has already made.
    LaunchedEffect(d?.o("gym")?.s("id")) {
        if (e == null && d != null && gym != null) {
            val pasos = AsistenteGimLogica.pasos(d)
            // The set of catalogue ids already stored seeds the ticks, so reopening the wizard
            // shows what was saved; pieces without a catalogo field are dropped.
            val guardadas = gym.objs("piezas").mapNotNull { it.s("catalogo") }.toSet()
            e = EstadoAsistenteGim.de(pasos, guardadas, empezarEn)
        }
    }

    // Guarda el paso si tiene cambios; devuelve si se puede seguir.
    suspend fun guardarSiHace(id: String): Boolean {
        // With no state yet, or with porGuardar false for this step, it reports success without
        // calling guardar, so navigation is never held up by a save that has nothing to send.
        val actual = e ?: return true
        if (!actual.porGuardar(id)) return true
        guardando = true
        // guardar receives the step id and the list paraMandar builds for that step. guardando is
        // true for the whole call, so the overlay, back handler and buttons ignore input
        // meanwhile.
        val ok = guardar(id, actual.paraMandar(id))
        guardando = false
        if (ok) {
            // On success guardado(id) is applied to the current e, read again after the suspension
            // rather than taken from actual. On failure the state is left as it was, and the
            // message is set to appear under the item list.
            e = e?.guardado(id)
            error = null
        } else {
            error = if (en) "Not saved. Check your connection and try again."
                else "No se ha guardado. Mira la conexión y vuelve a intentarlo."
        }
        return ok
    }

    // Guarda el paso actual y, si se guardó bien, avanza o retrocede.
    fun mover(adelante: Boolean) {
        // On the final screen paso is null and nothing happens. The step only changes when
        // guardarSiHace returns true, so a failed save keeps the user on the same step with the
        // error visible.
        val p = e?.paso ?: return
        scope.launch {
            if (guardarSiHace(p.id)) {
                e = if (adelante) e?.siguiente() else e?.atras()
            }
        }
    }

    // Guarda el paso actual y, si se guardó bien, cierra.
    fun terminarLuego() {
        // From a step, closing waits for a successful save. On the final screen, where paso is
        // null, there is nothing to save, so it closes at once.
        val p = e?.paso
        if (p != null) {
            scope.launch { if (guardarSiHace(p.id)) cerrar() }
            return
        }
        cerrar()
    }

    BackHandler {
        // Back goes to the previous step when there is one. On the first step or the final screen
        // it saves and then closes.
        // While a save is running, back is taken and ignored.
        if (guardando) return@BackHandler
        if (e?.puedeAtras == true) mover(false) else terminarLuego()
    }

    Box(Modifier.fillMaxSize()) {
        FondoFitXO {
            // estado is a local copy of e, so the null check below smart-casts it for the rest of
            // the block.
            val estado = e
            // Until the state, the payload and a matching gym are all present, only a spinner and
            // a close button are drawn; the return skips the rest of the FondoFitXO content.
            if (estado == null || d == null || gym == null) {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Tinta.turquesa)
                    TextButton(onClick = cerrar) { Text(trE("Cerrar", "Close")) }
                }
                return@FondoFitXO
            }
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // Cabecera: el nombre del gimnasio, el enlace de salida, el progreso y el paso.
                Column(
                    Modifier.padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            gym.s("nombre") ?: "",
                            Modifier.weight(1f), color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        // The link reads Close on the final screen and Finish later on a step, and
                        // both call terminarLuego; it is disabled while guardando is true.
                        Text(
                            if (estado.enFinal) trE("Cerrar", "Close") else trE("Terminar luego", "Finish later"),
                            Modifier.clickable(enabled = !guardando) { terminarLuego() },
                            color = Tinta.turquesa, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    BarraProgresoE(estado.progreso, Tinta.turquesa)
                    // indice is zero-based, so indice 0 of total 5 on a step named Bancos shows
                    // "1/5 · Bancos"; with no current step the label reads Done.
                    Text(
                        estado.paso?.let { "${estado.indice + 1}/${estado.total} · ${it.nombre}" } ?: trE("Listo", "Done"),
                        color = Tinta.grisTexto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                // El contenido desliza.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    val paso = estado.paso
                    if (paso != null) {
                        val (sel, tot) = estado.cuenta(paso.id)
                        val todo = estado.todo(paso.id)
                        Text(paso.nombre, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp)
                        Text(
                            (if (en) "Tick what \"%s\" has. Your routines will only include what can be done with it."
                            else "Marca lo que hay en «%s». Las rutinas solo te pondrán lo que se puede hacer con esto.")
                                .format(gym.s("nombre") ?: ""),
                            color = Tinta.grisTexto, fontSize = 15.sp
                        )
                        // Seleccionados / marcar todo.
                        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (en) "%d/%d selected".format(sel, tot) else "%d/%d seleccionados".format(sel, tot),
                                color = Tinta.grisTexto, fontSize = 13.sp, modifier = Modifier.weight(1f)
                            )
                            Text(
                                if (todo) trE("Nada", "None") else trE("Marcar todo", "Select all"),
                                color = Tinta.turquesa, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { e = estado.marcarTodo(paso.id, !todo) }
                            )
                        }
                        GimTarjeta {
                            // An item belongs to the step whose id equals its grupo. A divider
                            // goes before every item after the first, indented so it starts past
                            // the left edge of the row.
                            d.objs("catalogo").filter { it.s("grupo") == paso.id }.forEachIndexed { i, p ->
                                if (i > 0) HorizontalDivider(
                                    modifier = Modifier.padding(start = 116.dp),
                                    color = Color(0x14000000)
                                )
                                val pid = p.s("id") ?: ""
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { e = e?.cambiar(pid, paso.id) }
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    GimMarca(estado.esta(pid, paso.id))
                                    // The photo has its own clickable, so a tap on it opens the
                                    // enlarged view instead of toggling the tick. fotoGrande is
                                    // preferred, then foto, then an empty string.
                                    Box(Modifier.clickable {
                                        zoom = (p.s("fotoGrande") ?: p.s("foto") ?: "") to (p.s("nombre") ?: "")
                                    }) {
                                        GimFoto(p.s("foto"), 52.dp)
                                    }
                                    Text(
                                        p.s("nombre") ?: "", Modifier.weight(1f),
                                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                                        maxLines = 2, overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                        // The last save error shows under the list and is cleared only by a later
                        // successful save.
                        error?.let { Text(it, color = Tinta.mal, fontSize = 13.sp) }
                    } else {
                        // Enhorabuena.
                        Column(
                            Modifier.fillMaxWidth().padding(top = 18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Box(Modifier.size(72.dp).cristal(CircleShape), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Check, null, Modifier.size(34.dp), Tinta.turquesa)
                            }
                            Text(trE("Listo", "Done"), fontSize = 32.sp, fontWeight = FontWeight.Bold)
                            // The count comes from the payload gym's piezas, not from the wizard
                            // state, so it reflects what d contained when this screen was drawn.
                            Text(
                                "«" + (gym.s("nombre") ?: "") + "»: " +
                                    AsistenteGimLogica.textoPiezas(gym.objs("piezas").size, en),
                                color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        }
                        GimRotulo(trE("Lo que has marcado", "What you've ticked"))
                        GimTarjeta {
                            // Each row summarises one step with its ticked/total count, worked out
                            // from the state as on the step screen, and tapping it replaces the
                            // state with ir(i) for that step.
                            estado.pasos.forEachIndexed { i, p ->
                                if (i > 0) HorizontalDivider(
                                    modifier = Modifier.padding(start = 16.dp),
                                    color = Color(0x14000000)
                                )
                                Row(
                                    Modifier.fillMaxWidth().clickable { e = estado.ir(i) }
                                        .padding(horizontal = 16.dp, vertical = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(p.nombre, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    val (s, t) = estado.cuenta(p.id)
                                    Text("$s/$t", color = Tinta.grisTexto, fontSize = 13.sp)
                                    Icon(Icons.Filled.ChevronRight, null, tint = Color(0x55000000))
                                }
                            }
                        }
                        // vacios holds the groups the message reports as having nothing.
                        // AsistenteGimLogica.enumerar joins them into one phrase in the chosen
                        // language.
                        if (estado.vacios.isNotEmpty()) {
                            Text(
                                (if (en) "Nothing in %s. If there is something, tap the group and tick it."
                                else "Sin nada en %s. Si hay algo, toca el grupo y márcalo.")
                                    .format(AsistenteGimLogica.enumerar(estado.vacios, en)),
                                color = Tinta.grisTexto, fontSize = 13.sp
                            )
                        }
                        // Entrenar aquí y ver el material.
                        Column(
                            Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The label depends on the gym's activo flag, but both labels call
                            // entrenarAqui. The equipment button simply closes the wizard.
                            BotonCristal(
                                if (gym.b("activo")) trE("Entrenar ya", "Train now") else trE("Entrenar aquí", "Train here"),
                                Icons.Filled.FitnessCenter, onClick = entrenarAqui
                            )
                            BotonCristal(
                                trE("Ver el material", "See the equipment"),
                                Icons.AutoMirrored.Filled.List, onClick = cerrar
                            )
                        }
                    }
                }
                // Los mandos, en una sola fila centrada.
                if (!estado.enFinal) {
                    // This row is shown only while on a step, and is hidden on the final screen.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
                    ) {
                        // Back appears only when puedeAtras is true, matching the back handler's
                        // choice between stepping back and closing.
                        if (estado.puedeAtras) {
                            BotonCristal(
                                trE("Atrás", "Back"),
                                Icons.AutoMirrored.Filled.ArrowBack,
                                Modifier.widthIn(max = 150.dp)
                            ) { if (!guardando) mover(false) }
                        }
                        // On the last step this button reads Finish with a check, and Next
                        // otherwise. Either way it calls mover(true), which saves before moving
                        // on, and it does nothing while a save is running.
                        BotonCristal(
                            if (estado.ultimo) trE("Terminar", "Finish") else trE("Siguiente", "Next"),
                            if (estado.ultimo) Icons.Filled.Check else Icons.AutoMirrored.Filled.ArrowForward,
                            onClick = { if (!guardando) mover(true) }
                        )
                    }
                }
            }
        }

        // Mientras se guarda, una capa que no deja tocar nada.
        if (guardando) {
            // The empty clickable swallows every tap over the wizard while a save runs, on top of
            // the guardando checks in the buttons and the back handler.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.06f))
                    .clickable(enabled = true) {}
            )
        }

        // The enlarged photo is drawn last inside the Box, so it covers the wizard and the save
        // overlay; closing it sets zoom back to null.
        zoom?.let { (foto, nombre) ->
            GimZoom(foto, nombre) { zoom = null }
        }
    }
}
