package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** Pestaña Vitalidad en Salud: resumen, ejes, check-in de cómo te sientes y la
 *  explicación de cómo se calcula la Recuperación. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaludVitalidadContenido(
    b: JsonObject,
    abrir: (String) -> Unit,
    recargar: suspend () -> Unit
) {
    val scope = rememberCoroutineScope()
    val sensacion = b.o("sensacion")
    // Estado del check-in. Se resetea al cambiar b (p. ej. tras recargar).
    val elegido = remember(b) { mutableStateOf<Int?>(null) }
    val motivo = remember(b) { mutableStateOf<String?>(null) }
    val editando = remember(b) { mutableStateOf(false) }
    // Not keyed on b, so an open sheet stays open across a reload, unlike the check-in state
    // above.
    val indicadores = remember { mutableStateOf(false) }
    val calculo = remember { mutableStateOf(false) }

    // A value picked in this session wins over the stored one. toInt truncates, so 3.8 shows as 3.
    val valor = elegido.value ?: sensacion?.d("valor")?.toInt()
    val mot = motivo.value ?: sensacion?.s("motivo")
    // Si info trae un objeto `valor`, se usa ese; si no, info entero.
    val info = b.o("info")?.let { it.o("valor") ?: it }

    // Guarda el valor y el motivo, y recarga.
    val guardar: (Int, String) -> Unit = { v, m -> guardarYRecargar(scope, recargar, v, m) }
    // Recibe el valor 1–5 elegido.
    val cerrarEdicion: (Int) -> Unit = { m ->
        cerrarEdicionEntero(guardar, elegido, motivo, editando, m)
    }
    // Recibe el motivo elegido.
    val editarNota: (String) -> Unit = { m ->
        editarNota(valor, guardar, editando, motivo, m)
    }
    val nota = b.s("nota").orEmpty()
    val formula = trS("Tu Recuperación combina un 70 % de lo que mide el reloj y un 30 % de cómo te sientes.")

    val resumen = b.o("resumen")
    if (resumen != null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            TarjetaResumen(
                titular = resumen.s("titular").orEmpty(),
                texto = resumen.s("texto").orEmpty(),
                onClick = if (info != null) ({ indicadores.value = true }) else null
            )
            RejillaEjes(b.objs("ejes"), abrir)
            b.o("paso")?.let { ProximoPaso(it, abrir) }
            SaludTarjetaLimpia(relleno = 12.dp) { contenidoEditable(valor, mot, sensacion, editarNota, cerrarEdicion, motivo, editando) }
            // When info exists, this opens the sheet instead of expanding inline, so the calculo
            // flag is left unchanged. The inline text is the note, a blank line, then the formula.
            Calculo(true, info != null, calculo.value, nota + "\n\n" + formula) {
                if (info != null) indicadores.value = true else calculo.value = !calculo.value
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            SaludTarjetaLimpia { contenidoSinResumen(valor, mot, sensacion, editarNota, formula, cerrarEdicion, motivo, editando) }
            SaludTarjetaLimpia {
                Text(
                    trS("TUS EJES"),
                    color = TonoSalud.gris,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp
                )
                for (eje in b.objs("ejes")) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { eje.s("ruta")?.let { abrir(it) } }
                            .padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(colorSalud(eje.s("color")), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                iconoSalud(eje.s("sf")),
                                contentDescription = null,
                                modifier = Modifier.size(17.dp),
                                tint = Color.White
                            )
                        }
                        // If score is missing, only the name is shown, in gray. toInt truncates,
                        // so 72.9 reads "· 72".
                        val score = eje.d("score")?.toInt()
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                score?.let { "${eje.s("nombre")} · $it" } ?: eje.s("nombre").orEmpty(),
                                color = if (score == null) TonoSalud.gris else TonoSalud.tinta,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                eje.s("resumen").orEmpty(),
                                color = TonoSalud.gris,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Icon(
                            Icons.Filled.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = TonoSalud.flecha
                        )
                    }
                }
            }
            // Without a summary, this always toggles inline and never opens the sheet. The formula
            // is not appended because the check-in card receives it separately.
            Calculo(false, false, calculo.value, nota, { calculo.value = !calculo.value })
        }
    }

    // Both conditions are needed. If a reload drops info, the sheet is not shown even while
    // indicadores is still true.
    if (indicadores.value && info != null) {
        // Allowing the partially expanded state lets the sheet first open at half height.
        val estado = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        ModalBottomSheet(onDismissRequest = { indicadores.value = false }, sheetState = estado, containerColor = TonoSalud.fondoCristal) {
            contenidoHoja(info, indicadores)
        }
    }
}

/** Contenido de la hoja «Cómo se calcula». */
@Composable
private fun contenidoHoja(info: JsonObject, abierto: MutableState<Boolean>) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp)) {
        Text(trS("Cómo se calcula"), color = TonoSalud.tinta, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(
            trS("Cada tres a cinco minutos el reloj recalcula cómo estas tres cosas están repartidas entre sí. Cuando una tira más que las otras, la tabla se inclina y lo marca en casa. Pasar esa línea es el aviso de sobreentrenar."),
            color = TonoSalud.gris,
            fontSize = 13.5.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
        )
        // The gauge is drawn only when afinidad is present. Otherwise the sheet shows only the
        // title and explanation.
        info.o("afinidad")?.let { a ->
            val leyenda = trS("evitas la carga") + " ←   1:1   → " + trS("buscas la carga")
            // A blank clima becomes null below, so no footer is drawn.
            val vivo = info.s("clima").orEmpty()
            // With a range of 2.0, the 1:1 point in the legend sits between the two sides.
            // Locale.US keeps a dot decimal separator, so 1.25 renders as "1.25:1" regardless of
            // the device language.
            SaludTacometroTablero(
                relleno = 0.dp,
                general = a.d("v"),
                recorrido = 2.0,
                minorEsCritico = false,
                onRangoDeseado = null,
                texto = { v -> "%.2f:1".format(Locale.US, v) },
                leyenda = leyenda,
                pie = vivo.takeIf { it.isNotBlank() },
                modifier = Modifier
            )
        }
    }
}
