package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlin.ranges.coerceIn

/**
 * Bars are scaled against max, so it should be the largest valor in list; any value above max is
 * clamped to a full-width bar.
 */
@Composable
private fun ColumnScope.SaludPorAnioContent(
    obj: JsonObject,
    list: List<JsonObject>,
    color: Color,
    max: Double,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            iconoSalud("moon.zzz.fill"),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(16.dp),
        )
        Text(
            obj.s("titulo").orEmpty(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = TonoSalud.gris,
        )
    }
    Text(
        obj.s("frase").orEmpty(),
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        color = TonoSalud.tinta,
        lineHeight = 24.sp,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    // For valor 60 and max 120 the bar fills half the width; valor 10 gives 0.083, which is raised
    // to 0.25. A missing valor counts as 0, so it also gets a quarter-width bar.
    list.forEach { item ->
        val actual = item.b("actual")
        // Bar width relative to the maximum value, never below a quarter
        val fraction =
            ((item.d("valor") ?: 0.0) /
                max)
                .toFloat()
                .coerceIn(0.25f, 1f)
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.s("texto").orEmpty(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = if (actual) color else TonoSalud.gris,
            )
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(if (actual) color else Color(0xFFD6D6D6)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The year sits inside the bar, so the quarter-width minimum keeps room for it. A
                // fractional anio is truncated, and a missing one shows "0".
                Text(
                    (item.d("anio") ?: 0.0).toInt().toString(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (actual) Color.White else TonoSalud.tinta.copy(alpha = 0.75f),
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}
