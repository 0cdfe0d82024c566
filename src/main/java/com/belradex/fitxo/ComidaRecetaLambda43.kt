package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// "Quitar este producto": leyendo los campos del cuadro, si se ha escrito
// otro producto sin aceptar, ése se quita y la línea de detrás se queda;
// si no, saca la línea de la receta.
// SE EJECUTA: usuario pulsa "Quitar este producto"
private fun onEliminar(
    scope: CoroutineScope, context: Context,
    buscar: MutableState<String>, modo: MutableState<String>,
    buscarMarca: MutableState<String>, areaTeclado: MutableState<Alimento?>,
    resultados: MutableState<List<Alimento>>, fallo: MutableState<String?>,
    nombre: MutableState<String>,
    linea: LineaReceta,
    marca: MutableState<String>, cantidad: MutableState<String>,
    kcal: MutableState<String>, proteinas: MutableState<String>, grasas: MutableState<String>,
) {
    // Each press clears only the first non-blank field, in order search, brand, quantity, name;
    // whitespace-only counts as blank. The line goes only when all four are blank.
    when {
        buscar.value.isNotBlank() -> {
            // Clearing the search also drops its results and error, so no stale matches stay.
            buscar.value = ""; resultados.value = emptyList(); fallo.value = null
        }
        marca.value.isNotBlank() -> marca.value = ""
        cantidad.value.isNotBlank() -> cantidad.value = ""
        nombre.value.isNotBlank() -> nombre.value = ""
        else -> eliminarLinea(scope, context, buscar, modo, buscarMarca, areaTeclado, resultados, fallo, linea)
    }
}
