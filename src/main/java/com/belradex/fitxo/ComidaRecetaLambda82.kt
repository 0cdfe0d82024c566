package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// "Guardar": comprueba lo escrito; si algo no cuadra, marca el fallo y no
// guarda nada. Un alimento recién creado pide antes confirmar cómo se
// guarda; si no, el cuadro se cierra.
// SE EJECUTA: usuario pulsa Guardar
private fun onGuardar(
    nombre: MutableState<String>, scope: CoroutineScope, context: Context, onVolver: () -> Unit,
    navegador: Navegador,
    marca: MutableState<String>,
    porciones: MutableState<String>, buscar: MutableState<String>,
    kcal: MutableState<String>, proteinas: MutableState<String>,
    grasas: MutableState<String>, carbs: MutableState<String>,
    linea: LineaReceta,
    fallo: MutableState<Boolean>, guardarCon: MutableState<Boolean>,
    avisoFoto: MutableState<String?>, foto: MutableState<String?>,
) {
    val mensaje = LineaEditarLogica.mensajeGuardar(
        nombre.value, marca.value, porciones.value, buscar.value, kcal.value,
        proteinas.value, grasas.value, carbs.value,
    )
    // Any message blocks saving; only the flag is set, the message text is not kept.
    if (mensaje != null) {
        fallo.value = true
        return
    }
    // A Verde line with idAlimento 0 is a food not yet stored; it asks how to save instead of
    // closing.
    val recien = linea is LineaReceta.Verde && linea.idAlimento == 0
    // The photo notice is set only for a new food; otherwise any earlier notice is cleared.
    avisoFoto.value = if (recien) foto.value else null
    if (recien) {
        guardarCon.value = true
    } else {
        onVolver()
    }
}
