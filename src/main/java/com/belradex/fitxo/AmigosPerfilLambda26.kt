/*
 * Holds everything one profile list item needs and, each time Compose runs the item content, hands
 * it all to itemPerfilPA, followed by the item scope, composer and int it receives. Seven
 * arguments share the type MutableState<*>, so their order here must match the callee's
 * parameters, because a swap would still compile.
 */
package com.belradex.fitxo

// Contenido de un elemento de la lista del perfil.
class AmigosPerfilLambda26(
    val nav: com.belradex.fitxo.Navegador,
    val quien: com.belradex.fitxo.PerfilPA?,
    val en: Boolean,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val noSe: String,
    val estado: androidx.compose.runtime.MutableState<*>,
    val id: String,
    val estado1: androidx.compose.runtime.MutableState<*>,
    val estado2: androidx.compose.runtime.MutableState<*>,
    val estado3: androidx.compose.runtime.MutableState<*>,
    val estado4: androidx.compose.runtime.MutableState<*>,
    val estado5: androidx.compose.runtime.MutableState<*>,
    val estado6: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function3<androidx.compose.foundation.lazy.LazyItemScope?, androidx.compose.runtime.Composer?, Int, Any?> {
    override fun invoke(p1: androidx.compose.foundation.lazy.LazyItemScope?, p2: androidx.compose.runtime.Composer?, p3: Int): Any? {
        // The state holders are references, so the callee reads their current values rather than
        // values frozen at construction.
        return itemPerfilPA(nav, quien, en, alcance, noSe, estado, id, estado1, estado2, estado3, estado4, estado5, estado6, p1, p2, p3)
    }
}
