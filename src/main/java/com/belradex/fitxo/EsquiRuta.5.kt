package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun EsquiRutaPlano(
    f: EsquiRutaFicha,
    ruta: EsquiRutaLogica.Ruta,
    titulo: String,
    indice: Int,
    catalan: Boolean,
    completo: Boolean,
    lineas: List<EsquiRutaLogica.LineaRuta>,
    cerrar: () -> Unit,
) {
    // Recomputed only when ruta changes, so map and 3D view share the same point list.
    val linea = remember(ruta) { EsquiRutaLogica.linea(ruta) }
    // Reserves the navigation bar inset plus 80dp below the panels. For example, a 48dp bar gives
    // 128dp, and the column adds 8dp more.
    val inferior = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 80.dp
    Box(Modifier.fillMaxSize().background(ESQUI_PLANO_3D_BRUMA).clickable(enabled = false) {}) {
        if (EsquiPlano3DLogica.tienePlano3D(f.id)) {
            val puente = rememberEsquiPlano3DPuente()
            val marcas = remember(ruta, indice, catalan) { EsquiRutaDatos.marcas(ruta, titulo, indice, catalan) }
            PlanoEsqui3D(
                modifier = Modifier.fillMaxSize(),
                fichaId = f.id,
                modo = EsquiPlano3DModo.Vivo(itinerario = linea.reversed(), false),
                puente = puente,
                alMensaje = { esquiRutaPlanoMensaje(puente, marcas, ruta, it) },
            )
            // The spinner hides once an error is set, even if loading has not finished.
            if (puente.cargando && puente.error == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colorHex("#1E7FD8"))
                }
            }
        } else {
            // Sin plano 3D: mapa GPS con cada tramo de la ruta (borde blanco y color del paso)
            val segmentos = remember(ruta) {
                buildList {
                    for (paso in ruta.pasos) {
                        // Steps with fewer than two points are skipped because they cannot form a
                        // line.
                        if (paso.puntos.size > 1) {
                            // The white 9f line is drawn first so the 6f colored line on top
                            // leaves a 1.5f white edge on each side. Swapping the order hides the
                            // color.
                            add(LineaMapa(paso.puntos, Color.White, 9f))
                            add(LineaMapa(paso.puntos, colorHex(paso.hex, Color(0xFF8A8F98)), 6f))
                        }
                    }
                }
            }
            MapaGps(
                modifier = Modifier.fillMaxSize(),
                lineas = segmentos,
                marcas = listOfNotNull(
                    linea.firstOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), Color(0xFF16A34A)) },
                    linea.lastOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), colorHex("#1E7FD8")) },
                ),
                puntos = linea,
                altoPx = 220,
            )
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = inferior + 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().esquiGrabacionCristal(RoundedCornerShape(16.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The translated template must keep its single %s placeholder.
                    Text(String.format(Locale.ROOT, t(catalan, "A %s"), titulo), color = Tinta.Negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(ruta.resumen(catalan, completo), color = Tinta.GrisTexto, fontSize = 15.sp)
                }
                EsquiGrabacionRedondo(Icons.Filled.Close, t(catalan, "Cerrar"), 40.dp, cerrar)
            }
            // Pushes the step list to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            // Capped at 190dp and scrolls beyond that.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 190.dp)
                    .esquiGrabacionCristal(RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ruta.pasos.forEachIndexed { numero, paso ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.padding(top = 4.dp).size(10.dp).clip(CircleShape).background(colorHex(paso.hex, Color(0xFF8A8F98))))
                        Text("${numero + 1}. ${paso.texto}", color = Tinta.Negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The arrival is numbered after the last step: three steps give "4.", and no steps
                // give "1.".
                Text("${ruta.pasos.size + 1}. ${ruta.llegada}", color = Tinta.Negro, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
