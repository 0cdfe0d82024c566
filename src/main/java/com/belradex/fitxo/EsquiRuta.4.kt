package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EsquiRutaPasos(
    ruta: EsquiRutaLogica.Ruta,
    ficha: EsquiRutaFicha,
    enCatalan: Boolean,
    conDetalle: Boolean,
    onVerEnPlano: () -> Unit,
) {
    // This shorthand passes the current enCatalan to every label lookup in this composable.
    fun t(s: String): String = EsquiGrabacionTextos.t(enCatalan, s)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no description because the summary text beside it carries the meaning.
            Icon(
                Icons.Filled.AccessTime,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Tinta.negro,
            )
            Text(
                ruta.resumen(enCatalan, conDetalle),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(ruta.salida, color = Tinta.grisTexto, fontSize = 15.sp)

        ruta.pasos.forEachIndexed { i, paso ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.94f))
                    .padding(10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This fixed 46dp slot matches the one in the arrival row, so step icons and the
                // flag line up in one column.
                Box(Modifier.width(46.dp), contentAlignment = Alignment.Center) {
                    when (val elegido = paso.elegido) {
                        is EsquiRutaLogica.Elegido.Remonte -> {
                            // If ficha has no lift for this id, or that lift has no sf, the
                            // generic "cablecar.fill" icon is used instead.
                            EsquiPlano3DIconoRemonte(ficha.remonte(elegido.id)?.sf ?: "cablecar.fill", 30)
                        }
                        is EsquiRutaLogica.Elegido.Pista -> {
                            // The plate is drawn in its black variant only when the piste's color
                            // is exactly "negra". An id that ficha does not know gives null, so
                            // the plate falls back to the non-black variant.
                            EsquiPlano3DPlacaPista(paso.hex, ficha.pista(elegido.id)?.color == "negra")
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The index is zero-based, so 1 is added to show "1." for the first step.
                    Text(
                        "${i + 1}. ${paso.texto}",
                        color = Tinta.negro,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(paso.detalle, color = Tinta.grisTexto, fontSize = 12.sp)
                }
            }
        }

        // Última fila: la llegada, marcada con una bandera
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.94f))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.width(46.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(colorHex("#1E7FD8")),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Flag,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                }
            }
            // The arrival row continues the step numbering, so it gets pasos.size + 1. With three
            // steps it reads "4."; with no steps it reads "1.".
            Text(
                "${ruta.pasos.size + 1}. ${ruta.llegada}",
                modifier = Modifier.weight(1f),
                color = Tinta.negro,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        EsquiGrabacionBotonCristal(
            t("Ver en el plano"),
            Icons.Filled.Map,
            colorHex("#1E7FD8"),
            Modifier.fillMaxWidth(),
            onVerEnPlano,
        )
    }
}
