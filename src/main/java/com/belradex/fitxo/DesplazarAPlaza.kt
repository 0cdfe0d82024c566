package com.belradex.fitxo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.serialization.json.JsonObject

/** Anima [desliza] para centrar el elemento de [p] (buscado por su `id` en [sitios]) en el
 *  ancho visible [ancho]. No hace nada si no hay sitio o el ancho aún no se midió. */
internal suspend fun desplazarAPlaza(
    sitios: Map<String, Pair<Int, Int>>,
    p: JsonObject,
    desliza: ScrollState,
    ancho: MutableIntState,
) {
    val (x, w) = sitios[p.s("id")] ?: return
    if (ancho.intValue <= 0) return
    // Centers the item: x=300, w=100, ancho=400 gives 300+50-200=150, then clamped to 0..maxValue.
    val objetivo = (x + w / 2 - ancho.intValue / 2).coerceIn(0, desliza.maxValue)
    desliza.animateScrollTo(objetivo)
}
