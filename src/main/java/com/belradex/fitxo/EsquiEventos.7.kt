package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/// Formulario para crear un evento en la estación dada, con selectores de
/// fecha, hora y punto.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EsquiEventosFormulario(
    estacion: String,
    cerrar: () -> Unit,
    listo: () -> Unit,
) {
    val esTraductor = esquiDirectorioTraductor()
    val zonaMadrid = ZoneId.of("Europe/Madrid")
    // Both dates start on today's Madrid date, whatever the device zone. The date is computed once
    // per composition.
    val hoyMadrid = remember { LocalDate.now(zonaMadrid) }

    // Estados del form
    val nombre = remember { mutableStateOf("") }
    val descripcion = remember { mutableStateOf("") }
    val fechaInicio = remember { mutableStateOf(hoyMadrid) }
    val fechaFin = remember { mutableStateOf(hoyMadrid) }
    val conHora = remember { mutableStateOf(false) }
    // The default window is 10:00 to 11:00. These times matter only when conHora is set.
    val horaInicio = remember { mutableStateOf(LocalTime.of(10, 0)) }
    val horaFin = remember { mutableStateOf(LocalTime.of(11, 0)) }
    val zona = remember { mutableStateOf("") }
    // Punto elegido en el selector de punto.
    val cuadricula = remember { mutableStateOf<List<Double>?>(null) }
    val donde = remember { mutableStateOf("") }
    val ciudad = remember { mutableStateOf("") }
    val precio = remember { mutableStateOf<Double?>(null) }
    val coordenadas = remember { mutableStateOf<EsquiEventosCoord?>(null) }
    val errorPopup = remember { mutableStateOf(false) }
    // Selector de fecha abierto: null = oculto; "inicio" o la fecha fin.
    val esFechaInicial = remember { mutableStateOf<String?>(null) }
    // Selector de hora abierto: null = oculto; "inicio" o la hora fin.
    val esHoraInicial = remember { mutableStateOf<String?>(null) }
    val mostrarPuntos = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Acción del botón Guardar.
    val guardarAccion = remember(
        zonaMadrid, esTraductor, coroutineScope, estacion, listo
    ) {
        // The state holders are passed as objects, not values. They are remembered once and stay
        // the same objects across recompositions, so they are not keys.
        EsquiEventosLambda79(
            esTraductor, coroutineScope, nombre, zona,
            fechaInicio, zonaMadrid, fechaFin, conHora,
            horaInicio, horaFin, precio, errorPopup,
            estacion, listo, cuadricula, descripcion, donde, ciudad, coordenadas
        )
    }

    FondoNieve(
        contenido = EsquiEventosLambda85(
            cerrar, esTraductor, guardarAccion, coordenadas, errorPopup,
            nombre, descripcion, fechaInicio, esFechaInicial,
            fechaFin, conHora, horaInicio, esHoraInicial,
            horaFin, zona, cuadricula, mostrarPuntos,
            donde, ciudad, precio
        )
    )

    // --- Selector de fecha (Material3) ---
    esFechaInicial.value?.let { tipo ->
        val selectorFecha = rememberDatePickerState(
            initialSelectedDateMillis = (if (tipo == "inicio") fechaInicio else fechaFin).value
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        )
        // Cancelling or dismissing leaves both dates unchanged. Confirming with no date selected
        // only closes the dialog.
        DatePickerDialog(
            onDismissRequest = { esFechaInicial.value = null },
            confirmButton = {
                TextButton(onClick = {
                    selectorFecha.selectedDateMillis?.let {
                        // The picker stores UTC midnight, so converting back with UTC returns the
                        // chosen calendar day; converting with the device or Madrid zone could
                        // shift it by one day.
                        val seleccionada = Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        // Any value other than "inicio" means the end date.
                        if (tipo == "inicio") {
                            fechaInicio.value = seleccionada
                            // Si fin queda anterior a inicio nuevo, lo subimos al mismo día
                            if (fechaFin.value < seleccionada) fechaFin.value = seleccionada
                        } else {
                            fechaFin.value = seleccionada
                        }
                    }
                    esFechaInicial.value = null
                }) { Text(esGuardat()) }
            },
            dismissButton = {
                TextButton(onClick = { esFechaInicial.value = null }) { Text(esTraductor("Cancelar")) }
            }
        ) {
            DatePicker(state = selectorFecha)
        }
    }

    // --- Picker de hora (AlertDialog con TimePicker).
    val tipoHora = esHoraInicial.value
    if (tipoHora != null) {
        val horaInicial =
            if (tipoHora == "inicio") horaInicio.value else horaFin.value
        // This state leaves composition when the dialog closes, so each opening starts again from
        // the stored time. The date picker state behaves the same way.
        val timePickerState = rememberTimePickerState(
            initialHour = horaInicial.hour,
            initialMinute = horaInicial.minute,
            is24Hour = true
        )
        // The seconds of the stored time are always zero.
        AlertDialog(
            onDismissRequest = { esHoraInicial.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val seleccionada =
                        LocalTime.of(timePickerState.hour, timePickerState.minute)
                    if (tipoHora == "inicio") horaInicio.value = seleccionada
                    else horaFin.value = seleccionada
                    esHoraInicial.value = null
                }) { Text(esGuardat()) }
            },
            dismissButton = {
                TextButton(onClick = { esHoraInicial.value = null }) {
                    Text(esTraductor("Cancelar"))
                }
            },
            text = { TimePicker(state = timePickerState) }
        )
    }

    // --- Picker de punto (overlay anidado) ---
    if (mostrarPuntos.value) {
        // The overlay reopens on the last chosen point, or with none if it is null.
        val seleccionInicial = cuadricula.value
        EsquiEventosElegirPunto(
            seleccionInicial,
            { mostrarPuntos.value = false },
            { seleccion ->
                cuadricula.value = seleccion
                // Choosing a point stores it and closes the overlay in one step.
                mostrarPuntos.value = false
            }
        )
    }

    // Back cierra el overlay de elegir punto en vez del formulario entero.
    BackHandler(enabled = mostrarPuntos.value) {
        // This handler is composed after the form, so while it is enabled it takes priority over
        // back handlers registered earlier.
        mostrarPuntos.value = false
    }

}
