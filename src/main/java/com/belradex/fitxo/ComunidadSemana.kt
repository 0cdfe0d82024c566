package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Man
import androidx.compose.material.icons.filled.Stairs
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Ficha de la semana comunitaria de metas: cabecera con calendario y, dentro
// de la tarjeta, la lista de metas. No se pinta si falta el id o el título, o
// si ninguna meta trae clave y título.
@Composable
fun ComunidadSemanaPA(
    d: JsonObject,
    abrir: (String) -> Unit,
    lanzar: (String, Map<String, String>) -> Unit,
) {
    // Both fields are required. Without them the whole card is omitted rather than drawn partly.
    if (d.s("id") == null || d.s("titulo") == null) return

    // Goals without "k" or "titulo" are skipped, and the rest keep their JSON order. If none are
    // left, the function returns before the container is drawn, so no empty card appears.
    val metas = d.objs("metas").filter { m ->
        m.s("k") != null && m.s("titulo") != null
    }
    if (metas.isEmpty()) return

    ContenedorFichaPA(d, false, abrir, lanzar, { CabeceraSemanaPA(d) }) {
        Column(
            tarjetaFichaPA(Modifier.fillMaxWidth()).padding(all = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            for (m in metas) {
                FilaMetaSemanaPA(m)
            }
        }
    }
}

// iconoMetaPA extiende iconoSF (Componentes.kt) con los iconos que las metas
// necesitan: "shoeprints", "figure.stand" y "figure.stairs". El resto cae en
// iconoSF.
@Suppress("ktlint:standard:function-naming")
private fun iconoMetaPA(sf: String?): ImageVector = when {
    // The checks match prefixes, so variants such as "shoeprints.fill" get the same icon. Any name
    // not listed is handed to iconoSF unchanged.
    sf == null -> iconoSF(null)
    sf.startsWith("shoeprints") -> Icons.AutoMirrored.Filled.DirectionsWalk
    sf.startsWith("figure.stand") -> Icons.Default.Man
    sf.startsWith("figure.stairs") -> Icons.Default.Stairs
    else -> iconoSF(sf)
}

// MARK: - Cabecera (calendario + título + píldora + plazo)

// Cabecera: calendario + título/subtítulo, la píldora de resumen (si trae
// valor) y, debajo, el plazo "cuando".
@Composable
private fun CabeceraSemanaPA(d: JsonObject) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CalendarioIlustracionPA()
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                TitularFichaPA(
                    d.s("titulo") ?: "",
                    d.s("subtitulo"),
                )
            }
        }

        // The pill appears only when "resumen.valor" has non-blank text. Its second argument is
        // always empty here.
        d.o("resumen")?.s("valor")?.takeIf { it.isNotBlank() }?.let { valor ->
            PastillaResumenFichaPA(
                valor,
                "",
                d.s("plazo") ?: "",
            )
        }

        d.s("cuando")?.let { cuando ->
            Text(cuando, color = TonosRetosPA.gris, fontSize = 13.sp)
        }
    }
}

// CalendarioIlustracionPA dibuja la ilustración de calendario: cuerpo blanco
// redondeado con sombra suave, franja verde arriba, dos filas de tres celdas
// (una hecha) y dos barritas grises debajo.
@Composable
private fun CalendarioIlustracionPA() {
    Box(Modifier.size(96.dp), contentAlignment = Alignment.TopCenter) {
        // Cuerpo del calendario (88×84, radio 16) con sombra.
        Box(
            Modifier
                .padding(top = 8.dp)
                .size(width = 88.dp, height = 84.dp)
                .shadow(8.dp, RoundedCornerShape(16.dp), clip = false,
                    ambientColor = Color(0x1A000000), spotColor = Color(0x1A000000))
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            // Franja verde bajo el borde superior.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(TonosSietePA.verde),
            )
            // Dos filas de tres celdas (18×14, una hecha) y dos barritas grises.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 38.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top) {
                    CeldaCalendarioPA(false)
                    CeldaCalendarioPA(false)
                    CeldaCalendarioPA(true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top) {
                    CeldaCalendarioPA(false)
                    CeldaCalendarioPA(false)
                    CeldaCalendarioPA(false)
                }
                // Each bar is 8dp, with 34dp between them, so the row is 50dp against the 64dp
                // cell rows (3 × 18 + 2 × 5). With Alignment.Start both rows begin at the same
                // left edge.
                Row(horizontalArrangement = Arrangement.spacedBy(34.dp),
                    verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(8.dp, 20.dp).clip(RoundedCornerShape(50))
                        .background(Color(0xFFB9BEC9)))
                    Box(Modifier.size(8.dp, 20.dp).clip(RoundedCornerShape(50))
                        .background(Color(0xFFB9BEC9)))
                }
            }
        }
    }
}

// Una celda de la grilla del calendario: 18×14, fondo vacío, verde con tilde
// blanca si está hecha.
@Composable
private fun CeldaCalendarioPA(hecha: Boolean) {
    Box(
        Modifier.size(width = 18.dp, height = 14.dp).clip(RoundedCornerShape(4.dp))
            .background(if (hecha) TonosSietePA.verde else TonosSietePA.vacio),
        contentAlignment = Alignment.Center,
    ) {
        if (hecha) {
            Icon(Icons.Default.Check, contentDescription = null,
                modifier = Modifier.size(10.dp), tint = Color.White)
        }
    }
}

// MARK: - Fila de meta

// Fila de una meta: medallón del color de la meta con su icono, título +
// detalle atenuado, barra de % (limitado a 0..100), fracción "lleva / total"
// y casilla verde con tilde si está hecha; si no, una flecha.
@Composable
private fun FilaMetaSemanaPA(meta: JsonObject) {
    val hecha = meta.b("hecha")
    val verde = TonosFichaPA.verdeCasilla
    // TonosSietePA.verde is passed as the fallback for "color".
    val color = meta.s("color").colorHex(TonosSietePA.verde)
    // A missing value counts as 0. The clamp keeps the fill fraction within 0..1 (150 becomes 100,
    // -5 becomes 0).
    val pct = (meta.enteroPA("pct") ?: 0).coerceIn(0, 100)
    // Missing "lleva" shows as "0". A null or blank "total" is dropped by listOfNotNull, so the
    // text is "3 / 5" when both are present and just "3" otherwise.
    val fraccion = listOfNotNull(
        meta.s("lleva") ?: "0",
        meta.s("total")?.takeIf { it.isNotBlank() },
    ).joinToString(" / ")

    // Clip and background come before the padding, so the green highlight of a finished goal is
    // rounded and the padding sits inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (hecha) verde else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Medallón: círculo del color de la meta con el icono pictórico.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                iconoMetaPA(meta.s("sf")),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = color,
            )
        }

        // Título + detalle de la meta (atenuado), puntitos si son muy largos.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                meta.s("titulo") ?: "",
                color = Tinta.negro,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            meta.s("meta")?.takeIf { it.isNotBlank() }?.let { detalle ->
                Text(
                    detalle,
                    color = TonosRetosPA.gris,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Barra del % de la meta.
        Box(
            Modifier
                .width(84.dp)
                .height(12.dp)
                .clip(RoundedCornerShape(50))
                .background(TonosRetosPA.pista),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only a positive percentage draws a fill, so at 0 just the grey track shows. The 0.04
            // floor keeps small values visible: pct 1 would give 0.84dp of the 84dp track, but
            // draws 0.04 × 84 ≈ 3.4dp instead.
            if (pct > 0) {
                Box(
                    Modifier
                        .fillMaxWidth(kotlin.math.max(pct / 100f, 0.04f))
                        .height(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(TonosSietePA.botonVerde),
                )
            }
        }

        // Fracción "lleva / total" con ancho mínimo, y la casilla a la derecha.
        Row(
            Modifier.widthIn(min = 86.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                fraccion,
                color = TonosRetosPA.gris,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // This gap separates the fraction from the check circle or arrow at the right end of
            // the row.
            Spacer(Modifier.width(6.dp))

            // Casilla de la meta: verde con tilde si está hecha; si no, flecha.
            if (hecha) {
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(TonosSietePA.verde),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )
                }
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TonosRetosPA.gris,
                )
            }
        }
    }
}
