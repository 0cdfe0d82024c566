/*
 * Adapts a box content callback to retosContenido. On each call it passes the stored navigator,
 * coroutine scope and shared notice, data, failure and busy state, plus the box scope, composer
 * and change flags.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class AmigosRetosLambda(val navegador: Navegador, val scope: CoroutineScope, val aviso: MutableState<String?>, val ruta: String, val datos: MutableState<JsonObject>, val fallo: MutableState<String>, val ocupado: MutableState<Boolean>) : (BoxScope, Composer, Int) -> Any? {
    override fun invoke(
        boxScope: BoxScope,
        composer: Composer,
        changed: Int
    ): Any? = retosContenido(
        navegador,
        scope,
        aviso,
        ruta,
        datos,
        fallo,
        ocupado,
        boxScope,
        composer,
        changed
    )
}
