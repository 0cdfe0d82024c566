/*
 * Shows a welcome screen with the logo, then the title, subtitle and sections fetched from the
 * server for ruta, then a Start button. The document is loaded once per ruta. Until it arrives, or
 * if loading fails, only the logo and the button are visible. Every interaction inside the server
 * sections is routed to listo, so whatever the user taps, the screen has a single way out.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Bienvenida: el logo, lo que el servidor cuente para [ruta] y «Empezar», que llama a [listo]. */
@Composable
fun PantallaBienvenida(ruta: String, listo: () -> Unit) {
    val en = Idioma.en(LocalContext.current)
    // The state is keyed on ruta, so a new ruta starts again from null instead of showing the
    // previous document.
    val datos = remember(ruta) { mutableStateOf<JsonObject?>(null) }
    // runCatching turns any failure into null. There is no error text or retry here; the screen
    // simply stays on the logo and the button.
    LaunchedEffect(ruta) { datos.value = runCatching { Red.get(Red.pantalla(ruta)) }.getOrNull() }
    // Desde aquí cualquier botón termina la bienvenida.
    val nav = Navegador(abrir = { listo() }, atras = listo)
    // lanzar ignores the action, its ok text and its fields, so this screen never sends an action
    // anywhere; it only calls listo.
    val hacer = AccionesGenericas(lanzar = { _, _, _ -> listo() }, avanzar = { listo() })
    FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoFitXO(68)
            datos.value?.s("titulo")?.let { Text(it, color = Tinta.negro, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
            datos.value?.s("subtitulo")?.let { Text(it, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center) }
            // Sections reuse the generic renderer with the navigator and actions defined above, so
            // their buttons also end the welcome.
            datos.value?.objs("secciones")?.forEach { SeccionGenerica(it, nav, hacer) }
            BotonNegro(tx(en, "Empezar", "Start"), onClick = listo)
        }
    }
}
