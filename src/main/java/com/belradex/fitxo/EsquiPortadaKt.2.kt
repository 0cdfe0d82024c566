package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun esquiPortadaBandaLambda1(
    state: MutableState<Pair<EsquiPortadaLogica.Banda, String>?>
): Pair<EsquiPortadaLogica.Banda, String>? = state.value

private fun esquiPortadaBandaLambda4(state: MutableState<String?>): String? = state.value

@Composable
private fun EsquiPortadaBanda(
    idKebab: String,
    navegador: Navegador,
    enLista: Boolean
) {
    val ctx = LocalContext.current
    // Keyed on idKebab, so switching station drops the previous banner and shows nothing until the
    // new fetch finishes.
    val banda = remember(idKebab) { mutableStateOf<Pair<EsquiPortadaLogica.Banda, String>?>(null) }
    val cerradoEl = remember(idKebab) {
        // The dismissal is only read when enLista is true; otherwise it stays null.
        mutableStateOf(if (enLista) EsquiEstacionDatos.bandaCerradaEl(ctx, idKebab) else null)
    }
    if (enLista) {
        LaunchedEffect(idKebab) {
            // A failed request is turned into a null json instead of an exception, so
            // EsquiPortadaLogica.banda decides what an absent response means.
            val json = runCatching { Red.get(EsquiPortadaLogica.rutaEventos(idKebab)) }.getOrNull()
            esquiPortadaBandaLambda2(banda, EsquiPortadaLogica.banda(json))
        }
    }
    // Nothing is drawn until the effect stores a value. When enLista is false the effect never
    // runs, so the banner never appears.
    val b = esquiPortadaBandaLambda1(banda) ?: return
    // Once b.second is stored as dismissed, saleBanda decides whether the same banner stays
    // hidden.
    if (!EsquiPortadaLogica.saleBanda(b.second, esquiPortadaBandaLambda4(cerradoEl))) return
    val acento = Color(0xFF8C54D9)
    val forma = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Color.White.copy(alpha = 0.85f))
            .border(1.dp, acento.copy(alpha = 0.35f), forma)
            .clickable { navegador.abrir(EsquiPortadaLogica.rutaEvento(idKebab, b.first.id)) }
            .padding(start = 8.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(acento),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Flag,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp)
            )
        }
        // weight(1f) lets the text take only the leftover width, so the close icon is never pushed
        // out.
        Text(
            text = b.first.texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Padding after clickable keeps a 32dp tap area while drawing a 16dp icon. This inner
        // clickable takes the tap, so closing does not also open the event.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = tEst("Cerrar el aviso de hoy"),
            tint = Tinta.grisTexto,
            modifier = Modifier
                .size(32.dp)
                .clickable {
                    // Guarda el cierre del aviso para la estación y lo refleja en el estado.
                    EsquiEstacionDatos.cerrarBanda(ctx, idKebab, b.second)
                    // Updating the state hides the banner on this recomposition without reading
                    // storage again.
                    esquiPortadaBandaLambda5(cerradoEl, b.second)
                }
                .padding(8.dp)
        )
    }
}
