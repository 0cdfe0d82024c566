package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun leerTextoA(state: MutableState<String?>) = state.value

private fun leerCargando(state: MutableState<Boolean>) = state.value

internal fun ponerCargando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun esquiPortadaSolicitarEnviar(
    query: String,
    lastRequestedTextoB: MutableState<String?>,
    textoBExito: MutableState<String?>,
    cargando: MutableState<Boolean>,
) {
    // Leaves cargando false, so any call here ends the in-flight state set by
    // solicitarEnviarAccion.
    textoBExito.value = null
    cargando.value = false
    lastRequestedTextoB.value = null
}

private fun leerTextoB(state: MutableState<String?>) = state.value

private fun leerTextoC(state: MutableState<String?>) = state.value

private fun solicitarEnviarAccion(
    textoBExito: String,
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    lastRequestedTextoB: MutableState<String?>,
    query: MutableState<String?>,
) {
    // Only send texts of two or more characters, and never while another request is running.
    if (textoBExito.length < 2) return
    // Rejects the call while a request is in flight; setting the flag on the next line, before
    // launching, also turns away a second tap made before the coroutine starts.
    if (leerCargando(cargando)) return
    ponerCargando(cargando, true)
    solicitarSetValue(lastRequestedTextoB, null)
    // The flag is cleared inside esquiPortadaSolicitarEnviar, which is the only thing shown that
    // lets sending happen again.
    scope.launch {
        esquiPortadaSolicitarEnviar(
            query = textoBExito,
            lastRequestedTextoB = lastRequestedTextoB,
            textoBExito = query,
            cargando = cargando,
        )
    }
}

@Composable
private fun EsquiPortadaBotones(navegador: Navegador) {
    val hapticBoton = LocalHapticFeedback.current
    Column(
        modifier = Modifier.tarjetaEsqui().padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Clip comes before background and clickable, so the fill and the click area both follow
        // the pill shape. RoundedCornerShape(50) means 50 percent corners. Padding after clickable
        // keeps the padded area tappable, and the 48 dp minimum height keeps it an easy touch
        // target.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(50))
                .background(EsquiEstacionColor.rojoRegistrar)
                .clickable {
                    hapticBoton.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    navegador.abrir("/entrenar/esqui/registrar")
                }
                .padding(horizontal = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.RadioButtonChecked,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = tEst("Registrar"),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // IntrinsicSize.Min with fillMaxHeight on each child makes all three buttons as tall as
        // the tallest label. weight(1f) splits the width into equal thirds.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            EsquiEstacionBotonVertical(tEst("Historial"), Icons.Filled.History, Color(0xFF118F83), Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/historial?deporte=esqui") }
            EsquiEstacionBotonVertical(tEst("Clasificación"), Icons.Filled.EmojiEvents, EsquiEstacionColor.dorado, Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/esqui/clasificacion") }
            EsquiEstacionBotonVertical(tEst("Estadísticas"), Icons.Filled.BarChart, EsquiEstacionColor.acento, Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/esqui/estadisticas") }
        }
    }
}
