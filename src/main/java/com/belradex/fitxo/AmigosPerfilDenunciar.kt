/*
 * Sends a report about a friend. It clears the pending report request and sets the notice to a
 * sent title plus enviadoTexto before the send starts. It then launches enviarDenunciaAmigo in vm
 * with the login, pending-name and notice states.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    pantallaSetDenuncia(pedir, null)
    pantallaSetPair(notice, pantallaTexto(en, "Denuncia enviada", "Report sent") to enviadoTexto)
    vm.launch { enviarDenunciaAmigo(id, logueado, pendientes, notice) }
}
