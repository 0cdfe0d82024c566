package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// "Aceptar": arma la línea con lo escrito, la pone en la receta en lugar de
// la anterior y cierra el cuadro.
// SE EJECUTA: usuario pulsa Aceptar
private fun onAceptar(
    scope: CoroutineScope, context: Context, onCerrar: () -> Unit, linea: LineaReceta,
    nombre: MutableState<String>, marca: MutableState<String>,
    cantidad: MutableState<String>, buscar: MutableState<String>,
    kcal: MutableState<String>, proteinas: MutableState<String>, grasas: MutableState<String>,
    carbs: MutableState<String>, sal: MutableState<String>, fibra: MutableState<String>,
    curado: MutableState<Boolean>, lineas: MutableState<List<LineaReceta>>,
) {
    val actualizada = LineaEditarLogica.aplicarDatos(
        linea, nombre.value, marca.value, cantidad.value,
        buscar.value, kcal.value, proteinas.value,
        grasas.value, carbs.value, sal.value, fibra.value,
        curado.value,
    )
    // Replaces by id, keeping the line's position; if no line has that id the list stays unchanged
    // and the edit is dropped.
    lineas.value = lineas.value.map { if (it.id == linea.id) actualizada else it }
    // Closes only after the list has been updated.
    onCerrar()
}
