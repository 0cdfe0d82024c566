package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ROJO_RECETA = Color(0xFFFF383C)

// Saved recipe actions: usage count, add it to today, move it to foods and delete it.
@Composable
private fun GuardadaReceta(formResultado: Int, enCuadricula: Boolean, onAnotar: () -> Unit, onPasarAlimentos: () -> Unit, onBorrar: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The count line appears only for a positive count, so zero hides it; exactly 1 uses the
        // singular text and anything larger goes through the plural format.
        if (formResultado > 0) Text(
            if (formResultado == 1) tx(context, "Usada 1 vez.")
            else fmt(tx(context, "Usada %ld veces."), formResultado),
            color = COMIDA_SEC,
            fontSize = 12.sp
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // All three actions are disabled while enCuadricula is true. Both row buttons take
            // weight 1f, so each gets half the width.
            BotonCapsulaReceta(tx(context, "＋ Añadir hoy"), ComidaTinta.Medio, Color.White, Modifier.weight(1f), enabled = !enCuadricula, onClick = onAnotar)
            // ARGB alpha 0x2E is 46/255, about 0.18, the same tint strength as the delete button.
            BotonCapsulaReceta(tx(context, "Pasar a Alimentos"), Color(0x2E000000), Tinta.Negro, Modifier.weight(1f), enabled = !enCuadricula, onClick = onPasarAlimentos)
        }
        BotonCapsulaReceta(tx(context, "Borrar receta"), ROJO_RECETA.copy(alpha = 0.18f), ROJO_RECETA, Modifier.fillMaxWidth(), enabled = !enCuadricula, onClick = onBorrar)
    }
}
