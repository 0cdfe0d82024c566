package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Tarjeta de un evento: foto, hoja de calendario, título, fechas, lugar y resumen
 * (pulsables en bloque), y debajo la fila de favorito, calendario y "Ver más".
 */
@Composable
internal fun FilaEvento(evento: EsquiEventosVM.Evento, clave: String, alPulsar: () -> Unit) {
    val t = esquiDirectorioTraductor()
    // The context is read here because LocalContext can only be read during composition, not
    // inside the click lambda.
    val context = LocalContext.current
    // Computed once and reused for both the row condition and the link target, so they cannot
    // disagree.
    val masInfo = EsquiEventosLogica.masInformacion(evento)
    // The pair's first value is shown as the day; the second is translated and uppercased as the
    // month label.
    val hoja = EsquiEventosLogica.hoja(evento.fechaInicio)
    Box {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Tinta.Tarjeta)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only this inner column opens the event, so taps on the star, the calendar menu or
            // "Ver más" below never also trigger alPulsar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = alPulsar),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                EsquiEventosLogica.foto(evento)?.let { url ->
                    EsquiDirectorioFotoServidor(url, 150.dp, RoundedCornerShape(12.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Hoja de calendario: mes arriba, día debajo.
                    Column(
                        Modifier
                            .width(50.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Tinta.Gris.copy(alpha = 0.08f)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            t(hoja.second).uppercase(Locale.ROOT),
                            Modifier
                                .fillMaxWidth()
                                .background(EsquiDirectorioEstilo.MoradoEventos)
                                .padding(vertical = 2.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            hoja.first,
                            Modifier.padding(vertical = 3.dp),
                            color = Tinta.Negro,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // Community events show the badge instead of the category, even when a
                        // category is present.
                        if (evento.comunidad) {
                            EsquiDirectorioInsignia(t("Propuesto por la comunidad"))
                        } else {
                            evento.categoria?.let { categoria ->
                                Text(
                                    t(categoria).uppercase(Locale.ROOT),
                                    color = Tinta.GrisTexto,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // Two lines with an ellipsis keep long titles from stretching the card.
                        Text(
                            evento.titulo,
                            color = Tinta.Negro,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The time is optional. With fechas "3 mar" and hora "10:00" this reads "3
                        // mar · 10:00"; without hora only the dates are shown.
                        Text(
                            evento.fechas + (evento.hora?.let { " \u00b7 $it" } ?: ""),
                            color = Tinta.GrisTexto,
                            fontSize = 13.sp
                        )
                        evento.lugar?.let { lugar ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // No content description, because the place text next to it
                                // carries the meaning.
                                Icon(
                                    Icons.Outlined.Place,
                                    null,
                                    Modifier.size(14.dp),
                                    tint = Tinta.GrisTexto
                                )
                                Text(
                                    lugar,
                                    color = Tinta.GrisTexto,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    // The chevron is decorative; the clickable column above provides the action.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        null,
                        Modifier
                            .padding(top = 4.dp)
                            .size(18.dp),
                        tint = Tinta.GrisTexto
                    )
                }
                EsquiEventosLogica.resumen(evento)?.let { resumen ->
                    Text(
                        resumen,
                        color = Tinta.Negro.copy(alpha = 0.8f),
                        fontSize = 15.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Any non-null favorito value makes the star appear.
            val favorito = evento.favorito != null
            // La fila de acciones sólo aparece si hay algo que mostrar en ella.
            if (masInfo != null || favorito || EsquiEventosLogica.fechasCalendario(evento) != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (favorito) {
                        Estrella(evento, clave)
                    }
                    MenuCalendario(evento, clave)
                    // The spacer takes the remaining width, pushing "Ver más" to the end of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    if (masInfo != null) {
                        // RoundedCornerShape(50) means 50 percent corners, which gives a pill at
                        // any width.
                        Row(
                            Modifier
                                .height(32.dp)
                                .esquiDirectorioCristalLavanda(RoundedCornerShape(50))
                                .clickable { EsquiDirectorioAbrir.url(context, masInfo) }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            Icon(
                                Icons.Filled.Public,
                                null,
                                Modifier.size(15.dp),
                                tint = EsquiDirectorioEstilo.AzulWeb
                            )
                            Text(
                                t("Ver m\u00e1s"),
                                color = EsquiDirectorioEstilo.AzulWeb,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
        // Drawn after the card inside the same Box, so the notice is layered on top of the card
        // rather than stacked below it.
        EsquiDirectorioAvisoMarca(EsquiEventosLogica.sitioAviso(evento.id))
    }
}
