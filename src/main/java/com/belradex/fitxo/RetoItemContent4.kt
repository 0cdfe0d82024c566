package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda
import kotlinx.serialization.json.JsonObject

/** Contenido de cada reto en curso en la lista del perfil. */
class RetoItemContent4(
    private val retosActivos: List<Any?>,
    private val nav: Navegador,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Every element of retosActivos must be a JsonObject, or the cast throws.
     */
    private val contenido: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val it = retosActivos[index] as JsonObject
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The click handler is rebuilt only when the item or nav changes.
            TarjetaRetoEnCursoPA(it, remember(it, nav) { RetoItemClick1(it, nav) })
        }
    }

    // La lambda componible se compila con el Composer y el valor changed como parámetros extra.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (contenido as Function4<LazyItemScope, Int, Composer, Int, Unit>)(lazyItemScope, index, composer, changed)
    }
}
