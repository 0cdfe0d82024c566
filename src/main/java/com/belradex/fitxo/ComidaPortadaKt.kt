package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row of buttons that open the add-food screen for the given date in its three modes.
@Composable
private fun BotonesComida(
    fechaIso: String,
    onNavigate: (String) -> Unit
) {
    val context = LocalContext.current
    // Weights .43, .37 and .2 sum to 1, so the buttons split the width left after the two 9dp
    // gaps: on a 360dp row, 342dp gives about 147, 127 and 68dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each click lambda is remembered keyed on the date and the callback, so it keeps its
        // identity across recompositions but is rebuilt when either changes, rather than
        // navigating with a stale date.
        BotonComida(
            texto = tx(context, "Añadir comida"),
            relleno = true,
            modificador = Modifier.weight(.43f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso") } }
        ) { }
        BotonComida(
            texto = tx(context, "Añadir bebida"),
            relleno = false,
            modificador = Modifier.weight(.37f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso&modo=bebida") } }
        ) { }
        BotonComida(
            texto = tx(context, "Más"),
            relleno = false,
            modificador = Modifier.weight(.2f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso&modo=mios") } }
        ) {
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = tx(context, "Más: tus alimentos"),
                modifier = Modifier.size(26.dp),
                tint = Tinta.negro
            )
        }
    }
}

// Single button: an icon above a one-line label; the filled variant gets a tinted background.
@Composable
private fun BotonComida(
    texto: String,
    relleno: Boolean,
    modificador: Modifier,
    alClick: () -> Unit,
    icono: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Because clickable comes before padding, the 6dp side padding is part of the touch area.
    Column(
        modifier = modificador
            .fillMaxHeight()
            .botonComida(if (relleno) ComidaTinta.claro.copy(alpha = .30f) else null)
            .clickable(onClick = alClick)
            .padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 24dp box stays even when the icon slot is empty, so all three labels sit at the same
        // height.
        Box(modifier = Modifier.height(24.dp), contentAlignment = Alignment.Center) { icono() }
        Spacer(modifier = Modifier.height(2.dp))
        // A longer translation is cut with an ellipsis instead of wrapping inside the 60dp row.
        Text(
            text = texto,
            color = if (relleno) ComidaTinta.medio else Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}
