/*
 * Holds the profile, navigator, scope, flag, strings and twelve state holders. When invoked with a
 * lazy list scope, it passes all of them, and then that scope, to listaPerfilPA.
 */
package com.belradex.fitxo

// Contenido de la lista perezosa del perfil.
class AmigosPerfilLambda37(
    val quien: com.belradex.fitxo.PerfilPA?,
    val nav: com.belradex.fitxo.Navegador,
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
    val estado7: androidx.compose.runtime.MutableState<*>,
    val estado8: androidx.compose.runtime.MutableState<*>,
    val estado9: androidx.compose.runtime.MutableState<*>,
    val estado10: androidx.compose.runtime.MutableState<*>,
    val estado11: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope?, Any?> {
    /**
     * The scope arrives nullable and is forwarded without a check, so any null handling is left to
     * listaPerfilPA.
     */
    override fun invoke(it: androidx.compose.foundation.lazy.LazyListScope?): Any? {
        // The twelve MutableState<*> arguments look alike to the compiler, so keep estado through
        // estado11 in this order or each state is bound to the wrong parameter.
        return listaPerfilPA(quien, nav, en, alcance, noSe, estado, id, estado1, estado2, estado3, estado4, estado5, estado6, estado7, estado8, estado9, estado10, estado11, it)
    }
}
