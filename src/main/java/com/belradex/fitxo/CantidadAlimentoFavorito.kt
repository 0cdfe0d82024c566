package com.belradex.fitxo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun cantidadAlimentoFavorito(
  favoritoCambiado: () -> Unit,
  poner: Boolean,
  x: JsonObject,
  gramos: MutableFloatState,
  favorito: MutableState<Boolean?>,
) {
  // gramos is sent only when adding a favourite with a positive amount, truncated to whole grams
  // (152.7 → 152); otherwise null.
  val respuesta = runCatching { Red.post("api/movil/anadir", Red.obj("accion" to "favorito", "foodId" to
      x.s("id"), "poner" to poner, "gramos" to
      if (poner && gramos.floatValue > 0f)
          gramos.floatValue.toInt() else null)) }.getOrNull()
  // The local flag is reverted when the call fails or the server reports an error.
  if (respuesta != null && respuesta.s("error") == null) favoritoCambiado() else
      favorito.value = !poner
}
