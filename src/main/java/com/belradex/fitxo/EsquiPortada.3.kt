package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lista de estaciones: parrilla de 2 columnas, con la elegida marcada. */
@Composable
private fun EsquiPortadaEstaciones(
    todas: List<EsquiPortadaDatos.EstacionLista>,
    coincide: String?,
    prefId: String?,
    marcada: (EsquiPortadaDatos.EstacionLista) -> Boolean,
    alAbrir: (EsquiPortadaDatos.EstacionLista) -> Unit,
    alDetectar: (EsquiPortadaDatos.EstacionLista) -> Unit,
    alSilenciar: (EsquiPortadaDatos.EstacionLista) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(tEst("Estaciones"), Modifier.padding(top = 6.dp), color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Stations go in rows of two: 5 stations give rows of 2, 2 and 1. An empty list shows only
        // the heading.
        todas.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A station counts as matching only when its ficha is non-null and equal to
                // coincide, so a null ficha never matches, even when coincide is null. Each card
                // takes weight 1, so both cards share the row width equally.
                fila.forEach { lista ->
                    EsquiPortadaTarjetaEstacion(
                        lista,
                        lista.ficha != null && lista.ficha == coincide,
                        prefId == lista.id,
                        marcada(lista),
                        Modifier.weight(1f),
                        { alAbrir(lista) },
                        { alDetectar(lista) },
                        { alSilenciar(lista) },
                    )
                }
                // Una fila impar deja el hueco de la segunda tarjeta.
                if (fila.size < 2) Spacer(Modifier.weight(1f))
            }
        }
    }
}
