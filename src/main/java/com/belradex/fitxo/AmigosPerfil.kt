package com.belradex.fitxo

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Pantalla "Perfil de otro" (PRA). Si llega [inicial], el perfil se pinta con él y no se pide
 * nada al entrar; si no, se carga por [id].
 */
@Composable
fun PantallaPerfilPA(
    id: String,
    nav: Navegador,
    inicial: JsonObject? = null
) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    val scope = rememberCoroutineScope()

    // Texto en inglés o en español según el idioma de la app.
    fun t(en: Boolean, es: String, ing: String): String = if (en) ing else es

    // Keyed on id, so opening another profile drops the old one and starts again from inicial (or
    // from null when none is given).
    var p by remember(id) { mutableStateOf(inicial?.let { PerfilPA.de(it) }) }
    var tipos by remember { mutableStateOf(TipoReaccion.deSerie) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var cargando by remember { mutableStateOf(false) }
    var aviso by remember { mutableStateOf<Pair<String, String>?>(null) }
    var nombreEnEdicion by remember { mutableStateOf<Pair<EntradaMuro, PeticionNombrePA>?>(null) }
    var denuncia by remember { mutableStateOf<PedirDenunciaPA?>(null) }
    // Los recuadros de confirmación del menú del perfil.
    var confirmarBloquear by remember { mutableStateOf(false) }
    var confirmarOcultar by remember { mutableStateOf(false) }
    var confirmarDejar by remember { mutableStateOf(false) }
    var avisoAccion by remember { mutableStateOf(false) }
    var menuAbierto by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition, so an error set later uses the current language.
    val errorCarga = t(en, "Inténtalo otra vez en un momento.", "Try again in a moment.")

    // Lee el perfil de [id]; deja el motivo de un fallo en [fallo] y su aviso en [aviso].
    suspend fun cargar() {
        // Clears the previous error and notice before anything else runs, so a stale message never
        // outlives a new attempt.
        fallo = null
        aviso = null
    }

    // Con perfil precargado no se pide nada; si no, se carga el perfil y después el catálogo de
    // tipos de reacción (un fallo de este último deja los de serie).
    LaunchedEffect(id) {
        // With a preloaded profile the effect stops here, so tipos keeps the built-in reaction
        // types and the catalogue is never requested.
        if (inicial != null) return@LaunchedEffect
        cargar()
        // runCatching swallows a failed request or parse, leaving tipos at its previous value.
        runCatching { tipos = TipoReaccion.lista(Red.get("api/movil/amigos?vista=comunidad")) }
    }

    // Local copy because a delegated state var cannot be smart-cast; the null check below then
    // applies to one read of p.
    val perfil = p
    FondoFitXO {
        if (perfil != null) {
            PerfilUnificado(
                perfil, onAccion = { q -> denuncia = q }, navegador = nav,
                onBloquear = { confirmarBloquear = true }
            )
        }
    }

    // The sheet exists only while denuncia is non-null; it is cleared before the refresh so the
    // sheet closes at once.
    denuncia?.let { pedido ->
        HojaDenunciaPA(
            pedido,
            { denuncia = null },
            { _ ->
                denuncia = null
                scope.launch { cargar() }
            }
        )
    }

    if (confirmarBloquear) {
        ConfirmarPA(
            t(en, "¿Bloquear a ${perfil?.nombre}?", "Block ${perfil?.nombre}?"),
            t(
                en,
                "Dejaréis de ser amigos, no verá nada tuyo ni tú suyo, no saldréis en los retos ni en el grupo del otro y no podrá volver a pedirte amistad. Se deshace en Ajustes → Comunidad → Bloqueados.",
                "You'll stop being friends, neither of you will see anything of the other, you won't appear in each other's challenges or group, and they can't send you another request. Undo it in Settings → Community → Blocked."
            ),
            t(en, "Bloquear a ${perfil?.nombre}", "Block ${perfil?.nombre}"),
            alCerrar = { confirmarBloquear = false },
            alConfirmar = { scope.launch { nav.pop() } }
        )
    }

    if (confirmarOcultar) {
        ConfirmarPA(
            t(en, "¿Ocultar a ${perfil?.nombre}?", "Hide ${perfil?.nombre}?"),
            t(
                en,
                "Dejarás de ver los entrenos de ${perfil?.nombre} en tu muro. Seguiréis siendo amigos y no se le avisa.",
                "You'll stop seeing ${perfil?.nombre}'s workouts in your feed. You'll still be friends and they won't be notified."
            ),
            t(en, "Ocultar a ${perfil?.nombre}", "Hide ${perfil?.nombre}"),
            peligro = false,
            alCerrar = { confirmarOcultar = false },
            alConfirmar = {
                scope.launch {
                    // cargando is reset in finally, so the busy state also ends when cargar
                    // throws; the exception itself only becomes the generic errorCarga text.
                    cargando = true
                    try {
                        cargar()
                    } catch (e: Exception) {
                        fallo = errorCarga
                    } finally {
                        cargando = false
                    }
                }
            }
        )
    }

    if (confirmarDejar) {
        ConfirmarPA(
            t(en, "¿Dejar de seguir a ${perfil?.corto}?", "Unfollow ${perfil?.corto}?"),
            t(
                en,
                "Dejarás de ver sus entrenos públicos en tu muro. No se le avisa.",
                "You'll stop seeing their public workouts in your feed. They won't be notified."
            ),
            t(en, "Dejar de seguir a ${perfil?.corto}", "Unfollow ${perfil?.corto}"),
            alCerrar = { confirmarDejar = false },
            alConfirmar = {
                scope.launch {
                    cargando = true
                    try {
                        cargar()
                    } catch (e: Exception) {
                        fallo = errorCarga
                    } finally {
                        cargando = false
                    }
                }
            }
        )
    }

    // Pair of the feed entry and its rename request; clearing it closes the dialog.
    nombreEnEdicion?.let { (muro, peticion) ->
        DialogoNombreGuardarPA(
            peticion,
            { nombreEnEdicion = null },
            { _ ->
                nombreEnEdicion = null
                scope.launch {
                    cargando = true
                    try {
                        cargar()
                    } catch (e: Exception) {
                        fallo = errorCarga
                    } finally {
                        cargando = false
                    }
                }
            }
        )
    }

    // First is the title, second the body; dismissing clears it.
    aviso?.let { (titulo, texto) ->
        AvisoPA(titulo, texto, { aviso = null })
    }
}

// Contenido de la lista del perfil de un amigo: cabecera, records, pestañas
// Actividad / Retos, rutas y entradas del muro.
private fun LazyListScope.contenidoPerfilPA(
    pa: PerfilPA?, navegador: Navegador, esEs: Boolean, scope: CoroutineScope, miId: String,
    cargando: MutableState<Boolean>, amigoId: String,
    entrenos: MutableState<List<Map<String, Any?>>>, sets: MutableState<List<Map<String, Any?>>>,
    rutasLecturas: MutableState<List<Map<String, Any?>>>,
    rutasHist: MutableState<Map<String, List<Map<String, Any?>>>>,
    error: MutableState<String?>,
    rawSegmentos: MutableState<List<Map<String, Any?>>>,
    calLino: MutableState<Map<String, Any?>?>,
    verRetos: MutableState<Boolean>, listaVertical: MutableState<Boolean>,
    entradaVistas: MutableState<List<EntradaMuro>>, vistoFin: MutableState<Boolean>
) {
    // The back header is always emitted, including while loading or on error.
    item {
        ProfileSectionHeader(
            title = textoSegunIdioma(esEs, "Perfil", "Profile"),
            showBack = true,
            onBack = { navegador.atras() }
        )
    }

    // Estados: cargando / error / vacío.
    if (pa == null) {
        item {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The spinner shows only while cargando is true. Afterwards, the error or empty
                // message and the retry button replace it.
                if (cargando.value) {
                    CircularProgressIndicator(strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp), color = Tinta.negro)
                } else {
                    // A set error is shown as-is in both languages. The localized "nothing to see"
                    // text appears only when error is null.
                    Text(textoSegunIdioma(esEs, error.value ?: "No hay nada que ver.", error.value ?: "Nothing to see."), color = PRETINT, fontSize = 13.sp)
                    // Retry reloads through cargarPerfilPA using the same cargando, error and
                    // rawSegmentos states that drive this block.
                    TextButton(onClick = {
                        scope.launch { cargarPerfilPA(amigoId, cargando, error, rawSegmentos) }
                    }) { Text(textoSegunIdioma(esEs, "Reintentar", "Retry"), color = Tinta.negro, fontSize = 13.sp) }
                }
            }
        }
        // With no profile, only the section header and this state item are emitted. Returning here
        // keeps every later pa access non-null.
        return
    }

    // Cabecera del perfil.
    item {
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // This is computed once so that the tag row can choose between the coach tag and
                // the student tag.
                val ambito = if (pa.esCoach) textoSegunIdioma(esEs, "Cuenta de coach", "Coach account") else null

                // Chico is a local composable for the stacked count-and-label stats shown before
                // the avatar.
                @Composable
                fun Chico(big: String, small: String) = Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(big, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Tinta.negro)
                    Text(small, fontSize = 10.sp, color = PRETINT, fontWeight = FontWeight.SemiBold)
                }
                Chico("${pa.semanas}", textoSegunIdioma(esEs, "sem.", "wks"))
                Chico("${pa.dias7}", textoSegunIdioma(esEs, "días", "days"))
                // This weighted row takes the width left after the two stats, and the trailing
                // spacer pushes the name block to its start.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AvatarAdeco(iniciales = pa.iniciales, tamDp = 40.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(pa.corto, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Tinta.negro)
                            @Composable
                            fun etiqueta(rot: String) {
                                Text(
                                    rot, fontSize = 9.sp, fontWeight = FontWeight.Black, color = Tinta.negro,
                                    letterSpacing = 0.5.sp,
                                    modifier = Modifier
                                        .border(BorderStroke(1.5.dp, Tinta.negro), sh8)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                )
                            }
                            // ambito is non-null only for coach accounts, so coaches get the coach
                            // tag and everyone else gets the student tag.
                            ambito?.let { etiqueta(it) }
                            // Linajes de coach heredados, como C:linaje.
                            pa.antepasados.forEach { a ->
                                val n = coachDe(a)
                                // Lineages whose coachDe name is empty produce no tag.
                                if (n.isNotEmpty()) etiqueta("C:$n")
                            }
                            // The student tag is added after any lineage tags, so a non-coach can
                            // show both.
                            if (ambito == null) etiqueta(roleLabel(ROL_ALUMNO, esEs))
                        }
                        Text(pa.usuario, fontSize = 12.sp, color = PRETINT, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
            // The bio line is omitted entirely when bio is null.
            pa.bio?.let {
                Text(it, fontSize = 13.sp, color = Tinta.negro, lineHeight = 18.sp)
            }
            // Botones según la relación con el amigo.
            when (pa.estado) {
                "pendiente" -> Box(
                    modifier = Modifier.fillMaxWidth().clip(sh14).border(BorderStroke(1.5.dp, Tinta.negro), sh14),
                    contentAlignment = Alignment.Center
                ) { Text(textoSegunIdioma(esEs, "Solicitud enviada", "Request sent"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp)) }
                "entrante" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Aceptar solicitud de ${pa.corto}", "Accept ${pa.corto}'s request"), primario = true,
                    onClick = { scope.launch { aceptarSolicitudPA(amigoId) } }
                )
                "acceso" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Aceptar acceso de ${pa.corto}", "Accept ${pa.corto}'s access"), primario = true,
                    onClick = { scope.launch { aceptarSolicitudAccesoMiro(amigoId) } }
                )
                "amigo" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Dejar de seguir", "Unfollow"), primario = false,
                    onClick = { scope.launch {
                        // If deleting any ref in misLazos throws, mutarSeguidos and
                        // pedirDejarSeguir are both skipped and the reason goes to error. A
                        // failure inside pedirDejarSeguir alone is ignored.
                        try {
                            // Local links are removed, and the follow list updated, only when
                            // misLazos has entries. The unfollow request is sent either way.
                            if (pa.misLazos.isNotEmpty()) {
                                // Every ref is deleted before the follow list is changed, so the
                                // follow list is only touched once all deletes succeed.
                                pa.misLazos.forEach { ref -> eliminarDocPorRefPA(ref) }
                                YoRepoPA.mutarSeguidos(amigoId, quitar = true)
                            }
                            try { AdminMirador.pedirDejarSeguir(amigoId) } catch (_: Exception) {}
                        } catch (e: Exception) { error.value = MiroCore.motivoError(e) }
                    } }
                )
                "dejar_de_seguirme" -> OutlinedButton(
                    onClick = { scope.launch {
                        // Removing a follower has no local cleanup. It only sends the request, and
                        // any failure reason goes to error.
                        try { AdminMirador.pedirDejarSeguirme(amigoId) } catch (e: Exception) { error.value = MiroCore.motivoError(e) }
                    } },
                    shape = sh12, modifier = Modifier.fillMaxWidth(), border = BorderStroke(0.5.dp, Tinta.negro10),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Tinta.negro05)
                ) { Text(textoSegunIdioma(esEs, "Deja de seguirte", "Remove follower"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = PRETINT) }
                "bloqueado" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Aceptar", "Accept"), primario = true, onClick = { scope.launch { desbloquearPA(amigoId) } }
                )
                else -> com.belradex.fitxo.BotonAdeco(
                    texto = if (conexionConAxl(pa)) textoSegunIdioma(esEs, "Invitar a ser tu amigo", "Invite as a friend") else textoSegunIdioma(esEs, "Seguir", "Follow"), primario = true,
                    onClick = { scope.launch { requestFollowPA(amigoId) } }
                )
            }
            // Friends get Block in addition to the Unfollow button from the when above.
            if (pa.estado == "amigo") {
                OutlinedButton(
                    onClick = { scope.launch { bloquearPA(amigoId) } },
                    shape = sh12, modifier = Modifier.fillMaxWidth(), border = BorderStroke(0.5.dp, Tinta.negro10),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Tinta.negro05)
                ) { Text(textoSegunIdioma(esEs, "Bloquear", "Block"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = PRETINT) }
            }
        }
    }

    // Botón "Retar a X", sólo entre amigos.
    val rutaRetar = rutaRetarPA(pa)
    // The challenge button needs both estado "amigo" and a non-null route from rutaRetarPA.
    if (pa.estado == "amigo" && rutaRetar != null) item {
        com.belradex.fitxo.BotonAdeco(
            texto = textoSegunIdioma(esEs, "Retar a ${pa.corto}", "Challenge ${pa.corto}"),
            primario = true,
            onClick = { navegador.abrir(rutaRetar) },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }

    // Records públicos, sólo si hay alguno.
    if (pa.recordsGym != null || pa.recordsCorrer != null) item {
        Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each records button takes weight 1f, so a single one fills the whole row and two
            // split it evenly.
            pa.recordsGym?.let { g -> BotonRecordsPA(g, Modifier.weight(1f), { navegador.abrir("/amigos/records/$amigoId?que=gym") }) }
            pa.recordsCorrer?.let { c -> BotonRecordsPA(c, Modifier.weight(1f), { navegador.abrir("/amigos/records/$amigoId?que=correr") }) }
        }
    }

    // Interruptor Actividad / Retos (con el botón del feed a su derecha).
    item {
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(modifier = Modifier.weight(1f)) {
                val pestanas = listOf(
                    textoSegunIdioma(esEs, "Actividad", "Activity"),
                    textoSegunIdioma(esEs, "Retos", "Challenges")
                )
                // Tab index 1 means Retos and 0 means Actividad. Selecting any index other than 1
                // shows activity.
                BarraSeleccion(pestanas, if (verRetos.value) 1 else 0, { verRetos.value = it == 1 })
            }
            // Botón del feed (lista/cuadrícula) a la derecha.
            if (!verRetos.value) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.7f)).clickable { listaVertical.value = !listaVertical.value },
                    contentAlignment = Alignment.Center
                ) { Icon(imageVector = if (listaVertical.value) Icons.AutoMirrored.Filled.List else Icons.Filled.GridView, contentDescription = if (listaVertical.value) textoSegunIdioma(esEs, "Ver en lista", "List view") else textoSegunIdioma(esEs, "Ver en cuadrícula", "Grid view"), tint = Tinta.negro) }
            }
        }
    }

    // Sección Retos compartidos.
    if (verRetos.value) {
        // The empty text prefers pa.retosTexto. Otherwise it depends on pa.amigo, which is a
        // separate flag from estado.
        if (pa.retos.isEmpty()) item { VacioPA(pa.retosTexto ?: (if (pa.amigo) textoSegunIdioma(esEs, "Aún no tenéis ningún reto juntos. Toca «Retar a ${pa.corto}» para empezar uno.", "You don't have any challenges together yet. Tap \"Challenge ${pa.corto}\" to start one.") else textoSegunIdioma(esEs, "No tenéis retos en común.", "You have no challenges in common."))) }
        // An empty pa.retos emits no items here, so only the empty-state card shows.
        items(pa.retos) { r -> RetoMuroCompartidoCard(reto = r, miCorreo = null, navegador = navegador) }
    } else {

    // Sección Rutas: sus trazados.
    if (pa.rutas.isNotEmpty()) {
        // The routes heading and cards are emitted only when the friend has routes.
        item {
            Text(textoSegunIdioma(esEs, "Sus rutas", "Their routes"), modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        items(pa.rutas) { ruta ->
            RutaCardAdeco(lectura = ruta)
        }
    }

    // Entradas (feed): en cuadrícula de dos columnas o en lista.
    if (listaVertical.value) {
        // When listaVertical is true, entries go two per row. For example, 5 entries become rows
        // of 2, 2 and 1, and the last row gets a blank weighted box so its card keeps half width.
        items(pa.entradas.chunked(2)) { fila ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                fila.forEach { e -> Box(modifier = Modifier.weight(1f)) { TarjetaSesionPA(e, navegador = navegador) } }
                // Hueco del tamaño de media tarjeta si la fila es impar.
                if (fila.size == 1) Box(modifier = Modifier.weight(1f))
            }
        }
    } else {
        // Items are keyed by id, so ids in pa.entradas must be unique. Compose lazy lists reject
        // duplicate keys. The paired layout above uses no keys.
        items(pa.entradas, key = { it.id }) { ese ->
            TarjetaSesionPA(ese, esEs, navegador)
        }
    }
    // This comes after the feed branches and applies to both layouts. pa.texto overrides the
    // default message.
    if (pa.entradas.isEmpty()) item { VacioPA(pa.texto ?: textoSegunIdioma(
                                                    esEs,
                                                    "Estos días no hay entrenos suyos que puedas ver.",
                                                    "There are no workouts of theirs you can see right now."
                                                )) }
    } // cierre muro/retos
}

// Composables for the profile header with its options menu, and for the
// error or loading state of the friend profile.

@Composable
private fun LazyItemScope.perfilItemCabecera(
    navegador: Navegador,
    pa: PerfilPA?,
    esp: Boolean,
    scope: CoroutineScope,
    id: String,
    sesion: String,
    accionPendiente: MutableState<String?>,
    denunciaPA: MutableState<PedirDenunciaPA?>,
    mostrarDenuncia: MutableState<Boolean>,
    mostrarBloqueo: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    CabeceraAtrasPA(
        null,
        navegador,
        contenido = {
            perfilContenidoMenu(pa, esp, scope, id, sesion, accionPendiente, denunciaPA, mostrarDenuncia, mostrarBloqueo, mensaje, enviando, error)
        }
    )
}

@Composable
private fun perfilContenidoMenu(
    pa: PerfilPA?,
    esp: Boolean,
    scope: CoroutineScope,
    id: String,
    sesion: String,
    accionPendiente: MutableState<String?>,
    denunciaPA: MutableState<PedirDenunciaPA?>,
    mostrarDenuncia: MutableState<Boolean>,
    mostrarBloqueo: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // No options menu is drawn until the profile data is present, so a null pa leaves the header
    // with only its back control.
    pa?.let { p ->
        Box(modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
            // These callbacks only set state, such as the pending report data or the flags that
            // open the report and block dialogs.
            val opciones = opcionesPerfil(
                d = p,
                esp = esp,
                reaccionar = { pt -> denunciaPA.value = pt },
                abrirDenunciar = { mostrarDenuncia.value = true },
                abrirBloquear = { mostrarBloqueo.value = true },
                accion = remember(scope, esp, id, accionPendiente, sesion) { { a: String -> mandar(scope, id, mensaje, esp, enviando, sesion, accionPendiente, error, "accion" to a, "id" to sesion) } }
            )
            MenuPuntosPA(opciones = opciones)
        }
    }
}

@Composable
private fun LazyItemScope.perfilItemEstado(
    scope: CoroutineScope,
    accionPendiente: MutableState<String?>,
    id: String,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>,
    esp: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A non-null error means the load failed, so the message and a retry button replace the
        // spinner. Otherwise the load is still running.
        if (error.value != null) {
            Text(
                text = error.value.orEmpty(),
                color = Tinta.grisTexto, textAlign = TextAlign.Center
            )
            TextButton(
                onClick = remember(scope, accionPendiente, id) { { lanzarReintento(scope, id, accionPendiente, error, datos) } }
            ) {
                Text(text = textoPA(esp, "Reintentar", "Try again"), color = verdeMedioPA)
            }
        } else {
            CircularProgressIndicator(color = Tinta.turquesa)
        }
    }
}

// Runs the retry in the screen's coroutine scope.
private fun lanzarReintento(
    scope: CoroutineScope,
    id: String,
    accionPendiente: MutableState<String?>,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>
) {
    scope.launch {
        reintentoCoroutine(id, accionPendiente, error, datos)
    }
}

// Action of the follow button on a public profile.
private fun accionSeguirPerfil(
    perfil: PerfilPA,
    idPerfil: String,
    seguirHecho: MutableState<Boolean>,
    scope: CoroutineScope,
    usuario: String,
    cargando: MutableState<Boolean>,
    enEspanol: Boolean,
    mensaje: MutableState<Boolean>,
    estadoPerfil: MutableState<Boolean>,
    recarga: MutableState<Boolean>
): () -> Unit = {
    if (perfil.sigo == true) {
        // Both branches send the same "id" payload. Only when the profile is already followed does
        // the trailing block run, and it sets seguirHecho to true.
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil) {
            seguirHecho.value = true
        }
    } else {
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil)
    }

    Unit
}

// Action of the friendship button on a public profile.
private fun accionAmistadPerfil(
    perfil: PerfilPA,
    idPerfil: String,
    scope: CoroutineScope,
    usuario: String,
    cargando: MutableState<Boolean>,
    enEspanol: Boolean,
    mensaje: MutableState<Boolean>,
    estadoPerfil: MutableState<Boolean>,
    recarga: MutableState<Boolean>
): () -> Unit = {
    val estado = perfil.estado

    if (estado == "nuevo" || estado == "aceptar") {
        // Only "nuevo" and "aceptar" send anything, so tapping the button in "amigo", "pendiente"
        // or any other state does nothing.
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil)
    }

    Unit
}

// Profile header inside a lazy item: avatar, name, city, follower counts,
// follow and friend buttons and the follow notice.
@Composable
private fun LazyItemScope.cabeceraPerfil(
    perfil: PerfilPA,
    scope: CoroutineScope,
    enEspanol: Boolean,
    usuario: String,
    estadoPerfil: MutableState<Boolean>,
    idPerfil: String,
    cargando: MutableState<Boolean>,
    seguirHecho: MutableState<Boolean>,
    mensaje: MutableState<Boolean>,
    recarga: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top
    ) {
        AvatarPA(perfil.persona, 104.dp)

        Spacer(Modifier.width(18.dp))

        // Weight 1 gives this column all the width left after the 104 dp avatar and the 18 dp gap,
        // so long names wrap or ellipsize instead of pushing the avatar out.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The full name wins, and the short name is used when it is null.
            val nombreVisible = perfil.completo ?: perfil.nombre

            Text(
                text = nombreVisible,
                color = Tinta.negro,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // When no city is set, a generic activity line fills the slot, so the row never
            // disappears.
            val ciudadVisible =
                perfil.ciudad ?: t(enEspanol, "Su actividad en FitXO", "Their activity on FitXO")

            Text(
                text = ciudadVisible,
                color = Tinta.grisTexto,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The counts line appears only when both numbers are present. Only a count of exactly
            // 1 uses the singular, so 0 reads "0 followers · 5 following".
            if (perfil.seguidores != null && perfil.siguiendo != null) {
                val textoSeguidores =
                    if (perfil.seguidores == 1) {
                        t(
                            enEspanol,
                            "1 seguidor · ${perfil.siguiendo} siguiendo",
                            "1 follower · ${perfil.siguiendo} following"
                        )
                    } else {
                        t(
                            enEspanol,
                            "${perfil.seguidores} seguidores · ${perfil.siguiendo} siguiendo",
                            "${perfil.seguidores} followers · ${perfil.siguiendo} following"
                        )
                    }

                Text(
                    text = textoSeguidores,
                    color = Tinta.grisTexto,
                    fontSize = 14.sp,
                    maxLines = 1
                )
            }

            Spacer(Modifier.height(4.dp))

            // While a request is loading, the spinner replaces the whole button row.
            if (cargando.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Tinta.turquesa,
                    strokeWidth = 2.5.dp
                )
            } else if (perfil.sigo != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Friends get only the friendship button. The follow button is left out.
                    if (perfil.estado != "amigo") {
                        val textoSeguir =
                            if (perfil.sigo == true) {
                                t(enEspanol, "Siguiendo", "Following")
                            } else {
                                t(enEspanol, "Seguir", "Follow")
                            }
                        val iconoSeguir =
                            if (perfil.sigo == true) Icons.Filled.Check else Icons.Filled.Add
                        val seguirAzul = perfil.sigo != true
                        // Keyed on perfil, so the action is rebuilt when the profile changes and
                        // always reads the current perfil.sigo. cargando, seguirHecho, mensaje and
                        // recarga are not keys, so passing new MutableState objects would leave
                        // the cached action writing to the old ones.
                        val accionSeguir =
                            remember(perfil, scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                                accionSeguirPerfil(
                                    perfil,
                                    idPerfil,
                                    seguirHecho,
                                    scope,
                                    usuario,
                                    cargando,
                                    enEspanol,
                                    mensaje,
                                    estadoPerfil,
                                    recarga
                                )
                            }

                        BotonCompactoPA(
                            textoSeguir,
                            iconoSeguir,
                            seguirAzul,
                            accionSeguir
                        )
                    }

                    // "nuevo" and any unrecognised estado fall through to the "Friends" label,
                    // shown as a blue PersonAdd button.
                    val textoAmigoBoton =
                        when (perfil.estado) {
                            "amigo" -> t(enEspanol, "Amigos", "Friends")
                            "pendiente" -> t(enEspanol, "Pendiente", "Pending")
                            "aceptar" -> t(enEspanol, "Aceptar", "Accept")
                            else -> t(enEspanol, "Amigos", "Friends")
                        }
                    val iconoAmigoBoton =
                        when (perfil.estado) {
                            "amigo" -> Icons.Filled.Check
                            "pendiente" -> Icons.Filled.Schedule
                            else -> Icons.Filled.PersonAdd
                        }
                    // Blue marks exactly the states where accionAmistadPerfil sends a request.
                    // Keep this condition in step with that function.
                    val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
                    // Same keys as accionSeguir. The action branches on perfil.estado, so perfil
                    // must stay in the key list.
                    val accionAmistad =
                        remember(perfil, scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                            accionAmistadPerfil(
                                perfil,
                                idPerfil,
                                scope,
                                usuario,
                                cargando,
                                enEspanol,
                                mensaje,
                                estadoPerfil,
                                recarga
                            )
                        }

                    BotonCompactoPA(
                        textoAmigoBoton,
                        iconoAmigoBoton,
                        amigoBotonAzul,
                        accionAmistad
                    )
                }
            }

            // This is the layout when the follow state is unknown: a single capsule instead of the
            // button row. It is hidden for friends.
            if (perfil.sigo == null && perfil.estado != "amigo") {
                val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
                val textoAmigoBoton =
                    when (perfil.estado) {
                        "nuevo" -> t(enEspanol, "Añadir amigo", "Add friend")
                        "pendiente" -> t(enEspanol, "Pendiente", "Pending")
                        "aceptar" -> t(enEspanol, "Aceptar", "Accept")
                        else -> t(enEspanol, "Añadir amigo", "Add friend")
                    }
                val iconoAmigoBoton =
                    if (amigoBotonAzul) Icons.Filled.PersonAdd else Icons.Filled.Schedule

                // perfil is not a key because this action never reads it.
                val accionSolicitud =
                    remember(scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                        {
                            // Sends "accion" to "solicitar" for every estado that reaches this
                            // capsule, including "pendiente".
                            mandar(
                                scope,
                                usuario,
                                cargando,
                                enEspanol,
                                mensaje,
                                idPerfil,
                                estadoPerfil,
                                recarga,
                                "accion" to "solicitar",
                                "id" to idPerfil
                            )
                        }
                    }

                CapsulaPA(
                    textoAmigoBoton,
                    iconoAmigoBoton,
                    amigoBotonAzul,
                    accionSolicitud
                )
            }

            // The lock notice is skipped when there is no text or the users are already friends.
            // The return leaves only this Column's content.
            if (perfil.avisoSeguir == null || perfil.estado == "amigo") {
                return@Column
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = Tinta.grisTexto
                )

                Spacer(Modifier.width(4.dp))

                Text(
                    text = perfil.avisoSeguir,
                    color = Tinta.grisTexto,
                    fontSize = 13.sp
                )
            }
        }
    }
}

private fun pantallaSeguirAmigo(
    p: PerfilPA,
    id: String,
    seguido: MutableState<Boolean>,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Pair<String, String>?>
) {
    // If the user already follows them, only the local flag is set and no request is sent.
    if (p.sigo) {
        pantallaSetFlag(seguido, true)
    } else {
        pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "seguir", "id" to id))
    }
}

private fun pantallaSolicitarAmigo(
    p: PerfilPA,
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Pair<String, String>?>
) {
    val estadoActual = p.estado
    // A request goes out only in the "nuevo" or "aceptar" states. Any other state does nothing.
    if (estadoActual == "nuevo" || estadoActual == "aceptar") {
        pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "solicitar", "id" to id))
    }
}

@Composable
private fun LazyItemScope.pantallaItemRetos(p: PerfilPA, nav: Navegador, id: String, idPerfil: String, en: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        BotonRecordsPA(
            pantallaTexto(en, "Retar a " + p.corto, "Challenge " + p.corto),
            Modifier.weight(1f)
        ) { nav.abrir(id) }
        // The comparison button only shows when the friend has any records
        if (p.recordsGym != null || p.recordsCorrer != null) {
            BotonRecordsPA(
                pantallaTexto(en, "Tú vs " + p.corto, "You vs " + p.corto),
                Modifier.weight(1f)
            ) {
                // When both record kinds exist, running wins. Gym is used only when recordsCorrer
                // is null.
                val ejercicio = if (p.recordsCorrer != null) "correr" else "gym"
                // idPerfil is URI-encoded because it is placed inside a query string.
                nav.abrir("/progreso/amigos/comparar?de=" + Uri.encode(idPerfil) + "&que=$ejercicio")
            }
        }
    }
}

private fun pantallaDenunciar(
    vm: CoroutineScope,
    pedir: MutableState<PedirDenunciaPA?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    id: String,
    logueado: MutableState<Boolean>,
    pendientes: MutableState<PeticionNombrePA?>,
    enviadoTexto: String
) {
    // The dialog closes and the notice shows at once, without waiting for the send in the launched
    // coroutine.
    pantallaSetDenuncia(pedir, null)
    pantallaSetPair(notice, pantallaTexto(en, "Denuncia enviada", "Report sent") to enviadoTexto)
    vm.launch { enviarDenunciaAmigo(id, logueado, pendientes, notice) }
}

private fun pantallaAbrirPerfilAmigo(vm: CoroutineScope, navegador: Navegador, id: String) {
    vm.launch { abrirPerfilAmigo(navegador, id) }
}

private fun pantallaOcultarAmigo(
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Pair<String, String>?>
) {
    pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "ocultarAmigo", "id" to id))
}

private fun pantallaDejarDeSeguir(
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Pair<String, String>?>
) {
    pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "dejarDeSeguir", "id" to id))
}

private fun pantallaGuardarMuro(
    pedir: EntradaMuro,
    sugerido: MutableState<Pair<EntradaMuro, PeticionNombrePA>?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    id: String,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Pair<String, String>?>,
    nombre: String
) {
    // The suggestion is cleared before sending, so the dialog closes whatever the result.
    pantallaSetMuroPeticion(sugerido, null)
    pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "guardar", "id" to pedir.id, "nombre" to nombre)) { data ->
        val titulo = if (pedir.guardarTipo == "rutina") {
            pantallaTexto(en, "Rutina guardada", "Routine saved")
        } else {
            pantallaTexto(en, "Ruta guardada", "Route saved")
        }
        val mensaje = data.s("mensaje")
        // A missing message leaves the notice body empty.
        pantallaSetPair(notice, titulo to (mensaje.orEmpty()))
    }
}

internal fun opcionesPerfil(
    p: PerfilPA,
    en: Boolean,
    denunciar: (PedirDenunciaPA) -> Unit,
    bloquear: () -> Unit,
    ocultar: () -> Unit,
    entreno: String? = null,
    marcar: (accion: String) -> Unit
): List<OpcionPA> {
    val n = p.nombre
    val opciones = mutableListOf<OpcionPA>()
    // Mark options need both friendship and conMarcas. A hidden friend gets only "Show", with no
    // best-friend or hide options.
    if (p.amigo && p.conMarcas) {
        if (p.marca != "oculto") {
            val esMejor = p.marca == "mejor"
            opciones.add(OpcionPA(
                opcionesTexto(en,
                    if (esMejor) "Quitar de mejores amigos" else "Añadir a mejores amigos",
                    if (esMejor) "Remove from best friends" else "Add to best friends"),
                false, false, false
            ) { marcar(if (esMejor) "quitarMejorAmigo" else "mejorAmigo") })
            opciones.add(OpcionPA(
                opcionesTexto(en, "Ocultar a $n", "Hide $n"),
                false, false, false, ocultar
            ))
        } else {
            opciones.add(OpcionPA(opcionesTexto(en, "Mostrar a $n", "Show $n"), false, false, false) { marcar("mostrarAmigo") })
        }
    }
    if (entreno != null) {
        opciones.add(OpcionPA(
            opcionesTexto(en, "Denunciar este entreno", "Report this workout"),
            false, false, opciones.isNotEmpty()
        ) {
            denunciar(PedirDenunciaPA("entreno", entreno,
                opcionesTexto(en, "este entreno de $n", "this workout by $n"), n))
        })
    }
    opciones.add(OpcionPA(
        opcionesTexto(en, "Denunciar a $n", "Report $n"),
        false, false, entreno == null && opciones.isNotEmpty()
    ) {
        // The English target is just the name, while the Spanish one adds "a".
        denunciar(PedirDenunciaPA("usuario", p.id, opcionesTexto(en, "a $n", n), n))
    })
    opciones.add(OpcionPA(
        opcionesTexto(en, "Bloquear a $n", "Block $n"),
        true, false, false, bloquear
    ))
    return opciones
}

private fun rutaRetarPA(p: PerfilPA): String? {
    if (p.amigo || p.estado == "amigo") {
        // The first entry that is not current, not the user's own, and has a workout is challenged
        // directly; otherwise the generic friend-challenge route is used with the encoded id.
        // Non-friends get null.
        for (m in p.entradas) if (!m.ahora && !m.yo && m.entreno != null) return "/progreso/amigos/retar/${m.id}"
        return "/progreso/retos/amigos?con=${codPA(p.id)}"
    }
    return null
}

/**
 * When activo is false, taps are ignored and the icon and text turn grey.
 */
@Composable
fun CapsulaPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
    // The shadow is applied before the clip so it stays outside the clipped pill, and the padding
    // comes after clickable so the whole pill, padding included, takes taps and shows the ripple
    // inside the rounded shape. RoundedCornerShape(50) is 50 percent, so both ends are fully
    // round.
    Row(
        Modifier
            .padding(top = 4.dp)
            .height(44.dp)
            .shadow(
                4.dp,
                RoundedCornerShape(50),
                ambientColor = Color(0x0F000000),
                spotColor = Color(0x0F000000)
            )
            .clip(RoundedCornerShape(50))
            .background(Tinta.tarjeta)
            .clickable(enabled = activo, onClick = accion)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(icono, null, Modifier.size(20.dp), tint = if (activo) Color(0xFF21994F) else Tinta.gris)
        Spacer(Modifier.width(8.dp))
        Text(
            text = texto,
            color = if (activo) Color(0xFF21994F) else Tinta.gris,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun BotonCompactoPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
    // Taps always reach accion here. activo only adds the faint green background.
    Row(
        Modifier
            .height(34.dp)
            .cristal()
            .border(0.8.dp, Color(0x1A000000), RoundedCornerShape(50))
            .background(if (activo) Tinta.verdeSelector.copy(alpha = .16f) else Color.Transparent)
            .clickable(onClick = accion)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(icono, null, Modifier.size(15.dp), tint = verdeMedioPA)
        Spacer(Modifier.width(5.dp))
        Text(
            text = texto,
            color = Tinta.negro,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Full-width row button. The text may wrap to two lines before it is cut off.
 */
@Composable
private fun BotonRecordsPA(texto: String, modifier: Modifier, accion: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Tinta.tarjeta)
            .clickable(onClick = accion)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weight takes the leftover width, which pushes the arrow to the trailing edge.
        Text(
            text = texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tinta.gris)
    }
}

/** Estado vacío: un texto centrado en gris. */
@Composable
fun VacioPA(t: String) {
    Text(
        text = t,
        color = Tinta.grisTexto,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
    )
}

// ---------------------------------------------------------------------------------------------------------
// Cuadrícula del muro
// ---------------------------------------------------------------------------------------------------------

/**
 * Miniatura cuadrada de una entrada del muro, con esquinas redondeadas y portada
 * centrada, más la primera cifra del entreno abajo a la izquierda si la hay. Toda la
 * celda es tocable.
 */
@Composable
fun MiniaturaEntrenoPA(muro: EntradaMuro, modifier: Modifier, onClick: () -> Unit) {
    val entreno = muro.entreno
    // The clip comes before clickable so the touch ripple follows the rounded corners.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(Tinta.tarjeta)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Portada: la primera pieza resuelve la imagen; si no hay pieza, el icono de la
        // entrada.
        when (val portada = entreno?.piezas?.firstOrNull()) {
            is EntrenoTarjeta.Pieza.Foto ->
                FotoRedPA(
                    portada.url, Modifier.fillMaxSize(),
                )
            is EntrenoTarjeta.Pieza.Muneco ->
                FotoRedPA(
                    portada.url, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit,
                )
            // Mapa: la imagen adjunta si la hay; si no, el trazado de los puntos.
            EntrenoTarjeta.Pieza.Mapa ->
                entreno.mapaImagen?.let {
                    // An attached map image takes precedence over drawing the route. The map
                    // branch can read entreno without a null check because a non-null first piece
                    // implies entreno is non-null.
                    FotoRedPA(it, Modifier.fillMaxSize())
                } ?: MapaRutaPA(
                    entreno.puntos, Modifier.fillMaxSize(), entreno.colorRuta,
                )
            // This is reached when there is no entreno or its piece list is null or empty, so the
            // entry's own icon fills the cell.
            null ->
                Icon(
                    iconoSF(muro.icono), contentDescription = null,
                    tint = Tinta.turquesaClaro, modifier = Modifier.size(40.dp),
                )
        }

        // An empty string is skipped here because splitting it would yield one empty piece and
        // draw an empty dark badge. Otherwise only the text before the first " · " is shown, so "5
        // km · 30 min" shows "5 km", and a string without that separator shows whole.
        entreno?.cifras?.takeIf { it.isNotEmpty() }?.let { cifras ->
            // Solo la primera cifra, encajada abajo a la izquierda.
            val dato = cifras.split(" \u00b7 ").first()
            Text(
                text = dato,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}
