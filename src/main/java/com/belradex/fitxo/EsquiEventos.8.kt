package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime

// Content of the "add event" form: top bar with close/send buttons and the
// scrollable sections, or the confirmation once the event has been sent.
@Composable
private fun BoxScope.EventoFormularioPantalla(
    cerrar: () -> Unit,
    texto: (String) -> String,
    enviar: () -> Unit,
    enviado: MutableState<String?>,
    enviando: MutableState<Boolean>,
    titulo: MutableState<String>,
    queEs: MutableState<String>,
    fechaInicio: MutableState<LocalDate>,
    eligiendoFecha: MutableState<String?>,
    fechaFin: MutableState<LocalDate>,
    conHora: MutableState<Boolean>,
    horaInicio: MutableState<LocalTime>,
    eligiendoHora: MutableState<String?>,
    horaFin: MutableState<LocalTime>,
    lugar: MutableState<String>,
    direccion: MutableState<String>,
    municipio: MutableState<String>,
    web: MutableState<String>,
    contacto: MutableState<String>,
    error: MutableState<String?>,
) {
    // statusBarsPadding keeps the top bar below the system status bar.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = cerrar) {
                // The close label receives enviado, so it can change once the event has been sent.
                TextoBotonCerrar(texto, enviado)
            }
            Text(
                text = texto("Añadir evento"),
                modifier = Modifier.weight(1f),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // The send button exists only until a confirmation is stored in enviado. After that,
            // an 80 dp spacer takes its place so the weighted title does not slide to the right.
            if (enviado.value == null) {
                // Disabled while enviando is true, so a second tap cannot start another send
                // before the first one finishes.
                TextButton(onClick = enviar, enabled = !enviando.value) {
                    Text(
                        text = texto("Enviar"),
                        color = Tinta.turquesa,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else {
                Spacer(Modifier.width(80.dp))
            }
        }

        // Because the padding modifiers come after verticalScroll, they pad the scrolled content.
        // This leaves 40 dp plus EsquiDirectorioEstilo.barra under the last text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp + EsquiDirectorioEstilo.barra)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A non-null enviado replaces the whole form with the confirmation text. The fields
            // are then no longer shown.
            if (enviado.value != null) {
                Seccion(texto("Enviado")) {
                    // The empty fallback only applies if enviado reads as null here, which the
                    // check above rules out.
                    Text(enviado.value ?: "", color = Tinta.negro, fontSize = 16.sp)
                }
            } else {
                Seccion(texto("El evento")) {
                    OutlinedTextField(
                        value = titulo.value,
                        onValueChange = { titulo.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Título")) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = queEs.value,
                        onValueChange = { queEs.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Qué es (opcional)")) }
                    )
                }

                Seccion(texto("Cuándo")) {
                    // eligiendoFecha records which date is being picked, either "inicio" or "fin".
                    // Null means neither.
                    FilaElegir(texto("Empieza"), fechaInicio.value.toString()) { eligiendoFecha.value = "inicio" }
                    FilaElegir(texto("Acaba"), fechaFin.value.toString()) { eligiendoFecha.value = "fin" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = texto("Con hora"),
                            modifier = Modifier.weight(1f),
                            color = Tinta.negro,
                            fontSize = 16.sp
                        )
                        Switch(
                            checked = conHora.value,
                            onCheckedChange = { conHora.value = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = Tinta.verdeSelector)
                        )
                    }
                    // Hiding the hour rows does not clear horaInicio or horaFin, so earlier
                    // choices are still held when the switch is turned off.
                    if (conHora.value) {
                        // Same scheme as the dates: "inicio" or "fin" marks which time is being
                        // picked.
                        FilaElegir(texto("De"), horaInicio.value.toString()) { eligiendoHora.value = "inicio" }
                        FilaElegir(texto("A"), horaFin.value.toString()) { eligiendoHora.value = "fin" }
                    }
                }

                Seccion(texto("Dónde")) {
                    SeccionDondeContenido(texto, lugar, direccion, municipio)
                }

                Seccion(texto("Para saber más (opcional)")) {
                    OutlinedTextField(
                        value = web.value,
                        onValueChange = { web.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Web")) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = contacto.value,
                        onValueChange = { contacto.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Contacto (correo o teléfono)")) },
                        singleLine = true
                    )
                }

                // The message appears only while error is non-null. It sits just above the review
                // note.
                error.value?.let { mensaje ->
                    Text(mensaje, color = Tinta.mal, fontSize = 15.sp)
                }

                Text(
                    text = texto("Lo revisamos antes de publicarlo. Si encaja, saldrá para todos en la lista de eventos."),
                    color = Tinta.grisTexto,
                    fontSize = 13.sp
                )
            }
        }
    }
}
