/*
 * Renders one option of a rest-duration picker as a lazy list item. The seconds value at `index`
 * is shown as m:ss, in bold turquoise when it equals the exercise's stored "descansoS". Tapping it
 * closes the picker by clearing `eligeDescanso`, then sends a "descansoEjercicio" action with the
 * exercise id and seconds through `AccionesSesion.mandar`.
 */
package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Fila del selector de descanso: resalta la duración elegida y envía, al tocarla, la elección. */
@Composable
internal fun LazyItemScope.tarjetaEjercicioDescanso(index: Int, items: List<Int>, e: JsonObject, a: AccionesSesion, eid: String, eligeDescanso: MutableState<Boolean>) {
    // `index` must lie within `items`; an out-of-range index throws.
    val valor = items[index]
                                                        // A missing "descansoS" counts as 60 seconds, so the
                                                        // 1:00 option is highlighted when nothing is stored.
                                                        val elegido = (entero(e, "descansoS") ?: 60) == valor
                                                        // Example: 90 seconds gives 90/60 = 1 and 90%60 =
                                                        // 30, shown as 1:30.
                                                        Text(
                                                            String.format("%d:%02d", valor / 60, valor % 60),
                                                            fontSize = 17.sp,
                                                            fontWeight = if (elegido) FontWeight.Bold else FontWeight.Normal,
                                                            color = if (elegido) Tinta.turquesa else Tinta.negro,
                                                            modifier = Modifier.fillMaxWidth()
                                                                .clickable { eligeDescanso.value = false; a.mandar(mapOf("accion" to "descansoEjercicio", "exerciseId" to eid, "segundos" to valor), false) }
                                                                .padding(vertical = 10.dp)
                                                        )
}
