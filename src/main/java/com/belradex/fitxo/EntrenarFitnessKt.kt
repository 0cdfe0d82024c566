package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Cover card of the recommended exercise: photo, title, subtitle and material tags.
@Composable
private fun PortadaFit(
    datos: JsonObject,
    ejercicio: JsonObject,
    subtitulo: String?,
    ingles: Boolean,
    navegador: Navegador,
) {
    val material = FitnessLogica.material(datos, ejercicio)

    // A tap does nothing when the exercise has no "ruta".
    Box(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable { s(ejercicio, "ruta")?.let(navegador.abrir) }
    ) {
        // An empty "fotoAncha" counts as absent, so the card falls back to "foto".
        FotoArribaE(s(ejercicio, "fotoAncha")?.takeIf { it.isNotEmpty() }
                ?: s(ejercicio, "foto"), Modifier.fillMaxSize())
        // The veil is 0.64 without material tags and 0.5 with them.
        Box(Modifier.fillMaxSize().background(veloAbajo(if (material.isEmpty()) 0.64f else 0.5f)))
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(trE("RECOMENDADO", "RECOMMENDED"), Modifier.padding(bottom = 2.dp).clip(
                RoundedCornerShape(50)).background(Tinta.turquesa).padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
            // Missing minutes show as "0 min".
            Text("${s(ejercicio, "titulo")} · ${entero(ejercicio, "minutos") ?: 0} min",
                color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (material.isNotEmpty()) EtiquetasMaterialE(material, true)
            // A non-null subtitulo replaces the generated line. Otherwise the level's label comes
            // from "niveles" by id, falling back to the raw level id. The jump note is added only
            // when b(ejercicio, "saltos") is false. Empty parts are dropped, e.g. "Beginner · no
            // jumping".
            val texto = subtitulo ?: listOfNotNull(
                (objs(datos, "niveles").firstOrNull { s(it, "id") == s(ejercicio, "nivel") }
                    ?.let { s(it, "label") } ?: s(ejercicio, "nivel")),
                if (b(ejercicio, "saltos")) null else if (ingles) "no jumping" else "sin saltos",
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(texto, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
