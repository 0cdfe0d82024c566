package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Only four faces are offered as buttons; the full map also names 5, so a stored value of 5 still
 * gets a title.
 */
private val CARAS = listOf(1 to "Mal", 2 to "Regular", 3 to "Bien", 4 to "Motivado")
private val CARAS_TODAS = mapOf(1 to "Mal", 2 to "Regular", 3 to "Bien", 4 to "Motivado", 5 to "Excelente")

data class Motivo(
    val id: String,
    val corto: String,
    val sensacion: Int,
)

private val MOTIVOS = listOf(
    Motivo("con_energia", "Con energía", 4),
    Motivo("cansado", "Cansado", 2),
    Motivo("estresado", "Estresado", 2),
    Motivo("mal_dormido", "Mal dormido", 2),
    Motivo("relajado", "Relajado", 3),
    Motivo("?", "?", 3),
)

/** Elegir una sensación ya guarda el registro y deja el motivo como extra opcional. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaludVitalidadContenido(
    json: JsonObject,
    sensacionHoy: Int?,
    motivoHoy: String?,
    detalle: String,
    indiceTitulo: String,
    indiceDetalle: String,
    onGuardar: (Pair<Int, String?>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val elegida = remember { mutableStateOf<Int?>(null) }
    val motivoId = remember { mutableStateOf<String?>(null) }
    val mostrarMotivo = remember { mutableStateOf(false) }
    val indiceAbierto = remember { mutableStateOf(false) }

    // The save runs in a coroutine tied to this composable, not inline in the click handler.
    val guardar: (Int, String?) -> Unit = { sensacion, motivo ->
        scope.launch { onGuardar(sensacion to motivo) }
    }
    // A face tapped in this session wins over today's stored value, and the same goes for the
    // motive below.
    val sensacion = elegida.value ?: sensacionHoy
    val motivoActual = motivoId.value ?: motivoHoy
    val onCara: (Int) -> Unit = { valor -> confirmarSensacion(guardar, elegida, motivoId, mostrarMotivo, valor) }
    val onMotivo: (String) -> Unit = { m -> confirmarMotivo(sensacion, guardar, mostrarMotivo, motivoId, m) }

    // With nothing stored for today the card is the larger first-time prompt; otherwise it adds
    // the detail line.
    if (sensacionHoy == null) {
        SaludTarjetaLimpia {
            Text(tituloSensacion(sensacion, motivoActual), color = TonoSalud.tinta, fontSize = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                CARAS.forEach { (valor, nombre) ->
                    BotonCara(
                        cara = valor, texto = trS(nombre), sensacion = sensacion,
                        modifier = Modifier.weight(1f),
                        onClick = { onCara(valor) },
                    )
                }
            }
            MotivoRegular(sensacion, motivoActual, motivoId.value, mostrarMotivo.value, json, onMotivo)
        }
    } else {
        SaludTarjetaLimpia {
            Text(tituloSensacion(sensacion, motivoActual), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CARAS.forEach { (valor, nombre) ->
                    BotonCara(
                        cara = valor, texto = trS(nombre), sensacion = sensacion,
                        modifier = Modifier.weight(1f),
                        onClick = { onCara(valor) },
                    )
                }
            }
            MotivoRegular(sensacion, motivoActual, motivoId.value, mostrarMotivo.value, json, onMotivo)
            Text(detalle, color = TonoSalud.gris, fontSize = 12.5.sp)
        }
    }

    TarjetaResumen(indiceTitulo, indiceDetalle, onClick = { indiceAbierto.value = true })
    if (indiceAbierto.value) {
        // Both dismissing the sheet and the sheet's own close callback reset the same flag.
        ModalBottomSheet(onDismissRequest = { indiceAbierto.value = false }) {
            contenidoHojaIndice(json, indiceAbierto, this)
        }
    }
}

private fun androidx.compose.runtime.MutableState<Int?>.setSensacion(value: Int?) { this.value = value }
private fun androidx.compose.runtime.MutableState<String?>.setMotivoTexto(value: String?) { this.value = value }

private fun confirmarSensacion(
    onConfirm: (sensacion: Int, motivo: String?) -> Unit,
    elegida: androidx.compose.runtime.MutableState<Int?>,
    motivoId: androidx.compose.runtime.MutableState<String?>,
    mostrarMotivo: androidx.compose.runtime.MutableState<Boolean>,
    valor: Int,
) {
    // Picking a face clears the motive and hides free writing, and the save carries no motive.
    elegida.setSensacion(valor)
    motivoId.value = null
    mostrarMotivo.value = false
    onConfirm(valor, null)
}

/** Un motivo vacío abre la escritura libre; uno elegido queda guardado como motivo actual. */
private fun confirmarMotivo(
    sensacion: Int?,
    onConfirm: (sensacion: Int, motivo: String?) -> Unit,
    mostrarMotivo: androidx.compose.runtime.MutableState<Boolean>,
    motivoId: androidx.compose.runtime.MutableState<String?>,
    texto: String,
) {
    // A motive chosen before any face is saved with sensation 2 rather than being dropped.
    val s = sensacion ?: 2
    // An empty text only opens free writing, but it is still passed on below, so a save runs with
    // the empty text as the motive.
    if (texto.isEmpty()) {
        mostrarMotivo.value = true
    } else {
        motivoId.setMotivoTexto(texto)
    }
    onConfirm(s, texto)
}

@Composable
private fun contenidoHojaIndice(json: JsonObject, expandido: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") columna: ColumnScope) {
    HojaIndice(json) { expandido.value = false }
}

@Composable
private fun tituloSensacion(s: Int?, motivoId: String?): String {
    // A null or unknown sensation shows the question instead of a statement.
    val label = CARAS_TODAS[s] ?: return trS("¿Cómo te sientes hoy?")
    // A motive id not in the list, such as free text, adds no suffix to the title.
    val motivo = MOTIVOS.firstOrNull { it.id == motivoId }
    val etiqueta = trS(label)
    val pill = motivo?.let { " · " + trS(it.corto) } ?: ""
    // Label and suffix are lowercased together, e.g. "Bien · Relajado" becomes "bien · relajado"
    // before filling the template.
    return String.format(trS("Hoy te sientes %s"), "$etiqueta$pill".lowercase())
}

@Composable
private fun TarjetaResumen(titulo: String, detalle: String, onClick: () -> Unit) {
    SaludTarjetaLimpia {
        tarjetaResumenContent(detalle, titulo, onClick)
    }
}

@Composable
private fun ColumnScope.tarjetaResumenContent(detalle: String, titulo: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(titulo, color = SaludTexto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(detalle, color = SaludGris, fontSize = 12.5.sp)
        }
        Text("›", color = SaludTextoOscuro, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}
