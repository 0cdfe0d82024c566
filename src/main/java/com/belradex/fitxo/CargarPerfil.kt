package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps pantallaPerfilPACargar as a suspend block to launch in a coroutine scope.
 */
private fun CargarPerfil(id: String, p: MutableState<PerfilPA?>, fallo: MutableState<String?>, aviso: MutableState<Pair<String, String>?>): suspend CoroutineScope.() -> Unit = { pantallaPerfilPACargar(id, p, fallo, aviso) }
