package com.belradex.fitxo

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Under Robolectric the interactive map is replaced by a static drawing.
private val enRobolectricEventos: Boolean
    get() = Build.FINGERPRINT == "robolectric"

/** Selector de punto en el mapa. */
@Composable
fun EsquiEventosElegirPunto(
    inicial: List<Double>?,
    cerrar: () -> Unit,
    listo: (List<Double>?) -> Unit,
) {
    val traductor = esquiDirectorioTraductor()
    // Not keyed on inicial, so a new inicial after the first composition does not reset the chosen
    // point. Null means nothing is chosen yet.
    var punto by remember { mutableStateOf(inicial) }
    Box(modifier = Modifier.fillMaxSize().background(Tinta.papel), contentAlignment = Alignment.TopStart) {
        if (enRobolectricEventos) {
            // The marker reads it[0] and it[1], so any non-null point must hold at least two
            // values.
            MapaDibujado(
                Modifier.fillMaxSize(),
                emptyList(),
                listOfNotNull(
                    punto?.let { MarcaMapa(it[0], it[1], EsquiDirectorioEstilo.moradoEventos, 9f, null) },
                ),
                listOf(37.06 to -3.42, 37.10 to -3.36),
            )
        } else {
            // Each tap replaces the point and recomposes the marker.
            MapaElegir(punto) { punto = it }
        }
        // Declared after the map, so Box draws this bar on top of it.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp).esquiDirectorioCristal(RoundedCornerShape(20.dp)).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = cerrar) { Text(traductor("Cancelar"), color = Tinta.turquesa) }
            Text(traductor("Toca dónde es"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, color = Tinta.negro, modifier = Modifier.weight(1f))
            // Passes the current point, which is still null if nothing was tapped and inicial was
            // null. Cancelar never reports a point.
            TextButton(onClick = { listo(punto) }) {
                Text(traductor("Listo"), fontWeight = FontWeight.SemiBold, color = Tinta.turquesa)
            }
        }
    }
}
