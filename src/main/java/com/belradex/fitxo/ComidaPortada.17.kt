package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
private fun SuplementosDelDia(
    marcados: List<JsonObject>,
    context: Context,
    label: String,
    total: Int,
    onQuitar: (String, Boolean) -> Unit,
) {
    CajaComida {
        // Header: section label on the left, taken/total counter on the right
        Row {
            Text(
                fmt(tx(context, "TOMADOS %@"), label.uppercase()),
                Modifier.weight(1f),
                color = ComidaTinta.gris(0.63),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
            )
            Text("${marcados.size}/$total", color = SEC, fontSize = 15.sp)
        }
        // With nothing marked, the header above still shows 0/total alongside this hint.
        if (marcados.isEmpty()) {
            Text(tx(context, "Nada marcado todavía. Toca «+» según los tomes."), color = SEC, fontSize = 15.sp)
        }
        // Every row gets a remove action that passes true. Rows flagged "repetible" get a second
        // action that passes false. A missing id is sent as an empty string and the row is still
        // shown.
        marcados.forEach { s ->
            FilaSuplemento(
                s,
                true,
                { onQuitar(s.s("id") ?: "", true) },
                if (s.b("repetible"))
                    { { onQuitar(s.s("id") ?: "", false) } }
                else null,
            )
        }
    }
}
