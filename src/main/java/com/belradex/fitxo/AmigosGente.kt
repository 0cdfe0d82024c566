/*
 * Two Compose screens for a user's social circle. The first shows followers and following in two
 * tabs loaded from one endpoint. The second searches a people directory by name, or shows
 * suggestions when the box is empty, and pages through the results. Both keep server rows in
 * remembered state and change a row on screen as soon as a follow or friend action is tapped,
 * before the post to the server. On failure the people screen reloads its tabs and the search
 * screen puts the old row back. Both share a row layout with a trailing button slot, an unfollow
 * confirmation dialog and a notice dialog for messages.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only a queInicial of exactly "siguiendo" opens the Following tab; any other value, including an
 * empty string, opens Followers.
 */
@Composable
fun PantallaGentePA(queInicial: String, nav: Navegador) {
    // Every visible text below chooses between its English and Spanish form with this flag.
    val en = Idioma.en(LocalContext.current)
    val scope = rememberCoroutineScope()
    // 0 = seguidores, 1 = siguiendo.
    var seleccion by remember { mutableStateOf(if (queInicial == "siguiendo") 1 else 0) }
    // Keyed by tab index. A missing key means that tab has not loaded yet, so it shows loading or
    // the error. An empty list means it loaded and has nobody.
    val listas = remember { mutableStateMapOf<Int, List<FilaGentePA>>() }
    // (seguidores, siguiendo)
    val cuentas = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Message from a failed load, shown only while the selected tab has no list.
    val fallo = remember { mutableStateOf<String?>(null) }
    // Row waiting for unfollow confirmation; while it is non-null the dialog at the end of this
    // function is shown.
    val confirmarDejar = remember { mutableStateOf<FilaGentePA?>(null) }
    // Title and text for the notice dialog; null hides it.
    val aviso = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Positions match the tab indices, and each entry is sent as the seguimiento query value for
    // its tab.
    val claves = listOf("seguidores", "siguiendo")

    // Loads one tab, where 0 is followers and 1 is following. A failed load keeps any list already
    // shown and sets the error only when that tab has nothing yet. The error is cleared once both
    // tabs have a list.
    suspend fun cargar(i: Int) {
        try {
            val t = Red.get("api/movil/amigos?seguimiento=" + claves[i])
            // mapNotNull drops entries FilaGentePA.de cannot read, and distinctBy keeps only the
            // first row per id, so a person listed twice shows once.
            listas[i] = t.objs("personas").mapNotNull { FilaGentePA.de(it) }.distinctBy { it.id }
            // Counts change only when the reply carries a seguimiento object, and a missing field
            // becomes 0. Both tabs' replies can set them, and the one that finishes last wins.
            t.o("seguimiento")?.let {
                cuentas.value = (it.enteroPA("seguidores") ?: 0) to (it.enteroPA("siguiendo") ?: 0)
            }
            if (claves.indices.all { listas[it] != null }) fallo.value = null
        } catch (e: Exception) {
            // A tab that already has a list keeps showing it after a failed reload, with no error
            // set.
            if (listas[i] == null) fallo.value = e.message
        }
    }

    // sigo true follows and false unfollows. The rows and counts change here at once, and only the
    // network call runs in the coroutine.
    fun seguir(pa: FilaGentePA, sigo: Boolean) {
        // Se marca en las listas y en la cuenta antes de la respuesta del servidor.
        for (i in listas.keys.toList()) {
            listas[i] = listas[i]!!.map {
                if (it.id == pa.id) it.copy(sigo = sigo) else it
            }
        }
        // Only the following count changes, by one, and never drops below 0. For example (3, 0)
        // stays (3, 0) after an unfollow. Counts that are still null stay null.
        cuentas.value = cuentas.value?.let {
            it.first to (it.second + if (sigo) 1 else -1).coerceAtLeast(0)
        }
        // The scope belongs to this composition, so a pending post is cancelled if the screen
        // leaves.
        scope.launch {
            try {
                val t = Red.post(
                    "api/movil/amigos",
                    Red.obj("accion" to if (sigo) "seguir" else "dejarDeSeguir", "id" to pa.id),
                )
                // An error field in a completed reply is shown, and both tabs are reloaded so the
                // change made on screen is replaced by what the server holds.
                t.s("error")?.let {
                    aviso.value = (if (en) "Couldn't do it" else "No se ha podido") to it
                    // The two loads run one after the other inside this coroutine, not in
                    // parallel.
                    cargar(0); cargar(1)
                }
                // avisoSeguir is read only when following. If a reply also had an error, this
                // notice replaces the error notice.
                if (sigo) t.s("avisoSeguir")?.let {
                    aviso.value = (if (en) "You follow ${pa.nombre}" else "Sigues a ${pa.nombre}") to it
                }
            } catch (e: Exception) {
                // A failed request is handled like a server error: notice, then a full reload. A
                // null message shows as empty text.
                aviso.value = (if (en) "Couldn't do it" else "No se ha podido") to (e.message ?: "")
                cargar(0); cargar(1)
            }
        }
    }

    // Se cargan las dos pestañas al entrar.
    LaunchedEffect(Unit) { cargar(0); cargar(1) }

    FondoFitXO {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CabeceraAtrasPA(if (en) "Your people" else "Tu gente", nav) }
            item {
                // The tab titles carry numbers only once some reply has supplied the counts.
                val tituloSeg = if (cuentas.value != null) {
                    if (en) "Followers (${cuentas.value!!.first})" else "Seguidores (${cuentas.value!!.first})"
                } else (if (en) "Followers" else "Seguidores")
                val tituloSig = if (cuentas.value != null) {
                    if (en) "Following (${cuentas.value!!.second})" else "Siguiendo (${cuentas.value!!.second})"
                } else (if (en) "Following" else "Siguiendo")
                Box(Modifier.padding(horizontal = 16.dp)) {
                    // Switching tabs does not reload; it shows whatever listas already holds for
                    // that index.
                    BarraSeleccion(listOf(tituloSeg, tituloSig), seleccion) { seleccion = it }
                }
            }

            val lista = listas[seleccion]
            when {
                // The error view needs both an unloaded tab and a message. Retry reloads only the
                // selected tab.
                lista == null && fallo.value != null -> item {
                    Column(Modifier.padding(16.dp)) {
                        Text(fallo.value ?: "", color = Tinta.grisTexto)
                        TextButton(onClick = { scope.launch { cargar(seleccion) } }) {
                            Text(if (en) "Try again" else "Reintentar", color = verdeMedioPA)
                        }
                    }
                }
                lista == null -> item { IndicadorCargaPA() }
                lista.isEmpty() -> item {
                    Text(
                        if (seleccion == 0) (if (en) "No followers yet. When someone follows you, they'll show up here." else "Aún no te sigue nadie. Cuando alguien empiece a seguirte, saldrá aquí.")
                        else (if (en) "You're not following anyone yet. Find people in \"Add friends\" → \"Search FitXO\"." else "Aún no sigues a nadie. Busca gente en «Añadir amigos» → «Buscar en FitXO»."),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        color = Tinta.grisTexto,
                        fontSize = 15.sp,
                    )
                }
                else -> item {
                    // All rows sit in one lazy item, inside a single rounded card, so the rows
                    // themselves are not laid out lazily.
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(22.dp))
                            .background(Tinta.tarjeta)
                            .padding(vertical = 6.dp),
                    ) {
                        for (pa in lista) {
                            FilaPersonaPA(
                                p = pa.persona,
                                ciudad = pa.ciudad,
                                // En «Siguiendo» se marca a quien también te sigue, si aún no sois amigos.
                                etiqueta = if (seleccion == 1 && pa.meSigue && pa.estado != "amigo")
                                    (if (en) "Follows you" else "Te sigue") else null,
                                abrir = { nav.abrir("/amigos/perfil/${pa.id}") },
                                boton = {
                                    when {
                                        // Friends is shown inactive and does nothing when tapped.
                                        pa.estado == "amigo" -> BotonCompactoPA(if (en) "Friends" else "Amigos", Icons.Filled.Check, false) {}
                                        // Tapping Following opens the confirmation instead of
                                        // unfollowing at once.
                                        pa.sigo == true -> BotonCompactoPA(if (en) "Following" else "Siguiendo", Icons.Filled.Check, false) {
                                            confirmarDejar.value = pa
                                        }
                                        // Follow back and Follow both call seguir(pa, true); they
                                        // differ only in their label.
                                        pa.meSigue -> BotonCompactoPA(if (en) "Follow back" else "Seguir también", Icons.Filled.Add, true) { seguir(pa, true) }
                                        else -> BotonCompactoPA(if (en) "Follow" else "Seguir", Icons.Filled.Add, true) { seguir(pa, true) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    confirmarDejar.value?.let { pa ->
        ConfirmarPA(
            if (en) "Unfollow ${pa.nombre}?" else "¿Dejar de seguir a ${pa.nombre}?",
            if (en) "You'll stop seeing their public workouts in your feed. They won't be notified."
            else "Dejarás de ver sus entrenos públicos en tu muro. No se le avisa.",
            if (en) "Unfollow ${pa.nombre}" else "Dejar de seguir a ${pa.nombre}",
            alCerrar = { confirmarDejar.value = null },
            alConfirmar = { seguir(pa, false) },
        )
    }
    // The pair is destructured into title and text; closing the notice clears it.
    aviso.value?.let { (titulo, texto) -> AvisoPA(titulo, texto) { aviso.value = null } }
}

/**
 * Only the left part, avatar and texts, opens abrir, so a tap on the trailing button does not open
 * the profile. weight(1f) gives that part the width left over after the button, so long names are
 * cut with an ellipsis instead of pushing the button out.
 */
@Composable
fun FilaPersonaPA(
    p: PersonaAmigo,
    ciudad: String?,
    etiqueta: String?,
    abrir: () -> Unit,
    boton: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).clickable(onClick = abrir),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarPA(p, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                // Names may wrap to two lines; city and label are kept to one.
                Text(
                    p.nombre,
                    color = Tinta.negro,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // City and label lines are left out entirely when null.
                ciudad?.let {
                    Text(
                        it,
                        color = Tinta.grisTexto,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                etiqueta?.let {
                    Text(
                        it,
                        color = Tinta.grisTexto,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        boton()
    }
}

/**
 * A null sigo means the follow state is unknown. Then no separate follow button appears, and the
 * friend button falls back to a labelled Add. For example, sigo false with estado "" shows a
 * Follow pill and a round request button, while sigo null with estado "" shows only Add.
 */
@Composable
fun BotonesBuscarPA(f: FilaGentePA, en: Boolean, seguir: () -> Unit, pedir: () -> Unit) {
    val nombre = f.nombre
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Seguir solo se ofrece aparte cuando aún no sois amigos.
        if (f.sigo != null && f.estado != "amigo") {
            // Already following shows a round check whose seguir callback handles the unfollow.
            if (f.sigo == true) {
                BotonRedondoPA(
                    Icons.Filled.Check,
                    if (en) "Following $nombre. Tap to unfollow" else "Siguiendo a $nombre. Toca para dejar de seguir",
                    onClick = seguir,
                )
            } else {
                EsquiEstacionCompacto(
                    if (en) "Follow" else "Seguir",
                    null,
                    verdeMedioPA,
                    true,
                    onClick = seguir,
                )
            }
        }
        // estado picks the friend button: "pendiente" gives a disabled clock, "amigo" an inactive
        // Friends, "aceptar" a highlighted accept, and anything else a request button.
        when (f.estado) {
            "pendiente" -> BotonRedondoPA(
                Icons.Filled.Schedule,
                if (en) "Friend request to $nombre pending" else "Solicitud de amistad a $nombre pendiente",
                activo = false,
                onClick = {},
            )
            "amigo" -> BotonCompactoPA(if (en) "Friends" else "Amigos", Icons.Filled.Check, false) {}
            "aceptar" -> BotonRedondoPA(
                Icons.Filled.HowToReg,
                if (en) "Accept $nombre's friend request" else "Aceptar la solicitud de amistad de $nombre",
                true,
                onClick = pedir,
            )
            else -> if (f.sigo != null) {
                BotonRedondoPA(
                    Icons.Filled.PersonAdd,
                    if (en) "Send $nombre a friend request" else "Pedir amistad a $nombre",
                    onClick = pedir,
                )
            } else {
                BotonCompactoPA(if (en) "Add" else "Añadir", Icons.Filled.PersonAdd, true, pedir)
            }
        }
    }
}

/**
 * A 36 dp circle. destacado fills it green with a white icon, otherwise the cristal modifier is
 * applied. activo false disables the click and greys the icon. The icon has no description because
 * the Box's semantics already carry descripcion, so it is read once.
 */
@Composable
fun BotonRedondoPA(
    icono: ImageVector,
    descripcion: String,
    destacado: Boolean = false,
    activo: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .then(if (destacado) Modifier.background(verdeMedioPA) else Modifier.cristal(CircleShape))
            .clickable(enabled = activo, onClickLabel = descripcion, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = descripcion },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icono,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = if (destacado) Color.White else if (activo) verdeMedioPA else Tinta.grisTexto,
        )
    }
}

/**
 * personas stays null until the first reply arrives. siguiente holds the offset of the next page,
 * or null when there are no more pages.
 */
@Composable
fun PantallaBuscarPA(nav: Navegador) {
    val en = Idioma.en(LocalContext.current)
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    val personas = remember { mutableStateOf<List<FilaGentePA>?>(null) }
    val siguiente = remember { mutableStateOf<Int?>(null) }
    val confirmarDejar = remember { mutableStateOf<FilaGentePA?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }

    // Sin texto se piden sugerencias; con texto, una búsqueda por nombre.
    suspend fun pedir(desde: Int) {
        // The text as it was when the call started, compared again once the reply arrives.
        val texto = q
        // The trimmed text goes through codPA only for a search. Blank text asks for suggestions
        // with quizas=1. The offset is appended last, so desde 20 ends the URL in "&desde=20".
        val ruta = if (q.isBlank()) {
            "api/movil/amigos?directorio=1&quizas=1&desde="
        } else {
            "api/movil/amigos?directorio=1&q=" + codPA(q.trim()) + "&desde="
        }
        try {
            val t = Red.get(ruta + desde)
            // A reply for text that has since changed is dropped.
            if (q != texto) return
            val nuevas = t.objs("personas").mapNotNull { FilaGentePA.de(it) }
            // Offset 0 replaces the list, which covers a new text or the first load. Later pages
            // are appended and duplicates are dropped by id, keeping the earlier row. For example
            // [a, b] plus a page [b, c] gives [a, b, c].
            personas.value = if (desde == 0) nuevas else (personas.value.orEmpty() + nuevas).distinctBy { it.id }
            // A missing, zero or negative siguiente ends the paging.
            t.enteroPA("siguiente").let { s -> siguiente.value = if (s == null || s <= 0) null else s }
        } catch (e: Exception) {
            // Cancellation is rethrown so a search cancelled by newer text ends quietly instead of
            // showing its error.
            if (e is CancellationException) throw e
            // Errors are shown only while nothing is listed yet; otherwise the current results
            // stay.
            if (personas.value == null) aviso.value = e.message
        }
    }

    // Rows are matched by id, and tras and pa share one id because tras is a copy. If no row
    // matches, the list is left unchanged.
    fun cambiar(pa: FilaGentePA, tras: FilaGentePA) {
        personas.value = personas.value?.map { if (it.id == pa.id) tras else it }
    }

    // Se muestra el cambio antes de la respuesta; si el servidor falla, se deshace.
    fun mandar(pa: FilaGentePA, accion: String, tras: FilaGentePA) {
        cambiar(pa, tras)
        scope.launch {
            try {
                val t = Red.post("api/movil/amigos", Red.obj("accion" to accion, "id" to pa.id))
                // An error in the reply shows its text and puts the original row back.
                t.s("error")?.let {
                    aviso.value = it; cambiar(tras, pa)
                }
                // When the server reports a state, "amigo" or "amigos" becomes "amigo" and any
                // other value becomes "pendiente". It is applied to the row whatever the action
                // was.
                t.s("estado")?.let { estado ->
                    cambiar(tras, tras.copy(estado = if (estado == "amigo" || estado == "amigos") "amigo" else "pendiente"))
                }
            } catch (e: Exception) {
                // A failed request also restores the original row; a null message sets no notice.
                aviso.value = e.message; cambiar(tras, pa)
            }
        }
    }

    // Espera 300 ms tras cada cambio del texto antes de buscar.
    LaunchedEffect(q) { delay(300); pedir(0) }

    FondoFitXO {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { CabeceraAtrasPA(if (en) "On FitXO" else "En FitXO", nav) }
            item {
                OutlinedTextField(
                    value = q,
                    onValueChange = { q = it },
                    placeholder = { Text(if (en) "Search by name" else "Buscar por nombre") },
                    leadingIcon = { IconoBuscarPA() },
                    singleLine = true,
                    shape = RoundedCornerShape(50),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White.copy(alpha = 0.8f),
                        focusedBorderColor = Tinta.turquesa,
                        unfocusedBorderColor = Color(0x14000000),
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                )
            }
            // The suggestions heading appears only while the box is blank.
            if (q.isBlank()) {
                item {
                    Text(
                        if (en) "People you may know" else "Quizá conoces",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }
            // personas is not cleared when the text changes, so earlier results stay visible until
            // the new reply replaces them. In the rows below, a friend request turns "aceptar"
            // into "amigo" and anything else into "pendiente", and sets sigo to true only when it
            // was known.
            val lista = personas.value
            when {
                // Null means no reply has filled the list yet.
                lista == null -> item { IndicadorCargaPA() }
                lista.isEmpty() -> item {
                    Text(
                        if (en) "Nobody by that name." else "No hay nadie con ese nombre.",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = Tinta.grisTexto,
                    )
                }
                else -> items(lista, key = { it.id }) { pa ->
                    FilaPersonaPA(
                        p = pa.persona,
                        ciudad = pa.ciudad,
                        etiqueta = if (pa.sigo != null && pa.estado == "aceptar") (if (en) "Sent you a friend request" else "Te ha pedido amistad") else null,
                        abrir = { nav.abrir("/amigos/perfil/${pa.id}") },
                        boton = {
                            BotonesBuscarPA(
                                pa,
                                en,
                                seguir = {
                                    if (pa.sigo == true) confirmarDejar.value = pa
                                    else mandar(pa, "seguir", pa.copy(sigo = true))
                                },
                                pedir = { mandar(pa, "solicitar", pa.copy(estado = if (pa.estado == "aceptar") "amigo" else "pendiente", sigo = if (pa.sigo != null) true else null)) },
                            )
                        },
                    )
                }
            }
            // The load-more item exists only while a next offset is known. Its key includes the
            // offset, so each page gets a new item.
            siguiente.value?.let { s ->
                item(key = "mas$s") {
                    // The callback fetches the page at offset s.
                    CargandoMasPA { scope.launch { pedir(s) } }
                }
            }
        }
    }

    // Confirming posts dejarDeSeguir and shows the row as not followed before the reply arrives.
    confirmarDejar.value?.let { pa ->
        ConfirmarPA(
            if (en) "Unfollow ${pa.nombre}?" else "¿Dejar de seguir a ${pa.nombre}?",
            if (en) "You'll stop seeing their public workouts in your feed. They won't be notified."
            else "Dejarás de ver sus entrenos públicos en tu muro. No se le avisa.",
            if (en) "Unfollow ${pa.nombre}" else "Dejar de seguir a ${pa.nombre}",
            alCerrar = { confirmarDejar.value = null },
            alConfirmar = { mandar(pa, "dejarDeSeguir", pa.copy(sigo = false)) },
        )
    }
    // Search notices carry only a text and no title.
    aviso.value?.let { AvisoPA(null, it) { aviso.value = null } }
}
