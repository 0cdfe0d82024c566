package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Detail card for one event: its photo, labels, info rows, action buttons and the calendar dialog.
@Composable
private fun FichaEvento(
    evento: EsquiEventosVM.Evento,
    clave: String,
    alMapa: (EsquiEventosVM.Evento) -> Unit,
    mostrarDialogo: Boolean,
    alCambiarDialogo: (Boolean) -> Unit,
) {
    val traductor = esquiDirectorioTraductor()
    val context = LocalContext.current
    // The photo block is left out when foto returns null.
    EsquiEventosLogica.foto(evento)?.let { foto ->
        EsquiDirectorioFotoServidor(
            foto = foto,
            alturaPagina = 210.dp, forma = RoundedCornerShape(16.dp),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (evento.hoy) {
            EsquiDirectorioInsignia(traductor("Hoy"), Tinta.mal)
        }
        // The category badge is purple for community events and grey otherwise.
        evento.categoria?.let { categoria ->
            EsquiDirectorioInsignia(
                traductor(categoria),
                if (evento.comunidad) EsquiDirectorioEstilo.moradoEventos else Tinta.grisTexto,
            )
        }
    }
    Text(
        evento.titulo,
        color = Tinta.negro,
        fontSize = 32.sp, fontFamily = FontFamily.Serif,
        lineHeight = 36.sp, maxLines = 4, overflow = TextOverflow.Ellipsis,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        EsquiDirectorioFilaDato(Icons.Filled.CalendarMonth, evento.fechas)
        evento.hora?.let { EsquiDirectorioFilaDato(Icons.Filled.Schedule, it) }
        evento.lugar?.let { EsquiDirectorioFilaDato(Icons.Outlined.Place, it) }
    }
    // Empty descriptions are skipped as well as null ones.
    evento.descripcion?.takeIf { it.isNotEmpty() }?.let {
        Text(it, color = Tinta.negro, fontSize = 16.sp)
    }
    // Acciones de abajo. Solo las que existen: mapa, favoritos, web.
    val acciones = buildList {
        if (EsquiEventosLogica.tieneMapa(evento)) add(
            EsquiDirectorioBoton(
                "mapa", traductor("Ver en el mapa"), Icons.Filled.Map,
                EsquiDirectorioEstilo.naranjaMapa, accion = { alMapa(evento) },
            )
        )
        // The favourite button appears only when evento.favorito is non-null. Its label and icon
        // follow esFavorito rather than that field directly.
        evento.favorito?.let {
            val favorito = EsquiEventosLogica.esFavorito(evento)
            add(
                EsquiDirectorioBoton(
                    "favorito", traductor(if (favorito) "En favoritos" else "Favorito"),
                    if (favorito) Icons.Filled.Star else Icons.Filled.StarBorder,
                    EsquiDirectorioEstilo.estrella,
                    traductor(if (favorito) "Quitar de favoritos" else "Añadir a favoritos"),
                    accion = { EsquiEventosAlmacen.marcarFavorito(clave, evento) },
                )
            )
        }
        // The web button shows only when masInformacion returns a link. It opens with the context
        // captured at composition.
        EsquiEventosLogica.masInformacion(evento)?.let { enlace ->
            add(
                EsquiDirectorioBoton(
                    "web", traductor("Ver más"), Icons.Filled.Public,
                    EsquiDirectorioEstilo.azulWeb,
                    traductor("Ver más en la web de la estación"),
                    accion = { EsquiDirectorioAbrir.url(context, enlace) },
                )
            )
        }
    }
    // The row is skipped when no action applies. Each button gets weight(1f), so two buttons split
    // the width in halves and three in thirds.
    if (acciones.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            acciones.forEach {
                EsquiDirectorioBotonColumna(
                    it.texto, it.icono, it.color, it.etiqueta,
                    Modifier.weight(1f), accion = it.accion,
                )
            }
        }
    }
    // The calendar button shows only when fechasCalendario gives dates, so the dialog can only be
    // opened for events that have them.
    if (EsquiEventosLogica.fechasCalendario(evento) != null) {
        EsquiDirectorioBotonFila(
            traductor("Añadir al calendario"), Icons.Filled.EditCalendar,
            Color(0xFFDB3333), traductor("Añadir al calendario del móvil o de Google"),
            accion = { alCambiarDialogo(true) },
        )
    }
    if (evento.comunidad) {
        Text(
            traductor("Lo ha propuesto alguien de FitXO y lo hemos revisado. Confirma los detalles con la organización."),
            color = Tinta.grisTexto, fontSize = 12.sp,
        )
    }

    // The caller owns the open state through mostrarDialogo and alCambiarDialogo. There is no
    // confirm button: each option closes the dialog itself, and Cancel or dismissing only closes
    // it.
    if (mostrarDialogo) AlertDialog(
        onDismissRequest = { alCambiarDialogo(false) },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { alCambiarDialogo(false) }) { Text(traductor("Cancelar")) } },
        title = { Text(traductor("Añadir al calendario")) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    traductor("Calendario del móvil"),
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The dialog is closed before the phone calendar helper runs. The event is
                        // recorded in the store only when the helper returns true, with precisa =
                        // true for this option.
                        alCambiarDialogo(false)
                        if (EsquiEventosCalendario.movil(context, evento)) {
                            EsquiEventosAlmacen.alCalendario(clave, evento, precisa = true)
                        }
                    }.padding(vertical = 12.dp),
                    color = Tinta.turquesa, fontSize = 17.sp,
                )
                Text(
                    "Google Calendar",
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Same order as the phone option, but the event is recorded with precisa =
                        // false.
                        alCambiarDialogo(false)
                        if (EsquiEventosCalendario.google(context, evento)) {
                            EsquiEventosAlmacen.alCalendario(clave, evento, precisa = false)
                        }
                    }.padding(vertical = 12.dp),
                    color = Tinta.turquesa, fontSize = 17.sp,
                )
            }
        },
    )
}
