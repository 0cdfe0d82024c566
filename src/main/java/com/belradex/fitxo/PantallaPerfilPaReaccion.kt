/*
 * Order matters here: the new profile is stored in p before mandarPerfilPA is called with p and
 * the three request pairs.
 */
package com.belradex.fitxo

// Aplica la reacción a la entrada en el perfil local y la envía.
internal class PantallaPerfilPaReaccion(
    val quien: com.belradex.fitxo.PerfilPA,
    val e: com.belradex.fitxo.EntradaMuro,
    val p: androidx.compose.runtime.MutableState<com.belradex.fitxo.PerfilPA?>,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val noSe: String,
    val enviando: androidx.compose.runtime.MutableState<Boolean>,
    val en: Boolean,
    val aviso: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    val id: String,
    val fallo: androidx.compose.runtime.MutableState<String?>,
) : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(tipo: kotlin.String) {
        // The new list is built from the captured quien. With entries [a, b, c] and e.id equal to
        // b's id, the result is [a, b.tocar(tipo), c]; with no match, it is an unchanged copy.
        p.value = quien.copy(entradas = quien.entradas.map { x -> if (x.id == e.id) x.tocar(tipo) else x })
        mandarPerfilPA(alcance, noSe, enviando, en, aviso, id, p, fallo, arrayOf("accion" to "reaccionar", "id" to e.id, "tipo" to tipo))
    }
}
