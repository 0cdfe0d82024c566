/*
 * Shows another user's profile in Compose and sends the friend actions made from it.
 * PantallaPerfilPA owns the state holders for the profile, the load failure and the notice, and
 * passes them down to PerfilUnificado and the header helpers, so every reload writes to the same
 * states. Block, hide, unfollow and save are confirmed in dialogs owned by PantallaPerfilPA;
 * PerfilUnificado only raises them through callbacks. Other actions, such as follow, friend
 * request and best-friend marks, go through mandarPerfilPA, which posts to the friends endpoint
 * and then reloads the profile. Each post and reload goes to "api/movil/amigos", and the action is
 * chosen by its "accion" field.
 */
package com.belradex.fitxo

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.RadioButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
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

    // Keyed on id, so opening another id starts again from its preloaded profile. PerfilPA.de can
    // yield null (pantallaPerfilPACargar checks it with ?:), so p may begin null even when inicial
    // is given.
    val perfilEstado = remember(id) { mutableStateOf(inicial?.let { PerfilPA.de(it) }) }
    var p by perfilEstado
    // Begins with the built-in reaction types, which TarjetaMuroPA receives until the server
    // catalogue replaces them.
    var tipos by remember { mutableStateOf(TipoReaccion.deSerie) }
    // Kept as an explicit MutableState, as perfilEstado and avisoEstado are, so the same holder
    // can be handed to pantallaPerfilPACargar and PerfilUnificado, which write to it directly.
    val falloEstado = remember { mutableStateOf<String?>(null) }
    var fallo by falloEstado
    var cargando by remember { mutableStateOf(false) }
    // A notice is a pair of title and body, shown by AvisoPA at the end of this composable while
    // non-null.
    val avisoEstado = remember { mutableStateOf<Pair<String, String>?>(null) }
    var aviso by avisoEstado
    // Holds the wall entry being saved together with the naming request built for it; a non-null
    // value opens DialogoNombreGuardarPA.
    var nombreEnEdicion by remember { mutableStateOf<Pair<EntradaMuro, PeticionNombrePA>?>(null) }
    var denuncia by remember { mutableStateOf<PedirDenunciaPA?>(null) }
    // Los recuadros de confirmación del menú del perfil.
    var confirmarBloquear by remember { mutableStateOf(false) }
    var confirmarOcultar by remember { mutableStateOf(false) }
    var confirmarDejar by remember { mutableStateOf(false) }
    var avisoAccion by remember { mutableStateOf(false) }
    var menuAbierto by remember { mutableStateOf(false) }
    // Both texts are rebuilt on each recomposition, so they follow the app language; errorCarga is
    // the body used when a post throws.
    val errorCarga = t(en, "Inténtalo otra vez en un momento.", "Try again in a moment.")
    val noSe = t(en, "No se ha podido", "Couldn't do it")

    // Lee el perfil de [id]; deja el motivo de un fallo en [fallo] y su aviso en [aviso].
    suspend fun cargar() {
        fallo = null
        aviso = null
        // Uses the same shared loader as the retry button, so a failure lands in falloEstado and
        // the null-profile branch shows it.
        pantallaPerfilPACargar(id, perfilEstado, falloEstado, avisoEstado)
    }

    // Con perfil precargado no se pide nada; si no, se carga el perfil y después el catálogo de
    // tipos de reacción (un fallo de este último deja los de serie).
    LaunchedEffect(id) {
        // With a preloaded profile, neither the profile nor the reaction catalogue is fetched, so
        // tipos stays at TipoReaccion.deSerie.
        if (inicial != null) return@LaunchedEffect
        cargar()
        // Runs only after cargar has returned, in the same coroutine; runCatching drops any
        // network or parse failure, and tipos keeps its previous value.
        runCatching { tipos = TipoReaccion.lista(Red.get("api/movil/amigos?vista=comunidad")) }
    }

    // A plain local copy of the delegated state, so the null check below smart-casts and the
    // dialogs read one consistent value.
    val perfil = p
    FondoFitXO {
        if (perfil != null) {
            // The block, hide and unfollow callbacks only raise the confirmation flags; the
            // network calls for them run in the dialogs below. onGuardar builds the naming request
            // from the entry's id, save type and suggested name.
            PerfilUnificado(
                perfil, onAccion = { q -> denuncia = q }, navegador = nav,
                onBloquear = { confirmarBloquear = true },
                onOcultar = { confirmarOcultar = true }, onDejarDeSeguir = { confirmarDejar = true },
                onGuardar = { e -> nombreEnEdicion = e to PeticionNombrePA.de(e.id, e.guardarTipo, e.guardarSugerido, en) },
                p = perfilEstado, aviso = avisoEstado, fallo = falloEstado, tipos = tipos,
            )
        } else {
            // With no profile yet there is just a back header plus either the failure text with a
            // retry button or a spinner.
            LazyColumn(Modifier.fillMaxSize()) {
                item { CabeceraAtrasPA(null, nav) }
                item { perfilItemEstado(scope, avisoEstado, id, falloEstado, perfilEstado, en) }
            }
        }
    }

    // The report sheet closes on dismiss; after a successful report it also closes, ignores the
    // server message and reloads the profile.
    denuncia?.let { pedido ->
        HojaDenunciaPA(
            pedido,
            { denuncia = null },
            { _ ->
                denuncia = null
                // Reloads in the screen scope so the profile reflects the report.
                scope.launch { cargar() }
            }
        )
    }

    // Confirming launches the block routine in the screen scope; its callback receives an optional
    // error text, and null falls back to errorCarga under the "Couldn't do it" title.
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
            alConfirmar = { scope.launch(block = BloquearAmigo(nav, id) { aviso = noSe to (it ?: errorCarga) }) }
        )
    }

    // Hide keeps the friendship and only removes this person's workouts from the user's feed;
    // peligro = false is passed to ConfirmarPA for this action.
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
                    cargando = true
                    try {
                        // The post result is read only after the reload below.
                        val r = Red.post("api/movil/amigos", Red.obj("accion" to "ocultarAmigo", "id" to id))
                        // cargar clears aviso, so the server error must be assigned after it or
                        // the reload would wipe it. The profile reloads whether or not the server
                        // accepted the action.
                        cargar()
                        r.s("error")?.let { aviso = noSe to it }
                    } catch (e: Exception) {
                        // cargar catches its own failures, so an exception here comes from the
                        // post itself; its message is replaced by the generic text.
                        aviso = noSe to errorCarga
                    } finally {
                        // In finally, so the flag drops even when the post throws.
                        cargando = false
                    }
                }
            }
        )
    }

    // Same flow as hide, with the "dejarDeSeguir" action; the texts use the short name.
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
                        // Same order as hide: post, reload, then surface the server error, because
                        // the reload clears aviso.
                        val r = Red.post("api/movil/amigos", Red.obj("accion" to "dejarDeSeguir", "id" to id))
                        cargar()
                        r.s("error")?.let { aviso = noSe to it }
                    } catch (e: Exception) {
                        aviso = noSe to errorCarga
                    } finally {
                        cargando = false
                    }
                }
            }
        )
    }

    // The pair is destructured into the wall entry and the request that configures the naming
    // dialog.
    nombreEnEdicion?.let { (muro, peticion) ->
        DialogoNombreGuardarPA(
            peticion,
            { nombreEnEdicion = null },
            { nombre ->
                nombreEnEdicion = null
                // The dialog is closed before the coroutine starts, so a failure shows only as a
                // notice.
                scope.launch {
                    cargando = true
                    try {
                        // Sends the wall entry's id, not the profile id, together with the name
                        // chosen in the dialog.
                        val r = Red.post("api/movil/amigos", Red.obj("accion" to "guardar", "id" to muro.id, "nombre" to nombre))
                        cargar()
                        val error = r.s("error")
                        // Set after cargar for the same reason as in hide. Success titles depend
                        // on guardarTipo: "rutina" gives "Routine saved", and any other value
                        // gives "Route saved", with the server's "mensaje" or an empty body.
                        aviso = if (error != null) noSe to error else t(
                            en,
                            if (muro.guardarTipo == "rutina") "Rutina guardada" else "Ruta guardada",
                            if (muro.guardarTipo == "rutina") "Routine saved" else "Route saved"
                        ) to r.s("mensaje").orEmpty()
                    } catch (e: Exception) {
                        aviso = noSe to errorCarga
                    } finally {
                        cargando = false
                    }
                }
            }
        )
    }

    // Dismissing the notice sets aviso back to null, which removes the dialog.
    aviso?.let { (titulo, texto) ->
        AvisoPA(titulo, texto, { aviso = null })
    }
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
    noSe: String,
    perfil: MutableState<PerfilPA?>,
    denunciar: (PedirDenunciaPA) -> Unit,
    ocultar: () -> Unit,
    bloquear: () -> Unit,
    aviso: MutableState<Pair<String, String>?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Back header whose extra content is the options menu; the parameters are handed through to
    // perfilContenidoMenu unchanged.
    CabeceraAtrasPA(
        null,
        navegador,
        contenido = {
            perfilContenidoMenu(pa, esp, scope, id, noSe, perfil, denunciar, ocultar, bloquear, aviso, enviando, error)
        }
    )
}

/**
 * Draws the three-dot menu only when a profile is present; with pa null the header has no menu.
 */
@Composable
private fun perfilContenidoMenu(
    pa: PerfilPA?,
    esp: Boolean,
    scope: CoroutineScope,
    id: String,
    noSe: String,
    perfil: MutableState<PerfilPA?>,
    denunciar: (PedirDenunciaPA) -> Unit,
    ocultar: () -> Unit,
    bloquear: () -> Unit,
    aviso: MutableState<Pair<String, String>?>,
    enviando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    pa?.let { p ->
        Box(modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.TopStart) {
            // marcar sends "accion" = the given action plus the profile id, then reloads. For
            // example, marcar("mejorAmigo") posts accion=mejorAmigo with id=id. The lambda is
            // remembered on scope, language, id, profile state and title.
            val opciones = opcionesPerfil(
                p = p,
                en = esp,
                denunciar = denunciar,
                bloquear = bloquear,
                ocultar = ocultar,
                marcar = remember(scope, esp, id, perfil, noSe) { { a: String -> pantallaPerfilPAMandar(scope, noSe, enviando, esp, aviso, id, perfil, error, "accion" to a, "id" to id) } }
            )
            MenuPuntosPA(opciones = opciones)
        }
    }
}

/**
 * Placeholder shown while the profile is null: the failure text with a retry button when error is
 * set, otherwise a spinner.
 */
@Composable
private fun LazyItemScope.perfilItemEstado(
    scope: CoroutineScope,
    accionPendiente: MutableState<Pair<String, String>?>,
    id: String,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>,
    esp: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reading error.value here makes this item recompose when a load fails or is retried.
        if (error.value != null) {
            Text(
                text = error.value.orEmpty(),
                color = Tinta.grisTexto, textAlign = TextAlign.Center
            )
            // pantallaPerfilPACargar clears error before it suspends, so a tap switches this item
            // to the spinner at once; a new failure brings the text back.
            TextButton(
                onClick = remember(scope, accionPendiente, id) { { lanzarReintento(scope, id, accionPendiente, error, datos) } }
            ) {
                Text(text = pantallaTexto(esp, "Reintentar", "Try again"), color = verdeMedioPA)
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
    accionPendiente: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
    datos: MutableState<PerfilPA?>
) {
    // Fire-and-forget: the result reaches the UI only through the datos, error and accionPendiente
    // states.
    scope.launch {
        pantallaPerfilPACargar(id, datos, error, accionPendiente)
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
    mensaje: MutableState<Pair<String, String>?>,
    estadoPerfil: MutableState<PerfilPA?>,
    recarga: MutableState<String?>
): () -> Unit = {
    if (perfil.sigo == true) {
        // Already followed: nothing is sent here; seguirHecho asks to confirm the unfollow.
        seguirHecho.value = true
    } else {
        // sigo false or null sends "seguir" for idPerfil; usuario goes through in the title
        // position of pantallaPerfilPAMandar.
        pantallaPerfilPAMandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "accion" to "seguir", "id" to idPerfil)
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
    mensaje: MutableState<Pair<String, String>?>,
    estadoPerfil: MutableState<PerfilPA?>,
    recarga: MutableState<String?>
): () -> Unit = {
    val estado = perfil.estado

    if (estado == "nuevo" || estado == "aceptar") {
        // Only "nuevo" and "aceptar" send "solicitar"; a tap in "amigo", "pendiente" or any other
        // state does nothing.
        pantallaPerfilPAMandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "accion" to "solicitar", "id" to idPerfil)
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
    estadoPerfil: MutableState<PerfilPA?>,
    idPerfil: String,
    cargando: MutableState<Boolean>,
    seguirHecho: MutableState<Boolean>,
    mensaje: MutableState<Pair<String, String>?>,
    recarga: MutableState<String?>
) {
    // Avatar on the left; name, city, counts, buttons and notice stacked in a column that takes
    // the rest of the width.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top
    ) {
        AvatarPA(perfil.persona, 104.dp)

        Spacer(Modifier.width(18.dp))

        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Prefers the full name and falls back to nombre when completo is null.
            val nombreVisible = perfil.completo ?: perfil.nombre

            Text(
                text = nombreVisible,
                color = Tinta.negro,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // With no city, a fixed line about their activity takes its place.
            val ciudadVisible =
                perfil.ciudad ?: t(enEspanol, "Su actividad en FitXO", "Their activity on FitXO")

            Text(
                text = ciudadVisible,
                color = Tinta.grisTexto,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The counts line appears only when both counts are known.
            if (perfil.seguidores != null && perfil.siguiendo != null) {
                // The singular form is used only for exactly one follower; 0 follows the plural
                // path, giving "0 followers · 3 following".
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

            // While an action is being sent, the spinner replaces the whole button row.
            if (cargando.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Tinta.turquesa,
                    strokeWidth = 2.5.dp
                )
            } else if (perfil.sigo != null) {
                // This row appears only when the follow state is known (sigo non-null); otherwise
                // the capsule further down is offered.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Friends get no follow button, only the friendship button.
                    if (perfil.estado != "amigo") {
                        val textoSeguir =
                            if (perfil.sigo == true) {
                                t(enEspanol, "Siguiendo", "Following")
                            } else {
                                t(enEspanol, "Seguir", "Follow")
                            }
                        val iconoSeguir =
                            if (perfil.sigo == true) Icons.Filled.Check else Icons.Filled.Add
                        // Highlighted only when not yet followed.
                        val seguirAzul = perfil.sigo != true
                        // Keyed on perfil among others, so each reloaded PerfilPA gives a fresh
                        // action that reads the new sigo value.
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

                    // "nuevo" and unknown states also read "Friends" here, but with the add-person
                    // icon and highlighted, as set below.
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
                    // Highlighted exactly in the two states where accionAmistadPerfil sends a
                    // request.
                    val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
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

            // Alternative to the row above for profiles without a follow state: a capsule for the
            // friend request, hidden for friends.
            if (perfil.sigo == null && perfil.estado != "amigo") {
                val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
                // "nuevo" and any unknown state read "Add friend".
                val textoAmigoBoton =
                    when (perfil.estado) {
                        "nuevo" -> t(enEspanol, "Añadir amigo", "Add friend")
                        "pendiente" -> t(enEspanol, "Pendiente", "Pending")
                        "aceptar" -> t(enEspanol, "Aceptar", "Accept")
                        else -> t(enEspanol, "Añadir amigo", "Add friend")
                    }
                val iconoAmigoBoton =
                    if (amigoBotonAzul) Icons.Filled.PersonAdd else Icons.Filled.Schedule

                // Always sends "solicitar"; taps are limited by the capsule, which is clickable
                // only when amigoBotonAzul holds ("nuevo" or "aceptar").
                val accionSolicitud =
                    remember(scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                        {
                            pantallaPerfilPAMandar(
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

            // Returns from the column lambda only, ending the header early when there is no follow
            // notice or the user is already a friend.
            if (perfil.avisoSeguir == null || perfil.estado == "amigo") {
                return@Column
            }

            // The follow notice is shown with a small lock icon in front of it.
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

/**
 * If p is already followed (sigo true) it only raises seguido; otherwise it posts "seguir" for id
 * through pantallaMandar, with idPerfil in the title position and confirmar as the sending flag.
 */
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
    confirmar: MutableState<Boolean>
) {
    if (p.sigo == true) {
        pantallaSetFlag(seguido, true)
    } else {
        pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "seguir", "id" to id))
    }
}

/**
 * Posts "solicitar" only in the "nuevo" and "aceptar" states, with the same argument layout as
 * pantallaSeguirAmigo.
 */
private fun pantallaSolicitarAmigo(
    p: PerfilPA,
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Boolean>
) {
    val estadoActual = p.estado
    if (estadoActual == "nuevo" || estadoActual == "aceptar") {
        pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "solicitar", "id" to id))
    }
}

/**
 * Row with the challenge button, which opens the route from rutaRetarPA, and an optional
 * comparison button.
 */
@Composable
private fun LazyItemScope.pantallaItemRetos(p: PerfilPA, nav: Navegador, id: String, idPerfil: String, en: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // id is the challenge route computed by rutaRetarPA, not a profile id.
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
                // Running wins when both kinds of records exist: gym and running both non-null
                // gives que=correr.
                val ejercicio = if (p.recordsCorrer != null) "correr" else "gym"
                // The profile id is URI-encoded because it goes into the query string.
                nav.abrir("/progreso/amigos/comparar?de=" + Uri.encode(idPerfil) + "&que=$ejercicio")
            }
        }
    }
}

/**
 * Opens the profile route from a coroutine in the given scope.
 */
private fun pantallaAbrirPerfilAmigo(vm: CoroutineScope, navegador: Navegador, id: String) {
    vm.launch { abrirPerfilAmigo(navegador, id) }
}

/**
 * Posts "ocultarAmigo" for id with the same argument layout as the other pantallaMandar wrappers.
 */
private fun pantallaOcultarAmigo(
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Boolean>
) {
    pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "ocultarAmigo", "id" to id))
}

/**
 * Posts "dejarDeSeguir" for id with the same argument layout.
 */
private fun pantallaDejarDeSeguir(
    id: String,
    vm: CoroutineScope,
    idPerfil: String,
    error: MutableState<String?>,
    en: Boolean,
    notice: MutableState<Pair<String, String>?>,
    perfil: MutableState<PerfilPA?>,
    confirmar: MutableState<Boolean>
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
    confirmar: MutableState<Boolean>,
    nombre: String
) {
    // Clears the pending naming request first, which closes its dialog before the post starts.
    pantallaSetMuroPeticion(sugerido, null)
    // The success block runs only when the response has no "error"; a server error or exception
    // becomes the notice inside mandarPerfilPA instead.
    pantallaMandar(vm, idPerfil, error, en, notice, id, perfil, confirmar, arrayOf("accion" to "guardar", "id" to pedir.id, "nombre" to nombre)) { data ->
        val titulo = if (pedir.guardarTipo == "rutina") {
            pantallaTexto(en, "Rutina guardada", "Routine saved")
        } else {
            pantallaTexto(en, "Ruta guardada", "Route saved")
        }
        // The body is the server's "mensaje", or empty when the response lacks one.
        val mensaje = data.s("mensaje")
        pantallaSetPair(notice, titulo to (mensaje.orEmpty()))
    }
}

/**
 * Builds the profile menu in display order. For a friend with marks, not hidden, with entreno
 * given, it returns: best friend, hide, report workout, report user, block. A non-friend with no
 * entreno gets only report user and block.
 */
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
    // Best-friend and hide options need both the friendship and marks enabled on the profile.
    if (p.amigo && p.conMarcas) {
        // A hidden friend offers only "Show", which sends "mostrarAmigo".
        if (p.marca != "oculto") {
            // The label and the action both flip on marca: "mejor" removes with
            // "quitarMejorAmigo", and anything else adds with "mejorAmigo".
            val esMejor = p.marca == "mejor"
            opciones.add(OpcionPA(
                opcionesTexto(en,
                    if (esMejor) "Quitar de mejores amigos" else "Añadir a mejores amigos",
                    if (esMejor) "Remove from best friends" else "Add to best friends"),
                false, true, false
            ) { marcar(if (esMejor) "quitarMejorAmigo" else "mejorAmigo") })
            opciones.add(OpcionPA(
                opcionesTexto(en, "Ocultar a $n", "Hide $n"),
                false, true, false, ocultar
            ))
        } else {
            opciones.add(OpcionPA(opcionesTexto(en, "Mostrar a $n", "Show $n"), false, true, false) { marcar("mostrarAmigo") })
        }
    }
    if (entreno != null) {
        // The fourth flag is true only when options were added before this one.
        opciones.add(OpcionPA(
            opcionesTexto(en, "Denunciar este entreno", "Report this workout"),
            false, true, opciones.isNotEmpty()
        ) {
            denunciar(PedirDenunciaPA("entreno", entreno,
                opcionesTexto(en, "este entreno de $n", "this workout by $n"), n))
        })
    }
    // This item's fourth flag is set only with no workout and earlier options; with a workout,
    // that flag went to the workout item instead.
    opciones.add(OpcionPA(
        opcionesTexto(en, "Denunciar a $n", "Report $n"),
        false, true, entreno == null && opciones.isNotEmpty()
    ) {
        // The Spanish target text is "a <name>", while the English one is the bare name.
        denunciar(PedirDenunciaPA("usuario", p.id, opcionesTexto(en, "a $n", n), n))
    })
    // Block is the only option whose first flag is true, and it is always last.
    opciones.add(OpcionPA(
        opcionesTexto(en, "Bloquear a $n", "Block $n"),
        true, true, false, bloquear
    ))
    return opciones
}

/**
 * Challenge route for friends only; null means no challenge row is shown.
 */
private fun rutaRetarPA(p: PerfilPA): String? {
    if (p.amigo || p.estado == "amigo") {
        // The first entry that is not live (ahora), not the user's own (yo) and has a workout
        // becomes a challenge on that entry; if none matches, the generic challenge list filtered
        // by this person is opened.
        for (m in p.entradas) if (!m.ahora && !m.yo && m.entreno != null) return "/progreso/amigos/retar/${m.id}"
        return "/progreso/retos/amigos?con=${codPA(p.id)}"
    }
    return null
}

/**
 * Pill button whose click is disabled when activo is false; the icon and text switch from green to
 * grey to match.
 */
@Composable
fun CapsulaPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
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
        // The icon and the text use the same tint choice, so they always match.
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

/**
 * Compact button that stays clickable in both states; activo only adds a light green background.
 */
@Composable
fun BotonCompactoPA(texto: String, icono: ImageVector, activo: Boolean, accion: () -> Unit) {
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
 * Card-style button; the text takes all the width left over by the trailing arrow and wraps to at
 * most two lines.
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
    // All drawing depends on entreno; with no workout, only the entry icon shows.
    val entreno = muro.entreno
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
                    // A map with an attached image shows it; without one, the route points are
                    // drawn in the route colour.
                    FotoRedPA(it, Modifier.fillMaxSize())
                } ?: MapaRutaPA(
                    entreno.puntos, Modifier.fillMaxSize(), entreno.colorRuta,
                )
            // Reached when there is no workout or its piece list is empty.
            null ->
                Icon(
                    iconoSF(muro.icono), contentDescription = null,
                    tint = Tinta.turquesaClaro, modifier = Modifier.size(40.dp),
                )
        }

        // Skipped for null or empty cifras, so no empty badge is drawn.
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

// ---------------------------------------------------------------------------------------------------------
// El perfil entero y sus envíos
// ---------------------------------------------------------------------------------------------------------

/** Carga el perfil de [id] en [p]: borra antes el fallo y el aviso, y deja en [fallo] el motivo si no se puede. */
internal suspend fun pantallaPerfilPACargar(id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>, aviso: MutableState<Pair<String, String>?>) {
    fallo.value = null
    aviso.value = null
    try {
        // The id goes into the query through codPA.
        val r = Red.get("api/movil/amigos?perfil=" + codPA(id))
        // A response that does not parse is turned into an exception whose message is the server
        // "error", so that text becomes the failure reason.
        p.value = PerfilPA.de(r) ?: throw IllegalStateException(r.s("error"))
    } catch (e: Exception) {
        // On failure p keeps its previous value; a null message (no server "error" and no
        // exception text) falls back to the generic retry text.
        fallo.value = e.message ?: t(Idioma.en(Red.contexto), "Inténtalo otra vez en un momento.", "Try again in a moment.")
    }
}

/** Manda una acción de amigos desde el perfil y lo vuelve a cargar. Un `error` del servidor (o un
 *  fallo de red) sale en [aviso] con el título [noSe]; si no, [luego] recibe la respuesta. */
internal fun mandarPerfilPA(
    alcance: CoroutineScope, noSe: String, enviando: MutableState<Boolean>, en: Boolean,
    aviso: MutableState<Pair<String, String>?>, id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>,
    pares: Array<out Pair<String, Any?>>, luego: (JsonObject) -> Unit = {},
) {
    // Set before launching, so the spinner shows on the very next frame.
    enviando.value = true
    alcance.launch {
        try {
            val r = Red.post("api/movil/amigos", Red.obj(*pares))
            val error = r.s("error")
            // Only one of the two happens: a server error fills the notice, and luego runs only on
            // success.
            if (error != null) aviso.value = noSe to error else luego(r)
        } catch (e: Exception) {
            // Covers both network failures and exceptions thrown inside luego.
            aviso.value = noSe to (e.message ?: t(en, "Comprueba la conexión.", "Check your connection."))
        }
        // The profile reloads whatever the outcome of the post.
        try {
            // A response that does not parse leaves p unchanged without reporting anything; only
            // an exception fills fallo.
            PerfilPA.de(Red.get("api/movil/amigos?perfil=" + codPA(id)))?.let { p.value = it }
        } catch (e: Exception) {
            // A reload failure only sets fallo; screens that branch on p keep showing the previous
            // profile.
            fallo.value = e.message
        }
        // Reset after both steps, so the spinner covers the post and the reload.
        enviando.value = false
    }
}

/**
 * Vararg adapter over mandarPerfilPA, so callers can write the pairs inline.
 */
internal fun pantallaPerfilPAMandar(
    alcance: CoroutineScope, noSe: String, enviando: MutableState<Boolean>, en: Boolean,
    aviso: MutableState<Pair<String, String>?>, id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>,
    vararg pares: Pair<String, Any?>, luego: (JsonObject) -> Unit = {},
) = mandarPerfilPA(alcance, noSe, enviando, en, aviso, id, p, fallo, pares, luego)

/**
 * Same as mandarPerfilPA with the error state moved before the sending flag; each wrapper above
 * relies on this order.
 */
private fun pantallaMandar(
    vm: CoroutineScope, noSe: String, error: MutableState<String?>, en: Boolean, notice: MutableState<Pair<String, String>?>,
    id: String, perfil: MutableState<PerfilPA?>, enviando: MutableState<Boolean>, pares: Array<out Pair<String, Any?>>,
    luego: (JsonObject) -> Unit = {},
) = mandarPerfilPA(vm, noSe, enviando, en, notice, id, perfil, error, pares, luego)

/**
 * Tiny setters and text helpers used by the wrappers above; the text helpers only pick between the
 * Spanish and English strings.
 */
private fun pantallaSetFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun pantallaSetPair(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
private fun pantallaSetMuroPeticion(s: MutableState<Pair<EntradaMuro, PeticionNombrePA>?>, v: Pair<EntradaMuro, PeticionNombrePA>?) { s.value = v }
private fun pantallaTexto(en: Boolean, es: String, ing: String) = t(en, es, ing)
private fun opcionesTexto(en: Boolean, es: String, ing: String) = t(en, es, ing)
/**
 * The id is inserted into the path as given.
 */
private fun abrirPerfilAmigo(nav: Navegador, id: String) = nav.abrir("/amigos/perfil/$id")

/** El perfil de un amigo: cabecera con su menú, sus datos y botones, retar y récords, y debajo su
 *  actividad (en lista o en cuadrícula, con sus rutas) o los retos que compartís. */
@Composable
fun PerfilUnificado(
    perfil: PerfilPA, onAccion: (PedirDenunciaPA) -> Unit, navegador: Navegador, onBloquear: () -> Unit,
    onOcultar: () -> Unit = {}, onDejarDeSeguir: () -> Unit = {}, onGuardar: (EntradaMuro) -> Unit = {},
    p: MutableState<PerfilPA?>, aviso: MutableState<Pair<String, String>?>, fallo: MutableState<String?>,
    tipos: List<TipoReaccion> = TipoReaccion.deSerie,
) {
    val en = Idioma.en(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Separate from the screen's own cargando flag, so the header spinner follows only actions
    // sent from here.
    val enviando = remember { mutableStateOf(false) }
    val seguirHecho = remember { mutableStateOf(false) }
    val verRetos = remember { mutableStateOf(false) }
    val cuadricula = remember { mutableStateOf(false) }
    val noSe = t(en, "No se ha podido", "Couldn't do it")
    // Tocar «Siguiendo» pide confirmar antes de dejar de seguir.
    if (seguirHecho.value) LaunchedEffect(Unit) { seguirHecho.value = false; onDejarDeSeguir() }
    // The 110 dp bottom padding keeps the last item clear of whatever overlays the bottom of the
    // screen.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Menu header first; the marks it sends reload into the shared profile state p.
        item { perfilItemCabecera(navegador, perfil, en, scope, perfil.id, noSe, p, onAccion, onOcultar, onBloquear, aviso, enviando, fallo) }
        // noSe is passed in the usuario slot and fallo as recarga, so follow and request errors
        // use the "Couldn't do it" title.
        item { cabeceraPerfil(perfil, scope, en, noSe, p, perfil.id, enviando, seguirHecho, aviso, fallo) }
        // The challenge row only appears when rutaRetarPA returns a route, meaning the person is a
        // friend.
        rutaRetarPA(perfil)?.let { r -> item { pantallaItemRetos(perfil, navegador, r, perfil.id, en) } }
        // Each records button appears only for the kind that has records; with both present they
        // share the width.
        if (perfil.recordsGym != null || perfil.recordsCorrer != null) item {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                perfil.recordsGym?.let { BotonRecordsPA(it, Modifier.weight(1f)) { navegador.abrir("/amigos/records/${perfil.id}?que=gym") } }
                perfil.recordsCorrer?.let { BotonRecordsPA(it, Modifier.weight(1f)) { navegador.abrir("/amigos/records/${perfil.id}?que=correr") } }
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // Index 0 is activity and 1 is challenges; the selection is stored as a
                    // Boolean.
                    BarraSeleccion(listOf(t(en, "Actividad", "Activity"), t(en, "Retos", "Challenges")), if (verRetos.value) 1 else 0) { verRetos.value = it == 1 }
                }
                // The list/grid toggle exists only on the activity tab, and its content
                // description names the view it switches to.
                if (!verRetos.value) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.7f)).clickable { cuadricula.value = !cuadricula.value },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(if (cuadricula.value) Icons.AutoMirrored.Filled.List else Icons.Filled.GridView,
                            if (cuadricula.value) t(en, "Ver en lista", "List view") else t(en, "Ver en cuadrícula", "Grid view"), tint = Tinta.negro)
                    }
                }
            }
        }
        if (verRetos.value) {
            // Server text first; otherwise friends get a hint pointing at the challenge button and
            // others a plain "none in common".
            if (perfil.retos.isEmpty()) item {
                VacioPA(perfil.retosTexto ?: if (perfil.amigo) t(en, "Aún no tenéis ningún reto juntos. Toca «Retar a ${perfil.corto}» para empezar uno.", "You don't have any challenges together yet. Tap \"Challenge ${perfil.corto}\" to start one.")
                else t(en, "No tenéis retos en común.", "You have no challenges in common."))
            }
            // Each challenge needs a "ruta" string, since the !! throws without one.
            items(perfil.retos) { r -> Box(Modifier.padding(horizontal = 16.dp)) { TarjetaRetoEnCursoPA(r) { navegador.abrir(r.s("ruta")!!) } } }
        } else {
            // Routes are listed above the activity when there are any, in both list and grid
            // views.
            if (perfil.rutas.isNotEmpty()) {
                item { Text(t(en, "Sus rutas", "Their routes"), Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, fontSize = 17.sp) }
                items(perfil.rutas) { r ->
                    Row(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Tinta.tarjeta).padding(12.dp)) {
                        Text(r.s("nombre") ?: "", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Always formatted with a Spanish locale whatever the app language: 12.34
                        // shows as "12,3 km".
                        r.d("km")?.let { Text(String.format(java.util.Locale("es", "ES"), "%.1f km", it), color = Tinta.grisTexto, fontSize = 15.sp) }
                    }
                }
            }
            if (cuadricula.value) {
                // Two entries per grid row: 5 entries give 3 rows, the last holding one.
                val filas = perfil.entradas.chunked(2)
                // Grid rows have no keys, while the list below keys each card by entry id.
                items(filas.size, itemContent = ItemFilaMuros(filas, navegador))
            } else items(perfil.entradas, key = { it.id }) { e ->
                Box(Modifier.padding(horizontal = 16.dp)) {
                    // Reactions and comments are routed through the profile-aware handlers so that
                    // sending them reloads p.
                    TarjetaMuroPA(e, tipos, navegador.abrir, null,
                        alReaccionar = PantallaPerfilPaReaccion(perfil, e, p, scope, noSe, enviando, en, aviso, perfil.id, fallo)::invoke,
                        alComentar = PantallaPerfilPaAplaudir(e, scope, noSe, enviando, en, aviso, perfil.id, p, fallo)::invoke,
                        opcionesExtra = buildList {
                            // The save option, when the entry offers one, is disabled once already
                            // saved.
                            e.guardarTexto?.let { add(OpcionPA(it, activa = !e.guardarHecho) { onGuardar(e) }) }
                            // A live entry (ahora) passes null as the workout, so its menu offers
                            // no workout report.
                            addAll(opcionesPerfil(perfil, en, onAccion, onBloquear, onOcultar, e.id.takeIf { !e.ahora },
                                EnviarAccionAmigo(perfil.id, scope, noSe, enviando, en, aviso, p, fallo)))
                        })
                }
            }
            // Drawn after the (empty) list with the server's text or a generic line.
            if (perfil.entradas.isEmpty()) item {
                VacioPA(perfil.texto ?: t(en, "Estos días no hay entrenos suyos que puedas ver.", "There are no workouts of theirs you can see right now."))
            }
        }
    }
}

/** Hoja para denunciar a una persona o un entreno: el motivo y, si se quiere, un texto. */
@Composable
fun HojaDenunciaPA(pedido: PedirDenunciaPA, cerrar: () -> Unit, enviado: (String) -> Unit) {
    val en = Idioma.en(LocalContext.current)
    val scope = rememberCoroutineScope()
    // The first value of each pair is the code sent to the server; the second is the label shown.
    val motivos = listOf(
        "spam" to t(en, "Spam o publicidad", "Spam or advertising"),
        "ofensivo" to t(en, "Contenido ofensivo", "Offensive content"),
        "acoso" to t(en, "Acoso", "Harassment"),
        "falso" to t(en, "Perfil o datos falsos", "Fake profile or data"),
        "otro" to t(en, "Otro motivo", "Other reason"),
    )
    // Null until a reason is picked; motivo != null is what BotonNegro receives as its third
    // argument.
    var motivo by remember { mutableStateOf<String?>(null) }
    var texto by remember { mutableStateOf("") }
    var enviando by remember { mutableStateOf(false) }
    var fallo by remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = cerrar, containerColor = Tinta.papel) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t(en, "Denunciar ${pedido.que}", "Report ${pedido.que}"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            for ((k, nombre) in motivos) {
                Row(Modifier.fillMaxWidth().clickable { motivo = k }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = motivo == k, onClick = { motivo = k })
                    Text(nombre, fontSize = 16.sp)
                }
            }
            OutlinedTextField(texto, { texto = it }, Modifier.fillMaxWidth(), label = { Text(t(en, "Cuéntanos más (opcional)", "Tell us more (optional)")) })
            fallo?.let { Text(it, color = Tinta.mal, fontSize = 13.sp) }
            // Clears any earlier error before sending.
            BotonNegro(t(en, "Enviar denuncia", "Send report"), enviando, motivo != null) {
                enviando = true
                fallo = null
                scope.launch {
                    try {
                        // The optional text is trimmed; the report target comes from the request's
                        // tipo and objeto.
                        val r = Red.post("api/movil/amigos", Red.obj("accion" to "denunciar", "tipo" to pedido.tipo, "id" to pedido.objeto, "motivo" to motivo, "texto" to texto.trim()))
                        val error = r.s("error")
                        // A server error stays inside the sheet; success hands the server message
                        // or a default line to enviado.
                        if (error != null) fallo = error else enviado(r.s("mensaje") ?: t(en, "Denuncia enviada", "Report sent"))
                    } catch (e: Exception) {
                        fallo = e.message ?: t(en, "Comprueba la conexión.", "Check your connection.")
                    }
                    // Reset after either outcome, since both paths above catch their failures.
                    enviando = false
                }
            }
        }
    }
}
