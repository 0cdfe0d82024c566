package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** "Solicitar una estación": formulario para pedir una estación nueva. */
@Composable
private fun EsquiPortadaSolicitar(alCerrar: () -> Unit) {
    // This scope is cancelled when the sheet leaves composition, which also cancels a send still
    // in flight.
    val scope = rememberCoroutineScope()
    var nombre by remember { mutableStateOf("") }
    var enviando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var hecho by remember { mutableStateOf<String?>(null) }
    val acento = EsquiEstacionColor.acento

    // Length checks and the sent text use the trimmed value, e.g. "  Vall " becomes "Vall" (4
    // chars).
    val nombrePreparado = nombre.trim()
    // Keyed on the trimmed name so the lambda always sends the current text. `enviando` is read
    // through state at call time, so it needs no key.
    val enviar: () -> Unit = remember(nombrePreparado, scope) {
        {
            // The button is only dimmed, never disabled, so this check is what blocks short names
            // and a second send while one is in flight.
            if (nombrePreparado.length >= 2 && !enviando) {
                // Clears the previous failure so a retry doesn't show a stale message.
                enviando = true; error = null
                scope.launch {
                    val ok = Buzon.enviar(
                        entrada = Buzon.Entrada(
                            categoria = Buzon.Categoria.SOLICITUDES,
                            comentario = tProd("Me gustaría ver la estación «%s» en FitXO.").format(nombrePreparado),
                            enviarEstacion = false,
                            promociones = false,
                        ),
                    )
                    // Reset before branching, so it is cleared on both success and failure.
                    enviando = false
                    // A non-null `hecho` swaps the whole form for the confirmation branch below.
                    if (ok) hecho = tProd("Hemos guardado «%s». ¡Gracias!").format(nombrePreparado)
                    else error = tProd("No se ha podido enviar. Revisa la conexión e inténtalo de nuevo.")
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.padding(top = 12.dp)) {
            EsquiEstacionCirculoIcono(
                if (hecho == null) Icons.Filled.Landscape else Icons.Filled.Check,
                acento, 64.dp,
            )
        }
        Text(
            tEst("Solicitar una estación"), color = Tinta.negro,
            fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        if (hecho != null) {
            Text(hecho!!, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
            BotonCristal(tEst("Hecho"), Icons.Filled.Check, onClick = alCerrar)
        } else {
            Text(
                tEst("¿Qué estación te gustaría ver en FitXO?"), color = Tinta.grisTexto,
                fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            // Campo de texto con fondo "cristal".
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .cristal(RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder depends on the raw text, so typing only spaces hides it even
                // though the trimmed name is empty.
                if (nombre.isEmpty()) {
                    Text(tEst("Nombre de la estación"), color = Tinta.gris, fontSize = 17.sp)
                }
                androidx.compose.foundation.text.BasicTextField(
                    value = nombre,
                    onValueChange = { nombre = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Tinta.negro, fontSize = 17.sp),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Words,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = { enviar() }),
                    singleLine = true,
                )
            }
            if (error != null) {
                Text(error!!, color = Tinta.mal, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // Visual cue only. Below 2 trimmed characters, tapping still calls `enviar`, which
            // returns without sending.
            Box(modifier = Modifier.alpha(if (nombrePreparado.length < 2) 0.6f else 1f)) {
                BotonCristal(
                    tEst(if (enviando) "Enviando…" else "Enviar"),
                    Icons.AutoMirrored.Filled.Send,
                    onClick = enviar,
                )
            }
            Text(
                tEst("Cancelar"),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(onClick = alCerrar)
                    .padding(top = 12.dp),
                color = Tinta.grisTexto, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
    }
}
