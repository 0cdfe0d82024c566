/*
 * Builds a coroutine block that reloads the profile through the same pantallaPerfilPACargar call
 * that CargarPerfil makes.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private fun RecargarPerfil(id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>, aviso: MutableState<Pair<String, String>?>): suspend CoroutineScope.() -> Unit = { pantallaPerfilPACargar(id, p, fallo, aviso) }
