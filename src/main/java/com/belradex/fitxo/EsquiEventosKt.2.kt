package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lectores y escritores del estado del formulario de eventos.
internal fun formularioNombre(state: MutableState<String>): String = state.value

internal fun formularioSegundoTexto(state: MutableState<String>): String = state.value

internal fun formularioFechaInicio(state: MutableState<LocalDate>): LocalDate = state.value

internal fun formularioFechaFin(state: MutableState<LocalDate>): LocalDate = state.value

internal fun formularioTodoElDia(state: MutableState<Boolean>): Boolean = state.value

private fun formularioSetTodoElDia(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

internal fun formularioHoraInicio(state: MutableState<LocalTime>): LocalTime = state.value

internal fun formularioHoraFin(state: MutableState<LocalTime>): LocalTime = state.value

internal fun formularioLugar(state: MutableState<String>): String = state.value

internal fun formularioValores(state: MutableState<List<Double>>): List<Double> = state.value

internal fun formularioCuartoTexto(state: MutableState<String>): String = state.value

internal fun formularioQuintoTexto(state: MutableState<String>): String = state.value

private fun formularioError(state: MutableState<String>): String = state.value

private fun formularioSeptimoTexto(state: MutableState<String>): String = state.value

private fun formularioEnviando(state: MutableState<Boolean>): Boolean = state.value

internal fun formularioSetEnviando(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun formularioOctavoTexto(state: MutableState<String>): String = state.value

private fun formularioNovenoTexto(state: MutableState<String>): String = state.value

private fun formularioTercerIndicador(state: MutableState<Boolean>): Boolean = state.value

private fun formularioSetTercerIndicador(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

/** Epoch-millis de una fecha civil a la hora dada (12:00 por defecto). */
internal fun formularioMs(zone: ZoneId, fecha: LocalDate, hora: LocalTime = LocalTime.NOON): Long =
    fecha.atTime(hora).atZone(zone).toInstant().toEpochMilli()

/** Enviar el formulario: valida y, si no hay error ni otro envío en curso, lanza el envío. */
private fun formularioEnviar(
    traducir: (String) -> String,
    scope: CoroutineScope,
    nombre: MutableState<String>,
    lugar: MutableState<String>,
    fechaInicio: MutableState<LocalDate>,
    zone: ZoneId,
    fechaFin: MutableState<LocalDate>,
    todoElDia: MutableState<Boolean>,
    horaInicio: MutableState<LocalTime>,
    horaFin: MutableState<LocalTime>,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
    uid: String,
    onDismiss: () -> Unit,
    adicional1: MutableState<*>,
    adicional2: MutableState<*>,
    adicional3: MutableState<*>,
    adicional4: MutableState<*>,
    adicional5: MutableState<*>,
) {
    // Dates are validated twice: as noon of each day, and combined with the chosen times.
    // Validation runs before the in-flight check, so errors still show while a send is pending.
    val error1 = EsquiEventosLogica.error(
        formularioNombre(nombre), formularioLugar(lugar),
        formularioMs(zone, formularioFechaInicio(fechaInicio)),
        formularioMs(zone, formularioFechaFin(fechaFin)),
        formularioTodoElDia(todoElDia),
        formularioMs(zone, formularioFechaInicio(fechaInicio), formularioHoraInicio(horaInicio)),
        formularioMs(zone, formularioFechaFin(fechaFin), formularioHoraFin(horaFin)),
    )
    if (error1 != null) {
        formularioSetError(error, traducir(error1))
    } else if (!formularioEnviando(enviando)) {
        // Set before launching so a second tap is ignored even before the coroutine starts. On
        // success it is never cleared; onDismiss is called instead.
        formularioSetEnviando(enviando, true)
        scope.launch {
            try {
                // State is read again when the coroutine runs, not reused from the values
                // validated above.
                val err = EsquiEventosLogica.enviarEvento(
                    uid = uid,
                    nombre = formularioNombre(nombre),
                    lugar = formularioLugar(lugar),
                    fechaInicioMs = formularioMs(zone, formularioFechaInicio(fechaInicio)),
                    fechaFinMs = formularioMs(zone, formularioFechaFin(fechaFin)),
                    todoDia = formularioTodoElDia(todoElDia),
                    horaInicioMs = formularioMs(zone, formularioFechaInicio(fechaInicio), formularioHoraInicio(horaInicio)),
                    horaFinMs = formularioMs(zone, formularioFechaFin(fechaFin), formularioHoraFin(horaFin)),
                    adicionales = listOf(
                        adicional1.value, adicional2.value, adicional3.value, adicional4.value, adicional5.value,
                    ),
                )
                if (err != null) {
                    // Cleared before showing the error so the form accepts another attempt.
                    formularioSetEnviando(enviando, false)
                    // This message is shown as returned. Validation messages go through traducir.
                    formularioSetError(error, err)
                } else {
                    onDismiss()
                }
            } catch (_: Exception) {
                // Any exception clears the flag so the user can resubmit, and shows the translated
                // generic key "error".
                formularioSetEnviando(enviando, false)
                formularioSetError(error, traducir("error"))
            }
        }
    }
}
