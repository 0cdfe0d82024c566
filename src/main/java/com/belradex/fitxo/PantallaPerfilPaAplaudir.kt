/*
 * Sends the action "aplaudir" for e through mandarPerfilPA, together with the scope, strings, flag
 * and the enviando, aviso, p and fallo holders.
 */
package com.belradex.fitxo

internal class PantallaPerfilPaAplaudir(
    val e: com.belradex.fitxo.EntradaMuro,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val noSe: String,
    val enviando: androidx.compose.runtime.MutableState<Boolean>,
    val en: Boolean,
    val aviso: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    val id: String,
    val p: androidx.compose.runtime.MutableState<com.belradex.fitxo.PerfilPA?>,
    val fallo: androidx.compose.runtime.MutableState<String?>,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // The request is two pairs, accion and then id, with e.id read at each call; unlike the
        // reaction handler, p is not changed before sending.
        mandarPerfilPA(alcance, noSe, enviando, en, aviso, id, p, fallo, arrayOf("accion" to "aplaudir", "id" to e.id))
    }
}
