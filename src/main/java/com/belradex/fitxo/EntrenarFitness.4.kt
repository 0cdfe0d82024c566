package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
private fun RejillaFit(
    entrenamiento: JsonObject,
    ejercicios: List<JsonObject>,
    navegador: Navegador
) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Cards go two per row; for 5 exercises the rows are 2, 2 and 1.
    ejercicios.chunked(2).forEach { fila ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            fila.forEach { ex ->
                val etiquetas = FitnessLogica.material(entrenamiento, ex)
                Box(
                    Modifier.weight(1f).height(170.dp).clip(RoundedCornerShape(18.dp)).clickable {
                        // A card without "ruta" still takes the tap but opens nothing.
                        ex.s("ruta")?.let { navegador.abrir(it) }
                    },
                    contentAlignment = Alignment.TopStart
                ) {
                    FotoArribaE(ex.s("foto"), Modifier.fillMaxSize())
                    Box(
                        Modifier.fillMaxSize()
                            .background(veloAbajo(if (etiquetas.isEmpty()) 0.64f else 0.50f))
                    )
                    Column(
                        Modifier.align(Alignment.BottomStart).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (etiquetas.isNotEmpty()) {
                            EtiquetasMaterialE(etiquetas)
                        }
                        Text(
                            "${ex.s("titulo")} · ${ex.entero("minutos") ?: 0} min",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // With an odd number of exercises the last row holds one card; this spacer takes the
            // second slot so that card stays half width like the rest.
            if (fila.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** Tres grupos de chips (filtro por opción): músculos, material y objetivo. */
@Composable
private fun HojaFiltrosFit(
    entrenamiento: JsonObject,
    filtros: FiltrosFitness,
    onDismiss: () -> Unit,
    onCambiar: (FiltrosFitness) -> Unit
) {
    val en = Idioma.en(LocalContext.current)
    // La selección vive aquí dentro y se avisa al padre en cada pulsación.
    var actual by remember { mutableStateOf(filtros) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Tinta.papel) {
        HojaFiltrosContenido(entrenamiento, actual, en, onCambiar) { actual = it }
    }
}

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
