package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
fun SaludCabeceraSueno(h: JsonObject) {
    // Sin "minutos", se derivan de "valor" en formato "H:MM".
    val minutosContados = d(h, "minutos")
        ?: run {
            val partes0 = (s(h, "valor") ?: "").split(":")
            val hh = partes0.getOrNull(0)?.trim()?.toIntOrNull()
            val mm = partes0.getOrNull(1)?.trim()?.toIntOrNull()
            // Only an exact "H:MM" pair counts, so "7:30" gives 450.0, while "7:30:00" or
            // non-numbers give null.
            if (partes0.size == 2 && hh != null && mm != null) (hh * 60 + mm).toDouble() else null
        }
    // A missing, zero or negative goal falls back to 480 (8 h), so dividing by it never divides by
    // zero.
    val objetivoMin = d(h, "objetivoMin")?.takeIf { it > 0.0 } ?: 480.0
    val escalaMin = d(h, "escalaMin")?.takeIf { it > 0.0 }
    // Anything under one minute counts as no data, so the ring shows "—" with no fill.
    val minutosInt = minutosContados?.takeIf { it >= 1.0 }?.let { Math.round(it).toInt() }
    // Relleno del aro: sobre la escala si la hay, si no sobre el objetivo.
    val fraccionVivo = minutosInt?.let { min ->
        val dur = min.toDouble()
        // Unlike the goal marker, this is not clamped: 540 over 480 gives 1.125.
        if (escalaMin != null) dur / escalaMin else dur / objetivoMin
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SaludAroSueno(
            valor = minutosInt?.let { "${it / 60}:${"%02d".format(it % 60)}" } ?: "—",
            unidad = "horas de sueño",
            fraccion = fraccionVivo,
            // La marca y el texto del objetivo sólo existen con escala.
            marcaObjetivo = if (escalaMin != null) (objetivoMin / escalaMin).coerceIn(0.0, 1.0) else null,
            textoObjetivo = if (escalaMin != null) s(h, "objetivoTexto") else null,
            cumplio = escalaMin != null && (minutosInt ?: 0).toDouble() >= objetivoMin,
        )
        Text(
            text = mayusculaInicial(s(h, "etiqueta") ?: ""),
            fontSize = 14.5.sp,
            color = TonoSalud.pizarra,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(18.dp),
        )
    }
}
