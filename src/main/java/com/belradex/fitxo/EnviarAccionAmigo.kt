/*
 * Builds a callback that hands each accion string, with the captured id, to pantallaPerfilPAMandar
 * as "accion" and "id" pairs.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun EnviarAccionAmigo(id: String, alcance: CoroutineScope, noSe: String, enviando: MutableState<Boolean>, en: Boolean, aviso: MutableState<Pair<String, String>?>, p: MutableState<PerfilPA?>, fallo: MutableState<String?>): (String) -> Unit = { accion -> pantallaPerfilPAMandar(alcance, noSe, enviando, en, aviso, id, p, fallo, "accion" to accion, "id" to id) }
