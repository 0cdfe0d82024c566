package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** El contenido de la hoja de filtros: los grupos de chips, el conteo de tarjetas y los botones
para limpiar o aplicar la selección. */
@Composable private fun HojaFiltrosContenido(
    entrenamiento: JsonObject, actual: FiltrosFitness, en: Boolean,
    onCambiar: (FiltrosFitness) -> Unit, avisarLocal: (FiltrosFitness) -> Unit
) = Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(tr("Músculo diana", "Target muscle", en), fontWeight = FontWeight.Bold)
    // Each tap updates the local copy so the chips redraw, and also tells the parent so the list
    // behind the sheet follows at once.
    GrupoChips(MusculosFit.RAIZ, actual.musculos, en) { c -> val nuevo = actual.conAlternada(c); avisarLocal(nuevo); onCambiar(nuevo) }
    Text(tr("Material", "Equipment", en), fontWeight = FontWeight.Bold)
    GrupoChips(FitnessLogica.TIPOS_MATERIAL, actual.tipos, en) { c -> val nuevo = actual.conTipo(c); avisarLocal(nuevo); onCambiar(nuevo) }
    Text(tr("Objetivo", "Goal", en), fontWeight = FontWeight.Bold)
    GrupoChips(FitnessLogica.OBJETIVOS, actual.objetivos, en) { c -> val nuevo = actual.conObjetivo(c); avisarLocal(nuevo); onCambiar(nuevo) }

    Filet()
    // The count comes from the current local selection, so it changes with every chip tap.
    val cuantas = tr("Mostrar", "Show", en) + " " + tr("ver ", "view ", en) + FitnessLogica.contarEjercicios(entrenamiento, actual)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clear resets both the parent and the local copy, so the chips empty too.
        TextButton(onClick = { onCambiar(FiltrosFitness.Todos); avisarLocal(FiltrosFitness.Todos) }) { Text(tr("Limpiar", "Clear", en)) }
        Spacer(Modifier.weight(1f))
        // The parent has already had every change; this sends the current selection once more.
        BtnPrimario(cuantas, onClick = { onCambiar(actual) })
    }
}

/** Un grupo de chips; [recibir] se llama con la clave del chip pulsado. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GrupoChips(entradas: List<String>, marcadas: Set<String>, en: Boolean, recibir: (String) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is translated, but recibir gets the untranslated key, which is also what
        // marcadas is checked against.
        entradas.forEach { clave -> ChipTraducido(FitnessLogica.etiqueta(clave, en), marcadas.contains(clave)) { recibir(clave) } }
    }

