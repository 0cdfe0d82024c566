/*
 * Draws one exercise of a workout session as a card and turns each edit into an action map sent
 * through AccionesSesion. TarjetaEjercicio reads the exercise JSON, works out whether weights show
 * in pounds and whether sets count seconds, and passes those flags to FilaSerieSesion for every
 * set. Each set row uses CampoSerie for its weight and reps boxes. The unit picked on screen is
 * kept in EstadoSesion.unidadAqui under the exercise id, while the rest dialog and the swap sheet
 * are opened by state remembered in the card.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Descansos que se ofrecen por ejercicio, en segundos.
private val DESCANSOS_E = listOf(30, 45, 60, 90, 120, 150, 180, 240, 300)

/** Un ejercicio de la sesión: sus series con kg y reps (o segundos), hecha, añadir y quitar serie, su descanso. */
@Composable
fun TarjetaEjercicio(e: JsonObject, s: JsonObject, a: AccionesSesion, st: EstadoSesion, editable: Boolean) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    // An exercise without an id draws nothing, since every action below needs eid.
    val eid = e.s("id") ?: return
    // eligeDescanso is read through .value and cambiando through delegation; both live only as
    // long as this card stays in composition.
    val eligeDescanso = remember { mutableStateOf(false) }
    var cambiando by remember { mutableStateOf(false) }
    // Libras si lo pide el ejercicio o la preferencia; se cambia tocando la unidad.
    val libras = st.unidadAqui[eid] ?: (e.s("unidadPeso")?.let { it == "lb" }
        ?: ctx.getSharedPreferences("fitxo", 0).getBoolean("pesoLibras", false))
    // Any "cardio" object marks the exercise as cardio, which below also forces timed sets and the
    // "serieCardio" action.
    val cardio = e.o("cardio") != null
    val porTiempo = e.b("porTiempo") || cardio
    Tarjeta(padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FotoEntrenar(e.s("foto"), Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)))
            // Tapping the name or suggestion area opens the exercise through a.abrir, even when
            // the card is not editable.
            Column(Modifier.weight(1f).clickable { a.abrir(eid) }) {
                Text(e.s("nombre") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                e.s("sugerencia")?.let {
                    // The arrow prefix and the green colour both depend on sugerenciaSube;
                    // otherwise the suggestion is plain grey text.
                    Text((if (e.b("sugerenciaSube")) "↑ " else "") + it, fontSize = 13.sp,
                        color = if (e.b("sugerenciaSube")) Tinta.bien else Tinta.grisTexto)
                }
            }
            // The swap icon only sets cambiando; the sheet itself is shown at the end of this
            // function.
            if (editable) Icon(Icons.Filled.SwapHoriz, trE("Cambiar", "Swap"), Modifier.size(22.dp).clickable { cambiando = true }, tint = Tinta.gris)
        }
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing descansoS shows as 60 seconds, the same default used when a set is marked
            // done.
            Text(trE("Descanso", "Rest") + " " + relojEntrenar(e.entero("descansoS") ?: 60),
                Modifier.weight(1f).clickable(enabled = editable) { eligeDescanso.value = true },
                color = Tinta.turquesa, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The kg/lb toggle appears only for weighted sets counted in reps, and it is not gated
            // by editable. Writing !libras into unidadAqui makes that entry win over the exercise
            // field and the preference on the next composition.
            if (!e.b("pesoCorporal") && !porTiempo) Text(if (libras) "lb" else "kg",
                Modifier.clickable { st.unidadAqui[eid] = !libras }, color = Tinta.grisTexto, fontSize = 13.sp)
        }
        // Every set gets the same unit, timing and cardio flags worked out for the exercise.
        e.objs("series").forEach { serie -> FilaSerieSesion(e, serie, a, editable, libras, porTiempo, cardio, en) }
        // The new set's id is created here with ColaGymLogica.nuevoId, so the set has an id before
        // any reply arrives.
        if (editable) TextButton(onClick = {
            a.mandar(mapOf("accion" to "anadirSerie", "exerciseId" to eid, "setId" to ColaGymLogica.nuevoId()), false)
        }) { Text(trE("+ Serie", "+ Set")) }
    }
    if (eligeDescanso.value) AlertDialog(
        onDismissRequest = { eligeDescanso.value = false },
        confirmButton = { TextButton(onClick = { eligeDescanso.value = false }) { Text(trE("Cerrar", "Close")) } },
        title = { Text(trE("Descanso", "Rest")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Each row receives its index into DESCANSOS_E along with the state that closes
                // the dialog.
                items(DESCANSOS_E.size) { i -> tarjetaEjercicioDescanso(i, DESCANSOS_E, e, a, eid, eligeDescanso) }
            }
        },
    )
    // The callback clears cambiando, so closing the sheet removes it from composition.
    if (cambiando) ElegirEjercicioHoja(s, eid, a) { cambiando = false }
}

/** Una serie: número (C si es de calentamiento), peso, reps o segundos, y la marca de hecha. */
@Composable
private fun FilaSerieSesion(e: JsonObject, serie: JsonObject, a: AccionesSesion, editable: Boolean,
                            libras: Boolean, porTiempo: Boolean, cardio: Boolean, en: Boolean) {
    // A set without an id is skipped, because every update is addressed by setId.
    val sid = serie.s("id") ?: return
    val hecha = serie.b("hecha")
    // Cardio sets send their changes under a separate action name, using the same keys.
    val accion = if (cardio) "serieCardio" else "serie"
    val kg = serie.d("kg")
    // Timed sets read their value from "segundos", and the same key is used when sending changes
    // back.
    val reps = serie.entero(if (porTiempo) "segundos" else "reps")
    // Keyed on sid and libras. Switching the unit rebuilds the text from the stored kg in the new
    // unit, while a change to the set's kg alone does not replace what the user typed.
    var textoKg by remember(sid, libras) { mutableStateOf(kg?.let { GimnasioLogica.visto(it, libras, en) } ?: "") }
    // Keyed only on sid, so the typed text survives recomposition until this row shows a different
    // set.
    var textoReps by remember(sid) { mutableStateOf(reps?.toString() ?: "") }
    Row(
        Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
            .background(if (hecha) Tinta.bien.copy(alpha = 0.12f) else Color.Transparent).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Warm-up sets show "C" in place of a number; a set without "n" shows 0.
        Text(if (serie.b("calent")) "C" else (serie.entero("n") ?: 0).toString(), Modifier.width(22.dp),
            color = if (serie.b("calent")) Tinta.aviso else Tinta.grisTexto, fontWeight = FontWeight.Bold)
        // The hint is the previous weight, converted into the unit currently shown.
        if (!e.b("pesoCorporal") && !porTiempo) CampoSerie(textoKg, serie.d("antesKg")?.let { GimnasioLogica.visto(it, libras, en) }, editable, Modifier.weight(1f)) { t ->
            textoKg = t
            // Text that aKg cannot parse stays on screen but is never sent; parsed values are sent
            // in kg whatever unit is shown.
            GimnasioLogica.aKg(t, libras)?.let { a.mandar(mapOf("accion" to accion, "setId" to sid, "kg" to it), true) }
        }
        CampoSerie(textoReps, serie.entero("antesReps")?.toString(), editable, Modifier.weight(1f), if (porTiempo) "s" else trE("reps", "reps")) { t ->
            textoReps = t
            // Only whole numbers from 0 to 9999 are sent. For example "12" is sent, while "",
            // "-3", "1.5" and "10000" only change the text.
            t.toIntOrNull()?.takeIf { it in 0..9999 }?.let {
                a.mandar(mapOf("accion" to accion, "setId" to sid, (if (porTiempo) "segundos" else "reps") to it), true)
            }
        }
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(if (hecha) Tinta.bien else Color(0x14000000))
                .clickable(enabled = editable) {
                    // The new state is the opposite of the one this row was drawn with.
                    a.mandar(mapOf("accion" to accion, "setId" to sid, "hecha" to !hecha), false)
                    // Al hacer una serie empieza el descanso del ejercicio.
                    if (!hecha) a.descanso(e.entero("descansoS") ?: 60)
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Check, trE("Hecha", "Done"), tint = if (hecha) Color.White else Tinta.gris) }
        // The minus icon sends quitarSerie with only the set id.
        if (editable) Icon(Icons.Filled.Remove, trE("Quitar serie", "Remove set"), Modifier.size(20.dp).clickable {
            a.mandar(mapOf("accion" to "quitarSerie", "setId" to sid), false)
        }, tint = Tinta.gris)
    }
}

/**
 * Draws one input box, with a grey hint drawn under the field while it is empty and an optional
 * unit label on the right.
 */
@Composable
private fun CampoSerie(texto: String, antes: String?, editable: Boolean, modifier: Modifier, unidad: String? = null, cambiar: (String) -> Unit) {
    Row(modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x0D000000)).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // The hint sits in the same Box as the field, so it shows through only while texto is
            // empty.
            if (texto.isEmpty() && antes != null) Text(antes, color = Tinta.gris, fontSize = 16.sp)
            // The decimal keyboard is also used for reps and seconds; callers check the text
            // before sending it.
            BasicTextField(texto, cambiar, enabled = editable, singleLine = true,
                textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp, textAlign = TextAlign.Start),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        // Weight boxes pass no unit, so they show no label; the unit there is the kg/lb toggle on
        // the card.
        unidad?.let { Text(it, color = Tinta.grisTexto, fontSize = 12.sp) }
    }
}
