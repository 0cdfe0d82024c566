/*
 * Draws one search-result row for the person at index i as a padded, rounded card. Tapping the row
 * opens that person's profile by id. The two button callbacks either record the person in dejarDe,
 * or send a "seguir" or "solicitar" action through pantallaBuscarPaMandar together with a copy of
 * the row in its expected new state. i must be a valid index into items.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Contenido de cada elemento de items{}: pinta la fila de la persona y enlaza sus botones (seguir/solicitar) con `mandar`. */
class PantallaBuscarPAItem(
    private val items: List<FilaGentePA>,
    private val nav: Navegador,
    private val en: Boolean,
    private val alcance: CoroutineScope,
    private val dejarDe: MutableState<FilaGentePA?>,
    private val personas: MutableState<List<FilaGentePA>>,
    private val aviso: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val pa = items[i]
        // The subtitle is set only when sigo is non-null and estado is "aceptar". In every other
        // case it stays null.
        var s: String? = null
        if (pa.sigo != null) {
            s =
                if (pa.estado == "aceptar") {
                    pantallaBuscarPaT(en, "Te ha pedido amistad", "Sent you a friend request")
                } else {
                    null
                }
        }
        Box(
            modifier =
                Modifier
                    .padding(horizontal = 16.dp, vertical = 0.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Tinta.tarjeta),
            contentAlignment = Alignment.TopStart,
        ) {
            // The first lambda opens the profile. The second builds the buttons: their first
            // callback handles follow and the trailing one handles the request.
            FilaPersonaPA(pa.persona, pa.ciudad, s, { nav.abrir("/amigos/perfil/" + pa.id) }, {
                BotonesBuscarPA(pa, en, {
                    // If the person is already followed, pa is only stored in dejarDe and nothing
                    // is sent here. If sigo is false or null, "seguir" is sent with sigo set to
                    // true.
                    if (pa.sigo == true) {
                        dejarDe.value = pa
                    } else {
                        pantallaBuscarPaMandar(alcance, personas, aviso, pa, "seguir", pa.copy(sigo = true))
                    }
                }) {
                    // An "aceptar" estado becomes "amigo" and any other becomes "pendiente".
                    // Non-null sigo becomes true and null stays null, so false becomes true.
                    val estado = if (pa.estado == "aceptar") "amigo" else "pendiente"
                    val sigo = if (pa.sigo != null) true else null
                    pantallaBuscarPaMandar(alcance, personas, aviso, pa, "solicitar", pa.copy(estado = estado, sigo = sigo))
                }
            })
        }
    }
}
