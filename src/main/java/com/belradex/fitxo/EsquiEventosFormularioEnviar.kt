/*
 * Builds a submission body from the form's state holders and posts it to the events endpoint. The
 * outcome is reported by writing to the gracias and error holders, and mandando is cleared when
 * the call finishes.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal suspend fun enviarFormulario(estacion: String, t: (String) -> String, listo: () -> Unit, titulo: MutableState<String>, inicio: MutableState<LocalDate>, zona: ZoneId, fin: MutableState<LocalDate>, conHora: MutableState<Boolean>, horaInicio: MutableState<LocalTime>, horaFin: MutableState<LocalTime>, lugar: MutableState<String>, punto: MutableState<List<Double>?>, descripcion: MutableState<String>, web: MutableState<String>, contacto: MutableState<String>, gracias: MutableState<String?>, error: MutableState<String?>, mandando: MutableState<Boolean>) {
    // For both start and end, two values are computed with formularioMs: one from the date alone
    // and one from the date plus its time. Both are passed along with conHora.
    val cuerpo = EsquiEventosLogica.cuerpo(estacion, titulo.value, formularioMs(zona, inicio.value), formularioMs(zona, fin.value), conHora.value, formularioMs(zona, inicio.value, horaInicio.value), formularioMs(zona, fin.value, horaFin.value), lugar.value, punto.value, descripcion.value, web.value, contacto.value)
    try {
        val r = Red.post("api/movil/esqui/eventos", cuerpo)
        // On ok, the server text or a default thanks is shown, any earlier error is cleared and
        // then listo runs. Otherwise the server's error or a fallback message is set.
        if (r.b("ok")) { gracias.value = r.s("texto") ?: t("Gracias. Lo revisamos."); error.value = null; listo() } else error.value = r.s("error") ?: t("No se ha podido enviar.")
    } catch (e: Exception) { error.value = e.message ?: t("No se ha podido enviar.") }
    // This runs after success, a reported error or a caught exception alike.
    mandando.value = false
}
