package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Envía el texto del cuadro para analizarlo en segundo plano; las líneas
// recibidas se juntan en la receta con lo que hubiera.
// SE EJECUTA: usuario acaba de enviar texto en el cuadro
internal fun onTextoEnviado(
    scope: CoroutineScope, context: Context,
    haciendo: MutableState<String?>, ocupado: MutableState<Boolean>,
    fallo: MutableState<String?>, lineas: MutableState<List<LineaReceta>>,
    texto: String,
) {
    // Launched so the network analysis never blocks the caller; this returns before any lines
    // arrive.
    scope.launch {
        analizarTexto(context, texto, haciendo, ocupado, fallo, lineas)
    }
}
