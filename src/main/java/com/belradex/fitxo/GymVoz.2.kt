package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Ajuste de la voz en el gym: cuánto hablan los avisos durante una sesión.
 * NORMAL, DISCRETO (solo el aviso de descanso) y ENTRENADOR (más conversación).
 * Es el mismo modo que la voz de Correr. El cambio se guarda en el servidor; si falla,
 * se muestra el error y se vuelve al modo anterior.
 */
@Composable
fun AjusteVozGymDialogo(cerrar: () -> Unit) {
    val context = LocalContext.current
    val es = !Idioma.en(context)
    val scope = rememberCoroutineScope()
    // The stored mode is read once when the dialog opens; after that this state is the only copy
    // the dialog shows.
    val avisos = remember { mutableStateOf(GpsGrabadora.avisosVoz(context)) }
    var fallo by remember { mutableStateOf<String?>(null) }

    // The three lists are matched by index, so opciones, etiquetas and descripciones must keep the
    // same order and length.
    val opciones = listOf(AvisosVozGps.NORMAL, AvisosVozGps.DISCRETO, AvisosVozGps.ENTRENADOR)
    val etiquetas = if (es) listOf("Normal", "Discreto", "Entrenador")
        else listOf("Normal", "Discreet", "Coach")
    val descripciones = if (es) listOf(
        "Poco pero bien: la siguiente serie o el siguiente ejercicio, con sus repeticiones y su peso.",
        "Solo «Descanso terminado».",
        "Como un entrenador: cómo vas, cuánto descansas, la cuenta a 10 segundos, la serie que viene, si hoy puedes subir peso y ánimo."
    ) else listOf(
        "Short and useful: the next set or the next exercise, with its reps and weight.",
        "Just “Rest over”.",
        "Like a coach: how you're doing, your rest, a 10-second countdown, the next set, whether you can go up in weight today, and encouragement."
    )

    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = { TextButton(onClick = cerrar) { Text(if (es) "Listo" else "Done") } },
        title = { Text(if (es) "Voz en el gym" else "Gym voice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BarraSeleccion(
                    opciones = etiquetas,
                    seleccionada = opciones.indexOf(avisos.value),
                    alElegir = { i ->
                        val anterior = avisos.value
                        val nuevo = opciones[i]
                        avisos.value = nuevo
                        fallo = null
                        scope.launch {
                            // runCatching catches a thrown network exception so it becomes an
                            // error message here instead of leaving the coroutine.
                            val resultado = runCatching {
                                Red.post(
                                    "api/movil/pantalla",
                                    Red.obj("accion" to "avisosVoz.guardar",
                                        "campos" to Red.obj("avisos" to nuevo.clave))
                                )
                            }
                            // A failure is either an "error" field in the server reply or the
                            // message of a thrown exception.
                            val error = resultado.getOrNull()?.s("error")
                                ?: resultado.exceptionOrNull()?.message
                            if (error != null) {
                                fallo = (if (es) "No se ha guardado: " else "Not saved: ") + error
                                // The selection was changed before the request, so a failure puts
                                // back the mode that was shown at the time of the tap.
                                avisos.value = anterior
                            } else {
                                // The local mode is updated only after the server accepts the
                                // change.
                                GpsGrabadora.recibirAvisosVoz(context, nuevo.clave)
                            }
                        }
                    }
                )
                // The message stays until the next selection clears it.
                fallo?.let { Text(it, fontSize = 13.sp, color = Tinta.grisTexto) }
                // Para qué sirve cada opción.
                etiquetas.forEachIndexed { i, etiqueta ->
                    Text("$etiqueta: ${descripciones[i]}",
                        fontSize = 13.sp, color = Tinta.grisTexto)
                }
                // El aviso de cuándo habla (por eso necesita auriculares).
                Text(
                    if (es) "Solo habla con auriculares (Bluetooth o con cable) y baja la música mientras habla. Es el mismo modo que en Correr."
                    else "It only speaks with headphones on (Bluetooth or wired) and lowers your music while it talks. Same mode as in Run.",
                    fontSize = 13.sp,
                    color = Tinta.grisTexto
                )
            }
        }
    )
}
