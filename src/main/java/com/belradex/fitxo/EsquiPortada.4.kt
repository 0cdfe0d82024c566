package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EsquiPortadaTarjetaEstacion(
    lista: EsquiPortadaDatos.EstacionLista,
    visitada: Boolean, favorita: Boolean, votada: Boolean?,
    modifier: Modifier,
    onClick: () -> Unit, onFavoritoClick: () -> Unit, onVotarClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val colorCat = EsquiEstacionColor.acento
    // A Box so the action button is drawn over the card's lower corner, as a sibling of the
    // clickable Column rather than inside it.
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 128.dp)
                .shadow(elevation = 6.dp, shape = shape, ambientColor = Color(0x0F000000), spotColor = Color(0x0F000000))
                .cristal(shape)
                .background(Color(0xFFE9E9F6).copy(alpha = 0.35f))
                .clickable(onClick = onClick).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Falls back to a mountain emoji when lista.emoji is null.
                Text(lista.emoji ?: "🏔️", fontSize = 30.sp, modifier = Modifier.alpha(if (lista.pronto) 0.55f else 1f))
                Spacer(Modifier.weight(1f))
                if (lista.pronto) {
                    EsquiPortadaPastillaPronto(lista.etiqueta ?: tEst("Próximamente"))
                } else {
                    // Visited shows a check tinted with the accent; unvisited shows a white
                    // chevron on an accent-filled circle.
                    Icon(
                        imageVector = if (visitada) Icons.Filled.CheckCircle else Icons.Filled.ChevronRight,
                        contentDescription = null, modifier = Modifier.size(22.dp)
                            .then(if (!visitada) Modifier.clip(CircleShape).background(colorCat) else Modifier),
                        tint = if (visitada) colorCat else Color.White
                    )
                }
            }
            // Pronto cards dim their text to 0.7 and their emoji to 0.55.
            Column(modifier = Modifier.alpha(if (lista.pronto) 0.7f else 1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = lista.nombre, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro,
                    overflow = TextOverflow.Ellipsis, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
                // Empty zona or cifras are skipped like null, so no blank line takes up height.
                lista.zona?.takeIf { it.isNotEmpty() }?.let {
                    Text(text = it, fontSize = 13.sp, color = Tinta.grisTexto, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                lista.cifras?.takeIf { it.isNotEmpty() }?.let {
                    Text(text = it, fontSize = 12.sp, color = Tinta.grisTexto, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // Reserves space for the action button overlaid at bottom end. It is left out exactly
            // when the when below draws nothing (pronto with votada null), so text never runs
            // under the button.
            if (!(lista.pronto && votada == null)) Spacer(Modifier.height(30.dp))
        }
        // Acciones compactas de tarjeta: favorito / votar.
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
            // Branch order matters: an open station always gets the favourite star; a pronto
            // station gets the vote button only when votada is non-null; otherwise no action is
            // shown.
            when {
                !lista.pronto -> EsquiEstacionCompacto(
                    tEst("Mi estación"), if (favorita) Icons.Filled.Star else Icons.Filled.StarBorder,
                    EsquiEstacionColor.dorado, favorita, onClick = onFavoritoClick
                )
                votada != null -> EsquiEstacionCompacto(
                    tEst(if (votada) "Votada" else "Votar"),
                    if (votada) Icons.Filled.ThumbUp else Icons.Filled.ThumbUpOffAlt,
                    colorCat, votada, onClick = onVotarClick
                )
            }
        }
    }
}
