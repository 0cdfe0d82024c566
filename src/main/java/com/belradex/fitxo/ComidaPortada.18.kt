package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
private fun FilaSuplemento(
    suplemento: JsonObject,
    hecho: Boolean,
    onClick: () -> Unit,
    onOtraToma: (() -> Unit)?
) {
    val ctx = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (hecho) Color(0xFFEDFCF2) else Color.White)
            .then(if (hecho) Modifier else Modifier.border(1.dp, Color(0x0D000000), RoundedCornerShape(14.dp)))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ComidaImagen(
            rutaFotoSuplemento(suplemento.s("id") ?: "", suplemento.s("fotoKey")),
            if (hecho) 32.dp else 36.dp,
            0.dp,
            "💊"
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // For example "✓ Name · 200 mg"; the check mark and the dosis part are each dropped
            // when absent.
            val nombre = (if (hecho) "✓ " else "") +
                (suplemento.s("nombre") ?: "") +
                (suplemento.s("dosis")?.let { " · $it" } ?: "")
            Text(nombre, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                 color = if (hecho) Color(0xFF055938) else Tinta.negro)
            if (hecho) {
                // A missing "tomas" count is shown as a single intake, so a done row always reads
                // at least "1 toma".
                val veces = suplemento.i("tomas") ?: 1
                // Exactly one intake uses the fixed singular text; two or more use the formatted
                // plural and are drawn larger, semibold and tinted to stand out.
                Text(
                    if (veces == 1) tx(ctx, "1 toma") else fmt(tx(ctx, "%ld tomas"), veces),
                    fontSize = if (veces > 1) 12.sp else 11.sp,
                    fontWeight = if (veces > 1) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (veces > 1) ComidaTinta.medio else SEC
                )
            } else {
                val momento = suplemento.s("momento") ?: ""
                // Adherence is appended only when present, e.g. 85 gives "momento · 7 d: 85 %".
                val info = suplemento.i("adherencia")?.let { " · 7 d: $it %" } ?: ""
                Text(momento + info, fontSize = 11.sp, color = SEC)
            }
        }
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One button serves both states with the same onClick: plus while pending, minus once
            // done.
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .background(if (hecho) ComidaTinta.gris(0.93) else Color.Black)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (hecho) Icons.Filled.Remove else Icons.Filled.Add,
                    null, tint = if (hecho) SEC else Color.White,
                    modifier = Modifier.size(18.dp)
                )
            }
            // The extra-intake button appears only when the caller passes a callback.
            if (onOtraToma != null) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape)
                        .background(ComidaTinta.medio)
                        .clickable(onClick = onOtraToma),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = fmt(tx(ctx, "Otra toma de %@"), suplemento.s("nombre") ?: ""),
                        tint = Color.White,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}
