package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Gym: la sesión abierta o preparada, las plantillas para empezar o registrar un día pasado, y el gimnasio. */
@Composable
fun GymPantalla(ruta: String, nav: Navegador) {
    val datos = remember { mutableStateOf<JsonObject?>(null) }
    val ocupado = remember { mutableStateOf(false) }
    val fallo = remember { mutableStateOf<String?>(null) }
    var voz by remember { mutableStateOf(false) }
    // Plantilla cuyo día pasado se está registrando, con la fecha escrita.
    var registrando by remember { mutableStateOf<JsonObject?>(null) }
    var fecha by remember { mutableStateOf(java.time.LocalDate.now().toString()) }
    val scope = rememberCoroutineScope()
    // Un ejercicio de la ruta (?ejercicio=) entra en la sesión que se empiece.
    val ejercicio = parametrosRuta(ruta)["ejercicio"] ?: ""
    LaunchedEffect(Unit) {
        try { datos.value = Red.get("api/movil/pantalla-entrenar"); fallo.value = null }
        catch (e: Exception) { fallo.value = e.message }
    }
    val d = datos.value
    PantallaEntrenarBase {
        CabeceraEntrenar("Gym", nav.atras, solemne = true)
        (fallo.value ?: d?.s("error"))?.let { Text(it, color = Tinta.mal, fontSize = 14.sp) }
        if (d == null) { EsqueletoEntrenar(listOf(70, 120, 120)); return@PantallaEntrenarBase }
        AsistenteGimLogica.aviso(d.o("gimnasio"))?.let { AvisoConfigurarGimnasio(it, nav.abrir) }
            ?: d.o("gimnasio")?.let { g -> FilaGimnasioGym(g) { nav.abrir("/entrenar/gimnasio") } }
        d.o("abierta")?.let { ab ->
            val id = ab.s("id") ?: ""
            Tarjeta(onClick = {
                if (ab.b("preparada")) scope.launch { prepararYAbrir(nav, id) } else nav.abrir("/entrenar/sesion/$id")
            }) {
                Text(if (ab.b("preparada")) trE("Sesión preparada", "Session ready") else trE("Sesión en curso", "Session in progress"),
                    color = Tinta.grisTexto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(ab.s("nombre") ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(if (ab.b("preparada")) trE("Empezar", "Start") else trE("Continuar", "Continue"), color = Tinta.turquesa, fontWeight = FontWeight.SemiBold)
            }
        }
        BotonCristal(trE("Voz", "Voice"), Icons.Filled.RecordVoiceOver) { voz = true }
        val plantillas = d.objs("plantillas")
        if (plantillas.isNotEmpty()) Text(trE("Empezar", "Start"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        plantillas.forEach { p ->
            Row(
                Modifier.clip(RoundedCornerShape(18.dp)).clickable(enabled = !ocupado.value) {
                    scope.launch { empezarPantalla(p.s("id") ?: "", p.s("nombre") ?: "", ejercicio, ocupado, fallo, nav) }
                },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FotoEntrenar(p.s("foto"), Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)))
                Column(Modifier.weight(1f)) {
                    Text(p.s("nombre") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    p.s("detalle")?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                TextButton(onClick = { registrando = p }, enabled = !ocupado.value) { Text(trE("Registrar", "Log")) }
                androidx.compose.material3.Icon(Icons.Filled.PlayArrow, trE("Empezar", "Start"), tint = Tinta.turquesa)
            }
        }
    }
    if (voz) AjusteVozGymDialogo { voz = false }
    registrando?.let { p ->
        AlertDialog(
            onDismissRequest = { registrando = null },
            title = { Text(trE("Registrar un día pasado", "Log a past day")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.s("nombre") ?: "", fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(fecha, { fecha = it }, label = { Text(trE("Fecha (aaaa-mm-dd)", "Date (yyyy-mm-dd)")) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    registrando = null
                    scope.launch { registrarPantalla(p.s("id") ?: "", fecha.trim(), ocupado, datos, fallo) }
                }) { Text(trE("Registrar", "Log")) }
            },
            dismissButton = { TextButton(onClick = { registrando = null }) { Text(trE("Cancelar", "Cancel")) } },
        )
    }
}
