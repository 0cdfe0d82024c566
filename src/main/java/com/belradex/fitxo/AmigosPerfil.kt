package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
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
