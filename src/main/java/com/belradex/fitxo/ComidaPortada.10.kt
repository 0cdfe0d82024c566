package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Vaso con pajita trazado en proporción al tamaño del lienzo.
@Composable
internal fun VasoPajita() {
    val context = LocalContext.current
    // Every point is a fraction of w and h, so the glass scales with the canvas; on 17x24dp the
    // lid top sits at 0.24 × 24 ≈ 5.8dp.
    Canvas(Modifier.width(17.dp).height(24.dp)) {
        val w = size.width
        val h = size.height
        val p = Path()
        val tapaArriba = h * 0.24f
        // Pajita
        p.moveTo(0.5f * w, tapaArriba)
        p.lineTo(0.6f * w, 0.03f * h)
        p.lineTo(0.84f * w, 0f)
        // Tapa
        val tapaAbajo = 0.37f * h
        // addRoundRect adds its own closed outline, so the lid does not join the straw.
        p.addRoundRect(RoundRect(w * 0.06f, tapaArriba, w * 0.94f, tapaAbajo, CornerRadius(0.08f * w)))
        // Cuerpo del vaso
        p.moveTo(0.14f * w, tapaAbajo)
        p.lineTo(0.26f * w, h)
        p.lineTo(0.74f * w, h)
        p.lineTo(0.86f * w, tapaAbajo)
        // Línea del nivel
        val nivel = h * 0.56f
        p.moveTo(0.18f * w, nivel)
        p.lineTo(w * 0.82f, nivel)
        drawPath(
            p, ComidaTinta.Medio,
            style = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round, join = StrokeJoin.Round,
            ),
        )
    }
}

// MARK: - Portada

@Composable
private fun TarjetaAlimentacion(titulo: String, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.padding(top = 4.dp).fillMaxWidth().tarjetaComida().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            tint = ComidaTinta.Medio,
            modifier = Modifier.size(24.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                titulo,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = ComidaTinta.Medio,
            )
            Text(
                tx(context, "Resumen de tus últimos 7 y 30 días"),
                fontSize = 15.sp, color = SEC,
            )
            HorizontalDivider(
                Modifier.padding(vertical = 9.dp),
                color = Color(0x1F000000),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tx(context, "Ver análisis de alimentación"),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ComidaTinta.Medio,
                    modifier = Modifier.weight(1f),
                )
                // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = SEC)
            }
        }
    }
}

private val SEC = Color(0xFF8A8A8E)
