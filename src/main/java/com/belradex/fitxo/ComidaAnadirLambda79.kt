/*
 * Has the shape of a Compose content lambda for a Box: calling it with the BoxScope, Composer and
 * change flags runs comidaAnadirContenido with the captured context, navigator, scope, data, icons
 * and UI state.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds references to shared MutableState objects rather than copies, so the content and the code
 * that built this object read the same values.
 */
class ComidaAnadirLambda79(
  val context: Context,
  val navegador: Navegador,
  val scope: CoroutineScope,
  val p: JsonObject,
  val icono: Map<String, ImageVector>,
  val informe: MutableState<JsonObject?>,
  val recetas: MutableState<List<JsonObject>>,
  val metaEditada: MutableState<Int?>,
  val cargando: MutableState<Boolean>,
  val vistaActual: MutableState<DatosDiario?>,
  val menu: MutableState<Boolean>,
  val categoria: MutableState<String>,
  val preview: MutableState<Boolean>,
  val misTemplates: MutableState<List<String>?>,
) : Function3<BoxScope, Composer, Int, Unit> {
  public override fun invoke(
    boxScope: BoxScope,
    composer: Composer,
    changed: Int,
  ) {
    // The Composer and the changed bitmask are passed through unchanged, because Compose uses them
    // to track this call during recomposition.
    comidaAnadirContenido(context, navegador, scope, p, icono,
        informe, recetas, metaEditada, cargando,
        vistaActual, menu, categoria, preview,
        misTemplates, boxScope, composer, changed)
  }
}
