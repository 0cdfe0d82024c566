package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Filtros que se están editando en la hoja. */
private fun filtrosActuales(state: MutableState<FiltrosFitness>): FiltrosFitness = state.value

/** Contenido de la hoja de filtros: nivel, material, duración e impacto, y el botón que muestra cuántos entrenos quedan. */
@Composable
private fun ColumnScope.contenidoHojaFiltros(
    datos: JsonObject,
    fitness: FiltrosFitness,
    ingles: Boolean,
    onApply: (FiltrosFitness) -> Unit,
    applyState: MutableState<FiltrosFitness>
) {
    // Reads the value currently in applyState rather than the fitness parameter, so each edit
    // builds on earlier edits made in this sheet.
    fun set(block: FiltrosFitness.() -> FiltrosFitness) { setFiltros(applyState, filtrosActuales(applyState).block()) }

    // El botón de aplicar se queda anclado abajo; solo scrollean los filtros.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
    // weight with fill = false lets the filters take only the height they need, never more than
    // what is left, so the apply button stays visible.
    Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(trE("Filtros", "Filters"), modifier = Modifier.weight(1f), fontSize = 32.sp, fontWeight = FontWeight.Bold)
            // Clear resets only the four filters shown here; zona and tipo are left as they are.
            TextButton(onClick = { set { copy(nivel = "", material = "", duracion = "", sinSaltos = false) } }) {
                Text(trE("Borrar", "Clear"), color = Tinta.textoSecundario, fontSize = 16.sp)
            }
        }
        // The leading "" option is the one selected after Clear. A missing id or label becomes "".
        GrupoFiltro(
            titulo = trE("Nivel", "Level"),
            opciones = listOf("" to trE("Todos", "All")) + objs(datos, "niveles").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            valor = applyState.value.nivel, onChange = { v -> set { copy(nivel = v) } })
        GrupoFiltro(
            titulo = trE("Material", "Equipment"),
            opciones = listOf("" to trE("Cualquiera", "Any")) + objs(datos, "materiales").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            valor = applyState.value.material, onChange = { v -> set { copy(material = v) } })
        GrupoFiltro(
            titulo = trE("Duración", "Duration"),
            opciones = listOf("" to trE("Cualquiera", "Any")) + objs(datos, "duraciones").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") },
            valor = applyState.value.duracion, onChange = { v -> set { copy(duracion = v) } })
        // GrupoFiltro works with string values, so the sinSaltos Boolean is mapped to "si" and
        // "no".
        GrupoFiltro(
            titulo = trE("Impacto", "Impact"),
            opciones = listOf("no" to trE("Cualquiera", "Any"), "si" to trE("Sin saltos", "No jumping")),
            valor = if (applyState.value.sinSaltos) "si" else "no", onChange = { v -> set { copy(sinSaltos = v == "si") } })
    }
        // zona and tipo are not edited in this sheet, so they are taken from fitness to keep the
        // count consistent with the rest of the screen.
        val previewFiltros = filtrosActuales(applyState).copy(zona = fitness.zona, tipo = fitness.tipo)
        // Recounted on every recomposition with an empty search text.
        val previewCount = FitnessLogica.lista(datos, previewFiltros, "").size
        // With zero results the button turns grey and is not clickable, so a filter set with no
        // workouts can never be applied.
        Text(text = when {
                previewCount == 0 -> trE("Ningún entreno con estos filtros", "No workouts with these filters")
                ingles -> if (previewCount == 1) "See 1 workout" else "See " + previewCount + " workouts"
                previewCount == 1 -> "Ver 1 entrenamiento"
                else -> "Ver " + previewCount + " entrenamientos"
            },
            modifier = Modifier
                .fillMaxWidth().padding(vertical = 12.dp)
                .clip(RoundedCornerShape(50))
                .background(if (previewCount == 0) Color(0xFF999999) else Tinta.turquesa)
                .clickable(enabled = previewCount > 0) { aplicarFiltros(onApply, applyState) }
                .padding(vertical = 16.dp),
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(12.dp))
    }
}
