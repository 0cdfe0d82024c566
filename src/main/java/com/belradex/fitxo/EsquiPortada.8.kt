package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Botones de enlace de la portada en filas de tres; las filas incompletas
 * se rellenan con huecos del mismo peso.
 */
@Composable
private fun EsquiPortadaEnlaces(
    enlaces: List<EsquiEstacionFicha.Enlace>,
    onAbrirEnlace: (EsquiEstacionFicha.Enlace) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiPortadaLogica.deTresEnTres(enlaces).forEach { fila ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // fillMaxHeight works against the row's IntrinsicSize.Min height, so every button
                // in a row matches the tallest label.
                fila.forEach { enlace ->
                    EsquiEstacionBotonVertical(
                        etiqueta = enlace.titulo,
                        icono = iconoEsqui(enlace.sf),
                        color = colorEsqui(EsquiPortadaLogica.hexEnlace(enlace.id)),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    ) { onAbrirEnlace(enlace) }
                }
                // Pads short rows to three equal-weight slots so buttons keep the width of a full
                // row; four links give rows of 3 and 1, the second padded with two spacers. A
                // negative count adds nothing.
                repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
