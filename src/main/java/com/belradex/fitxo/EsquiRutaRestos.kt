/*
 * Shows a route plan screen with a 3D view filling the free height above a back button. The view
 * reports messages through a bridge made once per composition, and the route lines are pushed to
 * it as a script only after it signals it is ready.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EsquiRutaPlano(
    tema: EsquiRutaFicha, ruta: EsquiRutaLogica.Ruta,
    s: String, indice: Int, idioma: Boolean, activo: Boolean,
    nombres: List<EsquiRutaLogica.LineaRuta>,
    k: () -> Unit
) {
    fun t(clave: String) = EsquiGrabacionTextos.t(idioma, clave)

    // remember keeps the same bridge across recompositions, so scripts reach the view that is
    // already loaded and not a fresh one.
    val puente = remember { EsquiPlano3DPuente() }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            EsquiPlano3DVista(puente, onMensaje = { m ->
                // Once the 3D view is ready, draw the route markers; the bounding box is only sent when complete
                if (m == EsquiPlano3DLogica.Mensaje.Listo) {
                    val caja = ruta.caja
                    // A box of any size other than 4, an empty list included, is passed as null.
                    puente.js(EsquiPlano3DLogica.jsMarcas(nombres, false, if (caja.size != 4) null else caja, false))
                }
            })
        }

        // Tapping the back button calls k.
        Spacer(Modifier.height(20.dp)); EsquiUi.GhostButton(t("Volver"), tema, onClick = k)
    }
}
