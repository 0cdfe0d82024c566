/*
 * Bundles the values captured by the route screen's box content into an object that Compose can
 * call as a (BoxScope, Composer, Int) lambda. Each call passes every stored field unchanged to
 * esquiRutaContenido, followed by the box scope, composer and change flags, and returns that
 * call's result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Contenido de caja de la pantalla de ruta, con los valores que captura. */
class EsquiRutaContenidoLambda(
    val navegador: Navegador,
    val destino: EsquiRutaLogica.Destino,
    val opcion1: Boolean,
    val opcion2: Boolean,
    val texto: String,
    val contexto: Context,
    val ambito: CoroutineScope,
    val lanzador: ManagedActivityResultLauncher<*, *>,
    val estado1: MutableState<*>,
    val estado2: MutableState<*>,
    val estado3: MutableState<*>,
    val estado4: MutableState<*>,
    val estado5: MutableState<*>,
    val estado6: MutableState<*>,
    val estado7: MutableState<*>,
    val estado8: MutableState<*>,
    val estado9: MutableState<*>,
    val estado10: MutableState<*>
) : (BoxScope, Composer, Int) -> Any? {
    /**
     * Argument order must follow esquiRutaContenido's parameters; since the ten states are all
     * MutableState<*>, swapping two would still compile.
     */
    override fun invoke(caja: BoxScope, composer: Composer, cambios: Int): Any? =
        esquiRutaContenido(navegador, destino, opcion1, opcion2, texto, contexto, ambito, lanzador, estado1, estado2, estado3, estado4, estado5, estado6, estado7, estado8, estado9, estado10, caja, composer, cambios)
}
