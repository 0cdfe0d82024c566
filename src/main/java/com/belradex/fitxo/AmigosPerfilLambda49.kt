/*
 * Carries the navigator, profile, scope, flag, strings and twelve state holders into cajaEntradaPA
 * each time Compose runs the box content, then appends the box scope, the composer and the int it
 * is given.
 */
package com.belradex.fitxo

// Contenido de la caja que muestra una entrada del muro.
class AmigosPerfilLambda49(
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
    val estado7: androidx.compose.runtime.MutableState<*>,
    val estado8: androidx.compose.runtime.MutableState<*>,
    val estado9: androidx.compose.runtime.MutableState<*>,
    val estado10: androidx.compose.runtime.MutableState<*>,
    val estado11: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.BoxScope?, androidx.compose.runtime.Composer?, Int, Any?> {
    /**
     * it, p2 and p3 come straight from the caller and are passed through unchanged, null included.
     */
    override fun invoke(it: androidx.compose.foundation.layout.BoxScope?, p2: androidx.compose.runtime.Composer?, p3: Int): Any? {
        // The twelve MutableState<*> arguments share one erased type, so a reordering still
        // compiles; keep them matched to the parameters of cajaEntradaPA.
        return cajaEntradaPA(nav, quien, en, alcance, noSe, estado, id, estado1, estado2, estado3, estado4, estado5, estado6, estado7, estado8, estado9, estado10, estado11, it, p2, p3)
    }
}
