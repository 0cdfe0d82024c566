/*
 * Loads and shows the challenges screen. A JSON object from Red holds a title and a list of cards,
 * and each card is sent by its tipo to a community, in-progress or friend card. Here an empty
 * fallo means no error, and datos starts as an empty object rather than null. Card actions set
 * ocupado, which disables reload, and pass datos, fallo and ocupado to AmigosRetosAccion. The
 * reload button goes through AmigosRetosRecarga.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Carga la pantalla de retos de [ruta]; "" en [fallo] es que no ha fallado. */
suspend fun cargar(ruta: String, datos: MutableState<JsonObject>, fallo: MutableState<String>) {
    try {
        datos.value = Red.get(Red.pantalla(ruta))
        fallo.value = ""
    } catch (e: Exception) {
        fallo.value = e.message ?: "No se ha podido cargar."
    }
}

/** Retos: las fichas de Comunidad (racha, bingo, semana), los retos en curso y las de Amigos. */
@Composable
fun PantallaRetosPA(ruta: String, nav: Navegador) {
    val scope = rememberCoroutineScope()
    val aviso = remember { mutableStateOf<String?>(null) }
    val datos = remember { mutableStateOf(JsonObject(emptyMap())) }
    val fallo = remember { mutableStateOf("") }
    val ocupado = remember { mutableStateOf(false) }
    // The first load runs once per ruta by calling cargar directly. The refresh button uses
    // AmigosRetosRecarga instead.
    LaunchedEffect(ruta) { cargar(ruta, datos, fallo) }
    val recargar: () -> Unit = { scope.launch { AmigosRetosRecarga.recargarRetos(ruta, datos, fallo) } }

    FondoFitXO {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp)) {
            item {
                CabeceraAtrasPA(datos.value.s("titulo") ?: tPA("Retos", "Challenges"), nav) {
                    // Refresh is disabled while ocupado is true, that is, while a card action
                    // started by lanzar is running.
                    IconButton(onClick = recargar, enabled = !ocupado.value) {
                        Icon(Icons.Filled.Refresh, tPA("Recargar", "Reload"), tint = Tinta.negro)
                    }
                }
            }
            // The error block shows only when nothing has loaded. After one success, a later
            // failure keeps the old cards with no message here.
            if (fallo.value.isNotEmpty() && datos.value.isEmpty()) item {
                Column(Modifier.padding(16.dp)) {
                    Text(fallo.value, color = Tinta.grisTexto)
                    TextButton(onClick = recargar) { Text(tPA("Reintentar", "Try again"), color = verdeMedioPA) }
                }
            }
            // Each card builds its own lanzar closure that captures f, so an action falls back to
            // that card's id.
            items(datos.value.objs("fichas")) { f ->
                val lanzar: (String, Map<String, String>) -> Unit = { accion, campos ->
                    ocupado.value = true
                    scope.launch {
                        // The id comes from campos["id"] when present, else from the card itself.
                        // Because of the !!, the card must carry an id when campos has none.
                        AmigosRetosAccion.ejecutarAccionReto(accion, campos["id"] ?: f.s("id")!!, nav, aviso, ruta, datos, fallo, ocupado)
                    }
                }
                // Cards with an unknown tipo render nothing. "reto" cards need a ruta string to
                // open.
                when (f.s("tipo")) {
                    "comunidad-racha" -> ComunidadRachaPA(f, nav.abrir, lanzar)
                    "comunidad-bingo" -> ComunidadBingoPA(f, nav.abrir, lanzar)
                    "comunidad-semana" -> ComunidadSemanaPA(f, nav.abrir, lanzar)
                    "reto" -> Box(Modifier.padding(vertical = 6.dp)) { TarjetaRetoEnCursoPA(f) { nav.abrir(f.s("ruta")!!) } }
                    in TIPOS_FICHA_AMIGO -> FilaFichaAmigoPA(f, nav) { acc ->
                        scope.launch { enviarAccion(acc, nav, recargar, null, emptyMap(), aviso) }
                    }
                }
            }
        }
    }
    aviso.value?.let { AvisoPA(null, it) { aviso.value = null } }
}

/** Icono de un reto (`sf`) en un círculo de su `color`. */
@Composable
fun CirculoIconoRetoPA(o: JsonObject, tam: Dp) {
    // The icon is half the circle's size; a 46 dp circle gives a 23 dp icon.
    Box(Modifier.size(tam).clip(CircleShape).background(colorHex(o.s("color"), TonosRetosPA.azul)), contentAlignment = Alignment.Center) {
        Icon(iconoSF(o.s("sf")), null, Modifier.size(tam * 0.5f), tint = Color.White)
    }
}

/** Un reto en curso: icono, título, detalle, su avance (`progreso` de 0 a 1) y la cifra. */
@Composable
fun TarjetaRetoEnCursoPA(plan: JsonObject, abrir: () -> Unit) {
    val forma = RoundedCornerShape(22.dp)
    Column(
        Modifier.fillMaxWidth().clip(forma).background(Tinta.tarjeta).border(1.dp, TonosRetosPA.raya, forma)
            .clickable(onClick = abrir).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CirculoIconoRetoPA(plan, 46.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The label chip is added only when etiqueta is present.
                plan.s("etiqueta")?.let {
                    Text(it, Modifier.clip(RoundedCornerShape(6.dp)).background(TonosRetosPA.fondoEtiqueta).padding(horizontal = 6.dp, vertical = 1.dp),
                        color = TonosRetosPA.azulEtiqueta, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // A missing title shows as empty text, and long titles stop at two lines with an
                // ellipsis.
                Text(plan.s("titulo") ?: "", color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A missing or blank detail adds no line.
                plan.s("detalle")?.takeIf { it.isNotBlank() }?.let { Text(it, color = TonosRetosPA.gris, fontSize = 14.sp) }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = TonosRetosPA.gris)
        }
        // The bar appears only when progreso exists. coerceIn clamps the fill: 0.35 fills 35% of
        // the track, 1.4 fills it fully and -0.2 leaves it empty.
        plan.d("progreso")?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(50)).background(TonosRetosPA.pista)) {
                    Box(Modifier.fillMaxWidth(p.toFloat().coerceIn(0f, 1f)).height(8.dp).clip(RoundedCornerShape(50)).background(TonosRetosPA.azul))
                }
                // The figure and its spacer are added only when cifra is present, so the bar takes
                // the full width otherwise.
                plan.s("cifra")?.let {
                    Spacer(Modifier.width(10.dp))
                    Text(it, color = TonosRetosPA.grisCifra, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
