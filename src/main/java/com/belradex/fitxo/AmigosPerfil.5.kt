package com.belradex.fitxo

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
