package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Estrella tocable para añadir/quitar un evento de favoritos. */
@Composable
private fun Estrella(evento: EsquiEventosVM.Evento, s: String) {
    val traducir = esquiDirectorioTraductor()
    val fav = EsquiEventosLogica.esFavorito(evento)
    val toque = esquiDirectorioToque()
    // Keyed on s, toque and evento so the click handler is rebuilt whenever any of them changes
    // and never acts on a stale event. The trailing Unit makes the lambda's type () -> Unit
    // whatever marcarFavorito returns.
    val alternar = remember(s, toque, evento) {
        {
            toque()
            EsquiEventosAlmacen.marcarFavorito(s, evento)
            Unit
        }
    }
    // The 44 dp box is the touch target, larger than the 25 dp star drawn inside it.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(onClick = alternar),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (fav) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = traducir(if (fav) "Quitar de favoritos" else "Añadir a favoritos"),
            modifier = Modifier.size(25.dp),
            tint = if (fav) EsquiDirectorioEstilo.estrella else Tinta.grisTexto,
        )
    }
}

/** Menú desplegable para añadir el evento al calendario. */
@Composable
private fun MenuCalendario(evento: EsquiEventosVM.Evento, s: String) {
    // Sin fecha concreta no hay nada que poner en el calendario.
    if (EsquiEventosLogica.fechasCalendario(evento) == null) return
    val local = esquiDirectorioTraductor()
    val contexto: Context = LocalContext.current
    // The state holder is kept apart from the delegated abierto so the menu handlers get the
    // holder itself, not a copy of its current value.
    val abiertoState = remember { mutableStateOf(false) }
    var abierto by abiertoState
    // The outer box anchors the dropdown at the calendar icon.
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable { abierto = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.EditCalendar,
                contentDescription = local("Añadir al calendario"),
                modifier = Modifier.size(24.dp),
                tint = Tinta.grisTexto,
            )
        }
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // The handler is rebuilt only when contexto, evento or s change. abiertoState is not a
            // key because it stays the same object across recompositions.
            DropdownMenuItem(
                text = { Text(local("Calendario del móvil")) },
                onClick = remember(contexto, evento, s) { { menuCalendarioLambda4_3_1_0(contexto, evento, s, state = abiertoState) } },
            )
            DropdownMenuItem(
                text = { Text("Google") },
                onClick = remember(contexto, evento, s) { { menuCalendarioLambda4_3_2_0(contexto, evento, s, state = abiertoState) } },
            )
        }
    }
}
