package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Hora actual en segundos.
fun ahora() = System.currentTimeMillis() / 1000

// El envío: `mandar` devuelve el error (o null); con error lo deja en `fallo`,
// si no llama a `luego` y, si `cerrarLuego`, cierra.
private fun CoroutineScope.enviar(
    mandar: suspend (JsonObject) -> String?,
    cerrar: () -> Unit,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String>,
    cuerpo: JsonObject,
    cerrarLuego: Boolean = true,
    luego: () -> Unit = {}
) {
    // The send runs in the given scope, so the caller returns at once while `mandar` suspends.
    launch {
        ocupado.value = true
        val ok = mandar(cuerpo)
        // Cleared before the result is checked, so both the error and the success path leave
        // `ocupado` false.
        ocupado.value = false
        // A non-null result is the error text; on error neither `luego` nor `cerrar` runs, so the
        // form stays open showing the message.
        if (ok != null) fallo.value = ok else { luego(); if (cerrarLuego) cerrar() }
    }
}

// Un taco: título opcional en mayúsculas arriba, tarjeta blanca con el contenido
// y pie opcional debajo.
@Composable
private fun Seccion(
    titulo: String?,
    pie: String? = null,
    contenido: @Composable () -> Unit
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (titulo != null) {
            Text(tx(titulo).uppercase(), fontSize = 12.sp, color = Tinta.gris,
                modifier = Modifier.padding(start = 4.dp))
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            contenido()
        }
        if (pie != null) {
            Text(tx(pie), fontSize = 12.sp, color = Tinta.gris,
                modifier = Modifier.padding(horizontal = 4.dp))
        }
    }
}

// Un campo de texto a lo ancho con los colores dados; con `lineas` == 1 queda en una sola línea.
@Composable
private fun Campo(
    colores: TextFieldColors,
    valor: String,
    etiqueta: String,
    lineas: Int = 1,
    teclado: KeyboardType = KeyboardType.Text,
    enCambio: (String) -> Unit
) {
    // With `lineas` above 1 the field is multiline and at least that many lines tall; `singleLine`
    // is only set when it is exactly 1.
    OutlinedTextField(
        value = valor, onValueChange = enCambio,
        placeholder = { Text(tx(etiqueta)) }, singleLine = lineas == 1, minLines = lineas,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        colors = colores, modifier = Modifier.fillMaxWidth()
    )
}

// Crear desde una foto: toma la primera foto y, si trae JPEG, lanza la petición.
private fun onFotos(
    scope: CoroutineScope,
    context: Context,
    enviar: suspend (JsonObject) -> String?,
    ocupado: MutableState<Boolean>,
    fallo: MutableState<String>,
    fotos: List<ComidaFotos.Foto>
) {
    // An empty list, or a first photo with no JPEG, returns without any request; any photos after
    // the first are ignored.
    val jpeg = fotos.firstOrNull()?.jpeg ?: return
    scope.launch { fichaSuplementoPedir(context, jpeg, enviar, ocupado, fallo) }
}
