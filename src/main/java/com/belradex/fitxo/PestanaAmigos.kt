/*
 * Builds the Friends tab in Compose. PestanaAmigos keeps the screen's own state: open sheets, the
 * person awaiting block confirmation, the workout to share and an action waiting for the rules to
 * be accepted. It reads feed data, per-view pages and errors from one AmigosControl, and hands
 * that same control to its cards, strips and sheets so their taps go back through it. The list is
 * built from control.d plus the page loaded for the selected view. Any action that needs accepted
 * rules goes through conNormas, which can hold it behind HojaNormasPA until the user accepts.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** La pestaña Amigos: solicitudes, el muro en sus tres vistas (amigos, mi ciudad, comunidad), las
 *  sugerencias, la pregunta de la ciudad y la hoja de añadir amigos. */
@Composable
fun PestanaAmigos(nav: Navegador) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    val scope = rememberCoroutineScope()
    // remember with no keys keeps one AmigosControl, and everything it holds, across
    // recompositions. It runs on rememberCoroutineScope, which is cancelled when this composable
    // leaves the composition.
    val control = remember { AmigosControl(scope) }
    // Keyed on Unit, so cargar runs once when the tab enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { control.cargar() }
    // Keyed on SolicitudesPA.cargada, so mirar runs on entry and again each time that value
    // changes.
    LaunchedEffect(SolicitudesPA.cargada) { SolicitudAlAbrirPA.mirar(nav) }

    // Hoisted here rather than inside AnadirAmigosPA, so phone search results survive closing and
    // reopening the add sheet.
    val encontrados = remember { mutableStateListOf<Triple<PersonaAmigo, String, String>>() }
    val sinCuenta = remember { mutableStateListOf<Pair<String, String>>() }
    var hojaAnadir by remember { mutableStateOf(false) }
    var hojaAgenda by remember { mutableStateOf(false) }
    var bloquear by remember { mutableStateOf<PersonaAmigo?>(null) }
    var compartirSesion by remember { mutableStateOf<String?>(null) }
    // Holds the action deferred by conNormas. While it is non-null, the rules sheet further down
    // is shown.
    var normasPara by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Sin las normas aceptadas, primero la hoja de normas y luego lo pedido.
    val conNormas: (() -> Unit) -> Unit = { f -> if (control.faltanNormas) normasPara = f else f() }

    val d = control.d
    val vista = control.vista
    val cargada = control.vistas[vista]
    // In the friends view, d.muro comes first and the loaded pages follow. distinctBy keeps the
    // first occurrence of each id: muro ids [1,2] and page ids [2,3] give [1,2,3]. Other views
    // show only their loaded page.
    val entradas = if (vista == VistaMuro.AMIGOS) (d?.muro.orEmpty() + cargada?.entradas.orEmpty()).distinctBy { it.id } else cargada?.entradas.orEmpty()
    // In the friends view the cursor is d.muroSiguiente until a page has loaded, then the page's
    // siguiente. In other views it is false until a page exists.
    val hayMas = if (vista == VistaMuro.AMIGOS) (if (cargada == null) d?.muroSiguiente else cargada.siguiente) != null else cargada?.siguiente != null
    // In the city view the page's sinCiudad wins and d.preguntaCiudad is the fallback. Every other
    // view uses d.preguntaCiudad only.
    val pregunta = if (vista == VistaMuro.CIUDAD) cargada?.sinCiudad ?: d?.preguntaCiudad else d?.preguntaCiudad

    FondoFitXO {
        // The refresh indicator follows control.recargando rather than local state.
        PullToRefreshBox(isRefreshing = control.recargando, onRefresh = { control.recargar() }, modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.fillMaxSize().statusBarsPadding(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { CabeceraPestana(nav) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tPA("Amigos", "Friends"), Modifier.weight(1f), color = Tinta.negro, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        BotonCompactoPA(tPA("Añadir amigos", "Add friends"), Icons.Filled.PersonAdd, true) { hojaAnadir = true }
                    }
                }
                item {
                    // Labels are passed in enum order and the selection as vista.ordinal, so the
                    // returned index maps straight back through VistaMuro.entries. Changing the
                    // view also requests that view's page.
                    BarraSeleccion(VistaMuro.entries.map { if (en) it.en else it.es }, vista.ordinal) {
                        control.vista = VistaMuro.entries[it]
                        control.cargarVista(control.vista)
                    }
                }
                // Until the main data arrives, show the error with a retry, or a spinner when
                // there is no error.
                if (d == null) {
                    item {
                        val f = control.fallo
                        if (f != null) Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(f, color = Tinta.grisTexto, fontSize = 14.sp)
                            TextButton(onClick = { control.cargar() }) { Text(tPA("Reintentar", "Try again"), color = verdeMedioPA) }
                        } else IndicadorCargaPA()
                    }
                    // Stops adding items. Everything below relies on d being non-null through the
                    // smart cast.
                    return@LazyColumn
                }
                // Request ids are taken in SolicitudesPA.pantalla order, minus those already
                // handled. Ids with no matching request in lista are dropped by mapNotNull.
                val solicitudes = SolicitudesPA.pantalla.filter { it !in SolicitudesPA.hechas }
                    .mapNotNull { id -> SolicitudesPA.lista.firstOrNull { it.id == id } }
                // Key prefixes "s", "e", "c" and "mas" keep keys unique across the sections of one
                // LazyColumn even when ids repeat between them.
                items(solicitudes, key = { "s" + it.id }) { s -> AvisoSolicitudPA(s, SolicitudAbrirAccion(nav, s)) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A counter is hidden only when its value is null, so zero is still shown.
                        d.seguidores?.let { n -> ContadorAmigosPA("$n", tPA("Seguidores", "Followers")) { nav.abrir("/amigos/gente?que=seguidores") } }
                        d.siguiendo?.let { n -> ContadorAmigosPA("$n", tPA("Siguiendo", "Following")) { nav.abrir("/amigos/gente?que=siguiendo") } }
                        control.retosActivos?.let { n ->
                            val inv = control.retosInvitaciones ?: 0
                            // For example, 3 active challenges and 2 invitations show "3 · +2".
                            // With null or 0 invitations it shows just "3".
                            ContadorAmigosPA(if (inv > 0) "$n · +$inv" else "$n", tPA("Retos", "Challenges")) { nav.abrir("/progreso/retos") }
                        }
                    }
                }
                pregunta?.let { p ->
                    item {
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Tinta.tarjeta).padding(16.dp), verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(p.titulo, color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                p.texto?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
                                BotonCompactoPA(p.boton, Icons.Filled.Search, true) { nav.abrir(p.ruta) }
                            }
                            // Closing the card is left to control.descartarCiudad. Nothing local
                            // hides it.
                            IconButton(onClick = { control.descartarCiudad() }) { Icon(Icons.Filled.Close, tPA("Cerrar", "Close"), tint = Tinta.gris) }
                        }
                    }
                }
                // The section label appears only in the city and community views, and only when it
                // is not blank.
                cargada?.rotulo?.takeIf { it.isNotBlank() && vista != VistaMuro.AMIGOS }?.let { r ->
                    item { Text(r, color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                }
                // «Descubrir personas» va tras las `tras` primeras entradas (o tras todas si hay menos).
                val tras = if (vista == VistaMuro.AMIGOS) minOf(d.descubrir?.second ?: 0, entradas.size) else -1
                // tras is 0 when the discover count is 0 or there are no entries, so the strip
                // goes before the first card. Other views use -1, which i + 1 never equals, so the
                // strip never appears there.
                if (tras == 0) d.descubrir?.let { desc -> item { DescubrirPA(desc, nav, control, conNormas) } }
                entradas.forEachIndexed { i, e ->
                    item(key = "e" + e.id) {
                        // The share button appears only on the user's own entries that have a
                        // workout. It stores the workout id that opens HojaCompartirEntrenoPA
                        // below.
                        TarjetaMuroPA(e, d.tipos, nav.abrir, if (e.yo && e.entreno != null) ({ compartirSesion = e.entreno.id }) else null,
                            alReaccionar = { control.reaccionar(e, it) },
                            alComentar = { control.aplaudir(e) },
                            opcionesExtra = buildList {
                                // The save option appears only when guardarTexto is set, and is
                                // inactive once guardarHecho is true.
                                e.guardarTexto?.let { add(OpcionPA(it, activa = !e.guardarHecho) { control.guardar(e, ctx) }) }
                                add(OpcionPA(if (en) "Hide from feed" else "Ocultar del muro") { control.ocultarDelMuro(e) })
                                // Own entries get no block option. Choosing it only stores the
                                // person, so the ConfirmarPA dialog asks before control.bloquear
                                // runs.
                                if (!e.yo) add(OpcionPA(if (en) "Block ${e.usuario.nombre}" else "Bloquear a ${e.usuario.nombre}", peligro = true, separador = true) { bloquear = e.usuario })
                            })
                    }
                    // With a count of 3 and 5 entries, the strip follows the third card (i = 2).
                    // With a count of 8 and 5 entries, tras becomes 5 and it follows the last
                    // card.
                    if (i + 1 == tras) d.descubrir?.let { desc -> item { DescubrirPA(desc, nav, control, conNormas) } }
                }
                // With no entries, a view error comes first, with a retry. Next, a spinner shows
                // for a non-friends view not yet loaded. Otherwise the empty message shows, but
                // only when no city question is on screen.
                if (entradas.isEmpty()) {
                    val fallo = control.falloVista[vista]
                    item {
                        when {
                            fallo != null -> Column {
                                Text(fallo, color = Tinta.grisTexto)
                                TextButton(onClick = { control.cargarVista(vista) }) { Text(tPA("Reintentar", "Try again"), color = verdeMedioPA) }
                            }
                            vista != VistaMuro.AMIGOS && cargada == null -> IndicadorCargaPA()
                            pregunta == null -> VacioPA(cargada?.vacio ?: tPA("Aún no hay entrenos en el muro. Añade amigos para ver los suyos.", "No workouts in the feed yet. Add friends to see theirs."))
                        }
                    }
                }
                // The nearby section appears only in the friends view. Its label falls back to the
                // default only when empty, not when blank. These cards get no share button and no
                // extra options.
                if (vista == VistaMuro.AMIGOS) d.cerca?.let { (rotulo, cerca) ->
                    item { Text(rotulo.ifEmpty { tPA("Cerca de ti", "Near you") }, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                    items(cerca, key = { "c" + it.id }) { e ->
                        TarjetaMuroPA(e, d.tipos, nav.abrir, null, { control.reaccionar(e, it) }, { control.aplaudir(e) })
                    }
                }
                // The key includes entradas.size, so after each page adds entries this is a new
                // list item, not the old one recomposed.
                if (hayMas) item(key = "mas" + entradas.size) { CargandoMasPA { control.cargarVista(vista, mas = true) } }
            }
        }
    }

    if (hojaAnadir) {
        ModalBottomSheet(onDismissRequest = { hojaAnadir = false }, containerColor = Tinta.papel) {
            // abrirAgenda closes this sheet before opening the contacts sheet, so the two never
            // show together.
            AnadirAmigosPA(nav, control, encontrados, sinCuenta, conNormas, abrirAgenda = { hojaAnadir = false; hojaAgenda = true }) { hojaAnadir = false }
        }
    }
    if (hojaAgenda) HojaAgendaPA(nav, control) { hojaAgenda = false }
    compartirSesion?.let { HojaCompartirEntrenoPA(it, { compartirSesion = null }, nav.abrir) }
    // Dismissing the notice clears control.aviso itself, so it won't come back on recomposition.
    control.aviso?.let { (t, m) -> AvisoPA(t, m) { control.aviso = null } }
    // The pair holds the entry and the argument passed to the dialog. Confirming saves the entry
    // with the entered name.
    control.pidiendoNombre?.let { (e, p) -> DialogoNombreGuardarPA(p, { control.pidiendoNombre = null }) { control.guardarConNombre(e, it, ctx) } }
    bloquear?.let { p ->
        ConfirmarPA(
            if (en) "Block ${p.nombre}?" else "¿Bloquear a ${p.nombre}?",
            if (en) "You'll stop being friends and neither of you will see anything of the other." else "Dejaréis de ser amigos y no veréis nada el uno del otro.",
            if (en) "Block ${p.nombre}" else "Bloquear a ${p.nombre}",
            alCerrar = { bloquear = null },
        ) { control.bloquear(p) }
    }
    // On accept: aceptarNormas first, then the deferred action, and only then the clear. Clearing
    // first would lose the action. Dismissing drops the action without running it.
    normasPara?.let { _ ->
        val estado = control.d
        HojaNormasPA(estado?.normasTitulo, estado?.normasPuntos.orEmpty(), tPA("Acepto y sigo", "Accept and continue"), { normasPara = null }) {
            control.aceptarNormas(); normasPara?.invoke(); normasPara = null
        }
    }
    // Aviso de ocultado con «Deshacer» mientras dura la espera de 4 s.
    if (control.avisoOculto != null) {
        // The undo pill overlays the list, inset from the bottom. It stays only while
        // control.avisoOculto is non-null.
        Box(Modifier.fillMaxSize().padding(bottom = 120.dp), contentAlignment = Alignment.BottomCenter) {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(Tinta.negro).padding(start = 18.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tPA("Oculto del muro", "Hidden from feed"), color = Color.White, fontSize = 15.sp)
                TextButton(onClick = { control.deshacerOcultar() }) { Text(tPA("Deshacer", "Undo"), color = Tinta.turquesaClaro, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun ContadorAmigosPA(valor: String, texto: String, abrir: () -> Unit) {
    // The whole tile is the click target, including both texts.
    Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Tinta.tarjeta).clickable(onClick = abrir).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(valor, color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(texto, color = Tinta.grisTexto, fontSize = 13.sp)
    }
}

/** La tira «Descubrir personas»: tocar abre el perfil, «Añadir» pide amistad (tras las normas) y × la quita. */
@Composable
private fun DescubrirPA(desc: Triple<String, Int, List<PersonaDescubrir>>, nav: Navegador, control: AmigosControl, conNormas: (() -> Unit) -> Unit) {
    // Only first (the title) and third (the people) are used here. second is read by PestanaAmigos
    // to place the strip.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(desc.first, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by person id, so removing one suggestion does not shift the item state of the
            // others.
            items(desc.third, key = { it.persona.id }) { p ->
                Column(
                    Modifier.width(150.dp).clip(RoundedCornerShape(20.dp)).background(Tinta.tarjeta).clickable(onClick = AbrirPerfilDescubrir(nav, p)).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AvatarPA(p.persona, 64.dp) }
                        // The × sits in the top-end corner over the centred avatar and dismisses
                        // through DescartarSugerencia.
                        Icon(Icons.Filled.Close, tPA("Quitar", "Remove"), Modifier.size(20.dp).clickable(onClick = DescartarSugerencia(control, p)), tint = Tinta.gris)
                    }
                    // Falls back to the short name when there is no full name.
                    Text(p.completo ?: p.persona.nombre, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(p.texto, color = Tinta.grisTexto, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A "pendiente" suggestion gets an inactive button with an empty action. Any
                    // other state offers Add through AnadirConNormas.
                    if (p.estado == "pendiente") BotonCompactoPA(tPA("Pendiente", "Pending"), Icons.Filled.Schedule, false) {}
                    else BotonCompactoPA(tPA("Añadir", "Add"), Icons.Filled.PersonAdd, true, AnadirConNormas(conNormas, control, p))
                }
            }
        }
    }
}

/** Hoja «Añadir amigos»: buscar en FitXO, por teléfono, desde los contactos o con el enlace de invitación. */
@Composable
private fun AnadirAmigosPA(
    nav: Navegador, control: AmigosControl,
    encontrados: SnapshotStateList<Triple<PersonaAmigo, String, String>>, sinCuenta: SnapshotStateList<Pair<String, String>>,
    conNormas: (() -> Unit) -> Unit, abrirAgenda: () -> Unit, cerrar: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed number lives only as long as the sheet, unlike the results hoisted into
    // PestanaAmigos.
    var tel by remember { mutableStateOf("") }
    // Ids requested from this sheet, so their button flips to Pending at once without waiting for
    // fresh server state.
    var pedidos by remember { mutableStateOf(setOf<String>()) }
    // Empty when either d or its link is null. The Invite rows below share with it all the same.
    val enlace = control.d?.enlace.orEmpty()
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tPA("Añadir amigos", "Add friends"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        BotonCompactoPA(tPA("Buscar en FitXO", "Search FitXO"), Icons.Filled.Search, true) { cerrar(); nav.abrir("/amigos/buscar") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(tel, { tel = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(tPA("Su teléfono", "Their phone")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            Spacer(Modifier.width(8.dp))
            // The button is inactive on a blank number, and the handler checks again before
            // searching.
            BotonCompactoPA(tPA("Buscar", "Search"), Icons.Filled.Search, tel.isNotBlank()) {
                // Runs in the sheet's own scope, so the search is cancelled if the sheet leaves
                // the composition.
                if (tel.isNotBlank()) scope.launch { buscarAmigoPorTelefono(tel.trim(), encontrados, sinCuenta, tel.trim()) }
            }
        }
        // The third value of each result is not used here.
        for ((p, estado, _) in encontrados) {
            // A row counts as pending if the server said "pendiente" or it was requested in this
            // sheet.
            val pedido = estado == "pendiente" || p.id in pedidos
            FilaPersonaPA(p, null, null, { cerrar(); nav.abrir("/amigos/perfil/${p.id}") }) {
                when {
                    // For "amigo", the inactive button has an empty action.
                    estado == "amigo" -> BotonCompactoPA(tPA("Amigos", "Friends"), Icons.Filled.PersonAdd, false) {}
                    pedido -> BotonCompactoPA(tPA("Pendiente", "Pending"), Icons.Filled.Schedule, false) {}
                    else -> BotonCompactoPA(if (estado == "aceptar") tPA("Aceptar", "Accept") else tPA("Añadir", "Add"), Icons.Filled.PersonAdd, true) {
                        // The id joins pedidos inside the deferred action, so if the rules are
                        // dismissed the row stays on Add.
                        conNormas { pedidos = pedidos + p.id; control.mandar("accion" to "solicitar", "id" to p.id) }
                    }
                }
            }
        }
        for ((nombre, numero) in sinCuenta) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the number when the contact name is empty.
                Text(tPA("${nombre.ifEmpty { numero }} aún no está en FitXO", "${nombre.ifEmpty { numero }} isn't on FitXO yet"), Modifier.weight(1f), color = Tinta.grisTexto, fontSize = 14.sp)
                BotonCompactoPA(tPA("Invitar", "Invite"), Icons.Filled.Share, true) { compartirPA(ctx, enlace) }
            }
        }
        // A thin divider between search results and the other ways to add.
        Box(Modifier.height(1.dp).fillMaxWidth().background(Color(0x14000000)))
        BotonCompactoPA(tPA("Desde tus contactos", "From your contacts"), Icons.Filled.Contacts, true, abrirAgenda)
        if (enlace.isNotEmpty()) BotonCompactoPA(tPA("Invitar con tu enlace", "Invite with your link"), Icons.Filled.Share, true) { compartirPA(ctx, enlace) }
    }
}

/** Una entrada del muro: quién y cuándo, el texto, el visual del entreno (que abre la galería), sus
 *  récords, las reacciones, el aplauso, su menú y, si se puede, el botón de compartir. */
@Composable
fun TarjetaMuroPA(
    e: EntradaMuro, tipos: List<TipoReaccion>, abrir: (String) -> Unit, compartir: (() -> Unit)?,
    alReaccionar: (String) -> Unit, alComentar: () -> Unit, opcionesExtra: List<OpcionPA> = emptyList(),
) {
    // The gallery page index is keyed on e.id, so if the card shows another entry the gallery
    // closes. null means closed.
    val galeria = remember(e.id) { mutableStateOf<Int?>(null) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Tinta.tarjeta).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar-and-name block opens the author's profile. The menu beside it is not part
            // of that click area.
            Row(Modifier.weight(1f).clickable { abrir("/amigos/perfil/${e.usuario.id}") }, verticalAlignment = Alignment.CenterVertically) {
                AvatarPA(e.usuario, 44.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(e.usuario.nombre, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // While ahora is true, the time is replaced by "training now" in turquoise.
                    Text(if (e.ahora) tPA("Entrenando ahora", "Training now") else e.cuando, color = if (e.ahora) Tinta.turquesa else Tinta.grisTexto, fontSize = 13.sp)
                }
            }
            MenuPuntosPA(opcionesExtra)
        }
        if (e.texto.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(iconoSF(e.icono), null, Modifier.size(20.dp), tint = Tinta.turquesa)
            Spacer(Modifier.width(8.dp))
            Text(e.texto, color = Tinta.negro, fontSize = 15.sp)
        }
        // The visual's page callback opens the gallery at that page. Its other action opens t.ruta
        // only when it is non-null.
        e.entreno?.let { t -> VisualEntrenoPA(t, 300.dp, abrir = { galeria.value = it }) { t.ruta?.let(abrir) } }
        e.record?.let { BandasRecordPA(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // One button per reaction type, in the order of tipos. The count shows only above zero
            // and takes the type's own colour when it is the user's reaction.
            for (t in tipos) {
                val n = e.cuenta(t.tipo)
                val activo = e.miReaccion == t.tipo
                Row(Modifier.widthIn(min = 30.dp).height(40.dp).clickable(onClickLabel = t.nombre) { alReaccionar(t.tipo) }, verticalAlignment = Alignment.CenterVertically) {
                    IconoReaccionPA(t, activo)
                    if (n > 0) Text(" $n", color = if (activo) colorHex(t.colorPropio) else Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.weight(1f))
            // The clap count shows only above zero, and the pill is highlighted when aplaudido is
            // true. Tapping calls alComentar, which PestanaAmigos wires to control.aplaudir.
            Text(
                if (e.aplausos > 0) "👏 ${e.aplausos}" else "👏",
                Modifier.clip(RoundedCornerShape(50)).background(if (e.aplaudido) verdeMedioPA.copy(alpha = 0.16f) else TonosRetosPA.globo)
                    .clickable(onClick = alComentar).padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (e.aplaudido) verdeMedioPA else Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            // Shown only when the caller passed a share action.
            compartir?.let { BotonCompartirMuroPA(it) }
        }
        // The names of those who clapped, joined and capped at two lines.
        if (e.aplauden.isNotEmpty()) Text(e.aplauden.joinToString(", "), color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    // Drawn after the card, starting at page i, and only while the entry still has a workout.
    galeria.value?.let { i -> e.entreno?.let { GaleriaPA(paginasGaleriaPA(it), i, { galeria.value = null }) } }
}
