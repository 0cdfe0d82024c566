package com.belradex.fitxo

import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val SEC = Color(0xFF8A8A8E)

/** Círculo de 3 puntitos (menú de la comida). */
@Composable
private fun PuntosCirculo(desc: String, onClick: () -> Unit) {
    // The 26 dp circle is the tap target, and the 21 dp ring inside it is only drawn.
    Box(
        modifier = Modifier.padding(start = 6.dp).size(26.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(modifier = Modifier.size(21.dp).border(1.5.dp, SEC, CircleShape), contentAlignment = Alignment.Center) {
            androidx.compose.material3.Icon(
                Icons.Filled.MoreHoriz, contentDescription = desc, modifier = Modifier.size(15.dp), tint = SEC
            )
        }
    }
}

/** Una comida como tarjeta. */
@Composable
private fun UnaComida(
    comida: JsonObject,          // {id, tramo, nombre?, tramoNombre?, items}
    tramos: List<JsonObject>,
    habituales: List<JsonObject>,
    dia: String,
    onEditar: (String) -> Unit,
    onActualizar: (Map<String, Any?>) -> Unit,
    onSeleccionar: (JsonObject) -> Unit
) {
    val ctx = LocalContext.current
    var expandida by remember { mutableStateOf(false) }
    var blocToast by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }

    // alimentos de la comida
    val base = objs(comida, "items")
    // Missing id becomes "", and the delete dialog sends that value under "tramo".
    val id = s(comida, "id") ?: ""
    val clave = s(comida, "tramo")

    // ¿marcada de favorita?: TODOS sus alimentos son favoritos (y hay al menos uno).
    val esFav = base.isNotEmpty() && base.all { b(it, "favorito") }

    // Al pulsar ★: mueve la comida al TOP de Comidas (no la copia). Mismo nombre/alimentos que la
    // original → queda emparejada y aparece marcada de favorita en cada aparición del carrusel.
    fun alternarFavorito() {
        // Does nothing, with no message, when logging is not allowed.
        if (!PuedeLogear.can(ctx)) return
        // Reads the latest cached comida with the same clave so the toggle works on current items;
        // falls back to the composed one when the cache has none.
        val fresco = CacheData.comidas(ctx).firstOrNull { s(it, "clave") == clave } ?: comida
        val muestra = objs(fresco, "items").firstOrNull()
        // Title falls back in order: non-empty nombre, then the first item's nombre, then
        // "Comida".
        val titulo = s(fresco, "nombre")?.takeIf { it.isNotEmpty() } ?: (muestra?.let { s(it, "nombre") } ?: "Comida")
        // subirComida may return several writes, and each is sent through CloudSync with the same
        // onActualizar callback.
        CacheData.subirComida(ctx, titulo).forEach { CloudSync.escribir(it, onActualizar) }
        // esFav was computed before the tap, so the message reflects the state being left: already
        // favourite means it is being removed.
        Toast.makeText(ctx, if (esFav) "Eliminada de comidas" else "Guardada como comida", Toast.LENGTH_SHORT).show()
    }

    // Excludes the current tramo. When clave is null, only tramos that have a clave remain.
    val otrosTramos = tramos.filter { s(it, "clave") != clave }

    // The size change when expanding or collapsing is animated, and tapping anywhere on the card
    // toggles it.
    CajaComida(modifier = Modifier.animateContentSize(), onClick = { expandida = !expandida }) {
        // cabecera centrada: “Editar ▾” centrado · estrella + puntos der (sin nombre visible)
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Editar ${if (expandida) "▴" else "▾"}", fontSize = 12.sp, fontWeight = FontWeight.Medium,
                color = SEC, textAlign = TextAlign.Center
            )
            Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) { Text(
                "★",
                fontSize = 19.sp,
                color = if (esFav) Color(0xFFFBBF24) else SEC,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp).size(26.dp)
                    .clip(CircleShape).clickable { alternarFavorito() },
                textAlign = TextAlign.Center
            )
            Box {
            PuntosCirculo("Opciones", onClick = { blocToast = true })
            // The menu is open while this flag is true, and every item closes it before acting.
            androidx.compose.material3.DropdownMenu(expanded = blocToast, onDismissRequest = { blocToast = false }) {
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Mover a ${TramoBase.nombre(otrosTramos, "movermismodia") ?: "otro tramo"} (mismo día)") },
                    onClick = { blocToast = false
                        val (claveDest, borrar) = LogicaMergeComida.movermismodia(
                            clave, otrosTramos.firstOrNull(), base
                        )
                        MergeCloud.mover(onActualizar, clave, claveDest, borrar) })
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Mover a otro día") },
                    onClick = { blocToast = false
                        MergeCloud.mover(onActualizar, clave, clave, emptyList()) })
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Borrar comida", color = Color(0xFFFF7979)) },
                    onClick = { blocToast = false
                        confirmDel = true })
            }
            }
            }
        }

        // nota de la comida
        comida["anotNotas"]?.let { v ->
            Box(Modifier.fillMaxWidth()) {
                Text("🗒", fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterEnd).padding(top = 2.dp, end = 2.dp))
                // Shown only when the key exists. A non-primitive value edits as empty text.
                CL.PillInlineEdit(
                    valor = (v as? JsonPrimitive)?.content.orEmpty(), placeholder = "🗒 nota", verde = true,
                    onGuardar = { onActualizar(mapOf("kind" to "notas", "comida" to clave, "valor" to it)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // With no items, a single clear action replaces the rows and total-free gap. It removes
        // the comida directly, with no confirmation.
        if (base.isEmpty()) {
            // Comida sin alimentos: caja mínima (sin hueco vacío) para reemplazar.
            Text("✕ Vaciar", fontSize = 12.sp, color = Color(0xFFFF7979),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onActualizar(mapOf("kind" to "eliminar_comida_manual", "clave" to clave)) }
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        } else {
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // A row's own clear action goes through the same confirmation dialog as "Borrar
            // comida".
            base.forEach { a -> FilaAlimento(a, otrosTramos, clave, onActualizar, onVaciar = { confirmDel = true }) }
            }
        }

        // total cal/macros del tramo en su propio cuadro
        val totQ = base.sumOf { (it["kcal"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0 }
        // Same rule for each macro key ("p", "h", "g").
        fun totM(k: String) = base.sumOf { (it[k] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0 }
        Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            CL.TotalComida(FormatoCal.numeros(totQ, totM("p"), totM("h"), totM("g")), onClick = { onSeleccionar(comida) })
        }

        if (expandida) {
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The move/copy list is hidden when there is no other tramo, but adding food stays
                // available.
                if (otrosTramos.isNotEmpty()) {
                    Text("Otros tramos habituales", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(0.85f))
                    otrosTramos.forEach { t ->
                        val tk = s(t, "clave") ?: ""
                        // Names are looked up in the full list, not only in otrosTramos.
                        val tb = TramoBase.nombre(tramos, tk) ?: "Tramo"
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(0.04f)).padding(vertical = 4.dp)) {
                            Text(LogicaApp.titulo(tb, tramos), fontSize = 11.sp, color = Color.White.copy(0.85f),
                                modifier = Modifier.weight(1f).padding(start = 4.dp))
                            Text("Mover", fontSize = 10.sp, color = Color.White.copy(0.9f),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(Color.White.copy(0.15f))
                                    .clickable { val (claveDest, borrar) = LogicaMergeComida.mover(tk, base)
                                    MergeCloud.mover(onActualizar, clave, claveDest, borrar) }
                                    .padding(horizontal = 8.dp, vertical = 2.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Copiar", fontSize = 10.sp, color = Color.White.copy(0.9f),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(Color.White.copy(0.15f))
                                    .clickable { MergeCloud.copiar(onActualizar, clave, tk, base) }
                                    .padding(horizontal = 8.dp, vertical = 2.dp))
                        }
                    }
                }
                Text("Añadir alimento", fontSize = 10.sp, color = Color.White.copy(0.75f))
                // New items are added to this tramo by clave.
                CajaAnadir(ctx, false) { onActualizar(mapOf("kind" to "sumar", "tramo" to clave, "item" to it)) }
            }
        }
    }

    // The dialog sits outside the card, so it opens whether or not the card is expanded.
    if (confirmDel) {
        AlertDialog(
            onDismissRequest = { confirmDel = false },
            confirmButton = {
                TextButton(onClick = { onActualizar(mapOf("kind" to "vaciar", "tramo" to id)); confirmDel = false }) {
                    Text(tx(ctx, "Borrar"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = { TextButton(onClick = { confirmDel = false }) { Text(tx(ctx, "Cancelar")) } },
            text = {
                Text(
                    fmt(
                        tx(ctx, "¿Borrar «%@» con todos sus alimentos?"),
                        s(comida, "nombre") ?: s(comida, "tramoNombre") ?: ""
                    )
                )
            }
        )
    }
}
