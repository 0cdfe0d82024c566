/*
 * Two private composables render a day's nutrition summary card and a single meal card, both read
 * from JSON objects. ResumenDelDia takes totals, objectives, percentages and tone keys from one
 * object. It shows a kcal header with a ring, and tapping that header opens or closes a macro and
 * micronutrient breakdown. UnaComida reads a meal's items and slot key and shows each food row, a
 * totals box and, when expanded, controls to move or copy the meal to other slots and to add food.
 * Most edits leave through onActualizar as maps with a "kind" key, while local remembered state
 * only drives expansion, the options menu and the delete confirmation.
 */
package com.belradex.fitxo
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Foreign bodies of ResumenDelDia and UnaComida, kept out of the build (see fuera.txt).
@Composable
private fun ResumenDelDia(obj: JsonObject, onClick: () -> Unit) {
    // The context is needed only to turn the day's tone string into a colour for the percentage
    // line.
    val context = LocalContext.current
    // Because it is plain remember and not saved state, the breakdown starts collapsed and resets
    // whenever the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // A missing kcal total shows as 0 so the header always renders. The objective in the text
    // below also falls back to 0, while the percentage line depends on pctKcal being present.
    val hoy = i(obj, "kcal") ?: 0
    val objHoy = d(obj, "objKcal")
    val pctDia = i(obj, "pctKcal")
    val tonoDia = s(obj, "tonoKcal")
    val vits = obj.objs("vitaminas")
    val mins = obj.objs("minerales")
    // Counts vitamin and mineral entries whose "estado" is one of the three out-of-range states.
    // Example: two vitamins in "deficit" and one mineral "elevado" give 3. Entries with any other
    // or missing estado are not counted.
    val alertasMicros = (vits + mins).count {
        setOf("deficit", "exceso", "elevado").contains(s(it, "estado"))
    }
    // A tap anywhere on the card fires onClick, but the header row has its own clickable, so taps
    // there toggle the breakdown instead.
    CajaComida(padH = 10.dp, padV = 16.dp, onClick = onClick) {
        // Cabecera clicable (expande/colapsa detalle de micros) + anillo de kcal.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes all width left after the ring, so long labels wrap rather
            // than push the ring off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Resumen del día",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
                Text(
                    "Kcal ${formatear(hoy.toDouble())} / ${formatear(objHoy ?: 0.0)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The percentage line is shown only when pctKcal parses. The tone, if any, is
                // appended after a dot separator.
                if (pctDia != null) {
                    Text(
                        "≈ $pctDia% de la recomendación diaria" +
                                (tonoDia?.let { "  ·  $it" } ?: ""),
                        fontSize = 11.sp,
                        color = theme.colorResOrNull(context, tonoDia) ?: Color.Unspecified
                    )
                }
                // Operator precedence ties the out-of-range suffix to the else branch only. The
                // collapsed label reads "▼ Ver detalle de micros  (3 fuera de rango)" when there
                // are 3 alerts, while the expanded label never carries a count.
                Text(
                    if (expanded) "▲ Ocultar detalle de micros" else
                        "▼ Ver detalle de micros" +
                                (if (alertasMicros > 0) "  ($alertasMicros fuera de rango)" else ""),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The ring receives only today's kcal, not the objective.
            AnilloObjetivo(hoy)
        }
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Everything below appears only while expanded, so macro and micro rows are not
                // composed when collapsed.
                Text(
                    "MACROS",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                // Each macro row gets the intake (0 when missing), a possibly null objective, the
                // unit, the percentage and the tone key, so the row itself must cope with null
                // objective, percentage and tone.
                macroDia("Proteínas", d(obj, "protG") ?: 0.0, d(obj, "objProtG"), "g", i(obj, "pctProtG"), s(obj, "tonoProtG"))
                macroDia("Carbohidratos", d(obj, "carbG") ?: 0.0, d(obj, "objCarbG"), "g", i(obj, "pctCarbG"), s(obj, "tonoCarbG"))
                macroDia("Grasas", d(obj, "fatG") ?: 0.0, d(obj, "objFatG"), "g", i(obj, "pctFatG"), s(obj, "tonoFatG"))
                val watObj = d(obj, "objWatG")
                // The water row is added only when a water objective exists. Intake alone is not
                // enough to show it.
                if (watObj != null) macroDia("Agua", d(obj, "watG") ?: 0.0, watObj, "g", i(obj, "pctWatG"), s(obj, "tonoWatG"))
                val menosFib = (d(obj, "objFiberG") ?: 0.0) - (d(obj, "fiberG") ?: 0.0)
                // A missing objective or intake counts as 0. Example: objFiberG 3, fiberG 2.8
                // gives menosFib 0.2, so the tip stays hidden; with no objective it never shows.
                if (menosFib > 0.5 && (d(obj, "fiberG") ?: 0.0) < 5) {
                    // The tip appears only when both conditions in the check above hold, and it
                    // uses the fixed warning colour rather than a tone key.
                    Text(
                        "🥦 Mucha grasa y poca fibra hoy: añade verduras o cereales integrales en la próxima comida.",
                        fontSize = 10.sp,
                        color = theme.WarnColor,
                        fontWeight = FontWeight.Medium
                    )
                }
                // These sections receive the same vitamin and mineral lists that fed
                // alertasMicros, so the count in the collapsed label matches what is listed here.
                micrSection("Vitaminas", vits)
                micrSection("Minerales y azúcar", mins)
            }
        }
    }
}

/**
 * Renders one meal (one slot of the day) with its foods, a totals box and actions. Edits go out
 * through onActualizar as kind-tagged maps, and the totals box hands the whole meal to
 * onSeleccionar.
 */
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
    // Needed for the login check, the cache lookups, the toasts and the translated dialog texts.
    val ctx = LocalContext.current
    // Expansion is local and not saved, so it resets when the card leaves composition.
    var expandida by remember { mutableStateOf(false) }
    // Despite its name, this flag only opens and closes the options dropdown.
    var blocToast by remember { mutableStateOf(false) }
    // Set by the menu's delete item and by any food row's onVaciar. The dialog at the end of the
    // function reads it.
    var confirmDel by remember { mutableStateOf(false) }

    // alimentos de la comida
    val base = objs(comida, "items")
    // The id defaults to an empty string. It is used only by the "vaciar" action in the delete
    // dialog.
    val id = s(comida, "id") ?: ""
    // The slot key can be null. All move, copy, note and add actions send this value as the source
    // or target slot.
    val clave = s(comida, "tramo")

    // ¿marcada de favorita?: TODOS sus alimentos son favoritos (y hay al menos uno).
    val esFav = base.isNotEmpty() && base.all { b(it, "favorito") }

    // Al pulsar ★: mueve la comida al TOP de Comidas (no la copia). Mismo nombre/alimentos que la
    // original → queda emparejada y aparece marcada de favorita en cada aparición del carrusel.
    fun alternarFavorito() {
        // The favourite toggle does nothing unless PuedeLogear.can allows it for this context.
        if (!PuedeLogear.can(ctx)) return
        // Prefers the cached meal with the same "clave", so the title comes from the latest stored
        // data. The composed object is the fallback.
        val fresco = CacheData.comidas(ctx).firstOrNull { s(it, "clave") == clave } ?: comida
        val muestra = objs(fresco, "items").firstOrNull()
        // Title order: a non-empty meal name, else the first item's name, else "Comida". Example:
        // a meal with an empty name whose first item is "Avena" is uploaded as "Avena".
        val titulo = s(fresco, "nombre")?.takeIf { it.isNotEmpty() } ?: (muestra?.let { s(it, "nombre") } ?: "Comida")
        // Each value returned by subirComida is written through CloudSync with onActualizar as the
        // callback, so the UI update travels the same path as other edits.
        CacheData.subirComida(ctx, titulo).forEach { CloudSync.escribir(it, onActualizar) }
        // esFav was computed before the toggle, so a meal that was a favourite reports removal and
        // any other meal reports saving.
        Toast.makeText(ctx, if (esFav) "Eliminada de comidas" else "Guardada como comida", Toast.LENGTH_SHORT).show()
    }

    // Every slot except this one. A null clave excludes slots without a key. This list feeds the
    // move menu, the move and copy rows, and each food row.
    val otrosTramos = tramos.filter { s(it, "clave") != clave }

    // animateContentSize smooths the height change when expandida flips. Tapping the card body is
    // what flips it.
    CajaComida(modifier = Modifier.animateContentSize(), onClick = { expandida = !expandida }) {
        // cabecera centrada: “Editar ▾” centrado · estrella + puntos der (sin nombre visible)
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The arrow mirrors expandida, but the text itself has no click handler and relies on
            // the card's onClick.
            Text(
                "Editar ${if (expandida) "▴" else "▾"}", fontSize = 12.sp, fontWeight = FontWeight.Medium,
                color = SEC, textAlign = TextAlign.Center
            )
            // The star's own clickable consumes the tap, so it toggles the favourite without also
            // expanding the card.
            Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) { Text(
                "★",
                fontSize = 19.sp,
                color = if (esFav) Color(0xFFFBBF24) else SEC,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp).size(26.dp)
                    .clip(CircleShape).clickable { alternarFavorito() },
                textAlign = TextAlign.Center
            )
            // The Box anchors the dropdown to the dots button so the menu opens next to it.
            Box {
            PuntosCirculo("Opciones", onClick = { blocToast = true })
            // The dropdown closes on dismiss and at the start of every item's onClick.
            androidx.compose.material3.DropdownMenu(expanded = blocToast, onDismissRequest = { blocToast = false }) {
                // The move target is the first of the other slots, which is null when there are
                // none. LogicaMergeComida.movermismodia returns the destination key and the list
                // to delete, and MergeCloud.mover applies both. The label falls back to "otro
                // tramo" when TramoBase.nombre yields null.
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Mover a ${TramoBase.nombre(otrosTramos, "movermismodia") ?: "otro tramo"} (mismo día)") },
                    onClick = { blocToast = false
                        val (claveDest, borrar) = LogicaMergeComida.movermismodia(
                            clave, otrosTramos.firstOrNull(), base
                        )
                        MergeCloud.mover(onActualizar, clave, claveDest, borrar) })
                // Passes the current slot as both source and destination with nothing to delete.
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Mover a otro día") },
                    onClick = { blocToast = false
                        MergeCloud.mover(onActualizar, clave, clave, emptyList()) })
                // Only raises the confirmation. Nothing is deleted until the dialog's confirm
                // button is pressed.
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
                // The note glyph is drawn over the right end of the inline editor.
                Text("🗒", fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterEnd).padding(top = 2.dp, end = 2.dp))
                // The note editor appears only when the meal has an "anotNotas" entry. A
                // non-primitive value shows as empty text. Saving sends kind "notas" with this
                // slot's key and the new text.
                CL.PillInlineEdit(
                    valor = (v as? JsonPrimitive)?.content.orEmpty(), placeholder = "🗒 nota", verde = true,
                    onGuardar = { onActualizar(mapOf("kind" to "notas", "comida" to clave, "valor" to it)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // A meal with no foods shows only a "Vaciar" action, which sends eliminar_comida_manual
        // with the slot key instead of opening the confirmation.
        if (base.isEmpty()) {
            // Comida sin alimentos: caja mínima (sin hueco vacío) para reemplazar.
            Text("✕ Vaciar", fontSize = 12.sp, color = Color(0xFFFF7979),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onActualizar(mapOf("kind" to "eliminar_comida_manual", "clave" to clave)) }
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        } else {
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Each row receives the other slots and this slot's key for its own move actions. Its
            // onVaciar raises the same confirmation as the menu.
            base.forEach { a -> FilaAlimento(a, otrosTramos, clave, onActualizar, onVaciar = { confirmDel = true }) }
            }
        }

        // total cal/macros del tramo en su propio cuadro
        val totQ = base.sumOf { (it["kcal"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0 }
        // Sums an integer field over the items, and a value that is not a whole number counts as
        // 0. Example: kcal "120" and "80.5" total 120. The same rule applies to totQ.
        fun totM(k: String) = base.sumOf { (it[k] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0 }
        Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            // The totals box receives formatted kcal, protein, carbohydrate and fat totals, and
            // tapping it passes the whole meal object upward.
            CL.TotalComida(FormatoCal.numeros(totQ, totM("p"), totM("h"), totM("g")), onClick = { onSeleccionar(comida) })
        }

        // The expanded area holds the move and copy rows and the add-food box, and it is composed
        // only while expandida is true.
        if (expandida) {
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading and rows appear only when another slot exists.
                if (otrosTramos.isNotEmpty()) {
                    Text("Otros tramos habituales", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(0.85f))
                    otrosTramos.forEach { t ->
                        val tk = s(t, "clave") ?: ""
                        // The display name is looked up in the full slot list and falls back to
                        // "Tramo".
                        val tb = TramoBase.nombre(tramos, tk) ?: "Tramo"
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(0.04f)).padding(vertical = 4.dp)) {
                            // LogicaApp.titulo turns the raw name into the label, using the slot
                            // list.
                            Text(LogicaApp.titulo(tb, tramos), fontSize = 11.sp, color = Color.White.copy(0.85f),
                                modifier = Modifier.weight(1f).padding(start = 4.dp))
                            // Move asks LogicaMergeComida.mover for the destination key and the
                            // items to delete, then hands both to MergeCloud.mover with this slot
                            // as the source.
                            Text("Mover", fontSize = 10.sp, color = Color.White.copy(0.9f),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(Color.White.copy(0.15f))
                                    .clickable { val (claveDest, borrar) = LogicaMergeComida.mover(tk, base)
                                    MergeCloud.mover(onActualizar, clave, claveDest, borrar) }
                                    .padding(horizontal = 8.dp, vertical = 2.dp))
                            Spacer(Modifier.width(4.dp))
                            // Copy sends this slot, the target slot and the current items, with no
                            // delete list, so the source meal stays.
                            Text("Copiar", fontSize = 10.sp, color = Color.White.copy(0.9f),
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(Color.White.copy(0.15f))
                                    .clickable { MergeCloud.copiar(onActualizar, clave, tk, base) }
                                    .padding(horizontal = 8.dp, vertical = 2.dp))
                        }
                    }
                }
                // This label sits directly above the add-food box.
                Text("Añadir alimento", fontSize = 10.sp, color = Color.White.copy(0.75f))
                // Whatever CajaAnadir yields is sent as kind "sumar" into this slot.
                CajaAnadir(ctx, false) { onActualizar(mapOf("kind" to "sumar", "tramo" to clave, "item" to it)) }
            }
        }
    }

    // The confirm button sends "vaciar" with the meal id under the "tramo" key, then closes the
    // dialog. The prompt names the meal by "nombre", then "tramoNombre", then an empty string.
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
