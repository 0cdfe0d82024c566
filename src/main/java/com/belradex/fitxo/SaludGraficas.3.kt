package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Gráfica de un objetivo de salud con selector de periodo. [titulo] se muestra a la
 *  izquierda y [etiqueta] a la derecha (con [conDias], la etiqueta es el periodo elegido).
 *  [pruebas] (opcional) son tests medidos de forma directa; se filtran por el periodo
 *  visible y se pasan a la gráfica. */
@Composable
fun SaludGraficaObjetivo(
    serie: List<JsonObject>,
    linea: JsonObject,
    objetivo: Color,
    titulo: String?,
    etiqueta: String?,
    pie: String?,
    conDias: Boolean,
    pruebas: List<PruebaGraficaVo2> = emptyList(),
    fuente1: String? = null,
    fuente2: String? = null,
) {
    val en = Idioma.en(LocalContext.current)
    // An unknown saved key falls back to ANIO.
    var clave by rememberSaveable { mutableStateOf("A") }
    val periodo = PeriodoSalud.entries.find { it.clave == clave } ?: PeriodoSalud.ANIO
    val datos = remember(serie) {
        // Rows without a parseable date or numeric value are dropped. Sorting makes lastOrNull()
        // the latest reading.
        serie.mapNotNull { r ->
            val t = SaludFechas.fecha(r.s("t")); val v = r.d("v")
            if (t != null && v != null) t to v else null
        }.sortedBy { it.first }
    }
    // En Todo, los puntos diarios se agrupan en medias mensuales (fechadas el día 15 a las 12 h).
    val lista = remember(clave, datos, conDias) {
        if (!conDias) {
            datos
        } else {
            val base = if (periodo == PeriodoSalud.TODO) {
                // The key year * 12 + month orders months chronologically. For example, March 2024
                // gives 24291. toSortedMap keeps the averaged points in date order.
                datos.groupBy { it.first.year * 12 + it.first.monthValue }.toSortedMap()
                    .map { (_, g) -> g.first().first.withDayOfMonth(15).withHour(12) to g.map { it.second }.average() }
            } else {
                datos
            }
            val d = periodo.dias
            val fin = base.lastOrNull()?.first
            // The window is measured back from the latest point, not from today, and its start is
            // inclusive. For example, with d = 7 it keeps readings from 7 × 86400 seconds before
            // the last one onward.
            if (d != null && fin != null) base.filter { !it.first.isBefore(fin.minusSeconds((86400 * d).toLong())) } else base
        }
    }
    val etiquetaPeriodo = if (!conDias) etiqueta else trS(
        when (periodo) {
            PeriodoSalud.SEMANA -> "7 días"; PeriodoSalud.MES -> "30 días"
            PeriodoSalud.SEIS -> "6 meses"; PeriodoSalud.ANIO -> "12 meses"
            PeriodoSalud.TODO -> "Todo"
        }
    )
    // 1 si algún valor de la serie tiene decimales, 0 si todos son enteros.
    val decimales = if (datos.any { it.second != kotlin.math.round(it.second) }) 1 else 0
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Alineado en la base de la fila.
        Row(verticalAlignment = Alignment.Bottom) {
            if (!titulo.isNullOrEmpty()) Text(titulo, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = TonoSalud.tinta,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            if (!etiquetaPeriodo.isNullOrEmpty()) Text(
                text = etiquetaPeriodo.uppercase(), color = TonoSalud.gris, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
            )
        }
        if (conDias) {
            val claves = PeriodoSalud.entries
            // The selected index maps back through PeriodoSalud.entries order, so the bar labels
            // must follow that order.
            BarraSeleccion(claves.map { trS(it.clave) }, claves.indexOf(periodo)) { clave = claves[it].clave }
        }
        // Los tests directos también se filtran por el periodo seleccionado, igual que la serie.
        val pruebasVisibles = if (!conDias) pruebas else periodo.dias?.let { d ->
            lista.lastOrNull()?.let { fin ->
                val ini = fin.first.minusSeconds((d * 86400).toLong()); pruebas.filter { !it.t.isBefore(ini) }
            }
        } ?: pruebas
        // At least two points are needed to draw a line. When no tests were filtered, because the
        // period has no day count or lista is empty, every test is passed to the chart.
        if (lista.size >= 2) LienzoObjetivo(lista, linea, objetivo, decimales, en, periodo == PeriodoSalud.TODO, pruebasVisibles)
        else Text(trS("Aún no hay datos suficientes en este periodo."), color = TonoSalud.gris, fontSize = 13.sp)
        // Leyenda de las fuentes: se muestra si hay algún test, aunque no caiga en el periodo visible.
        if (pruebas.isNotEmpty()) LeyendaFuentesVo2(objetivo, fuente1, fuente2)
        if (!pie.isNullOrEmpty()) Text(pie, color = TonoSalud.gris, fontSize = 12.5.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}
