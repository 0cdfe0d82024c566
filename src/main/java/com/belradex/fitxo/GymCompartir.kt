package com.belradex.fitxo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/**
 * Al volver a la app (y sin un entreno en pantalla) pregunta una sola vez por entreno si se quiere
 * añadir una foto al que se acaba de terminar; «Añadir foto» abre la hoja de compartir y «Ahora no»
 * se recuerda aquí y en el servidor.
 */
@Composable
fun FotoPendienteEntreno(ruta: String?, nav: Navegador) {
    val ctx = LocalContext.current
    val ciclo = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var revisar by remember { mutableIntStateOf(0) }
    // (sesionId, título) del entreno por el que se pregunta.
    var pendiente by remember { mutableStateOf<Pair<String, String?>?>(null) }
    var abierta by remember { mutableStateOf<String?>(null) }
    DisposableEffect(ciclo) {
        val o = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) revisar++ }
        ciclo.lifecycle.addObserver(o)
        GymCompartirFotoPendienteEntrenoDispose(ciclo, o)
    }
    LaunchedEffect(revisar, ruta) {
        if (FotoPendiente.ocupada(ruta)) { pendiente = null; return@LaunchedEffect }
        val r = runCatching { Red.get("api/movil/foto-pendiente") }.getOrNull() ?: return@LaunchedEffect
        pendiente = r.s("sesionId")?.takeUnless { FotoPendiente.yaPreguntada(ctx, it) }?.let { it to r.s("titulo") }
    }
    pendiente?.let { (id, titulo) ->
        if (abierta == null) AlertDialog(
            onDismissRequest = {},
            title = { Text(tPA("¿Añades una foto?", "Add a photo?"), fontWeight = FontWeight.Bold) },
            text = {
                Text(titulo?.let { tPA("Ponle una foto a «$it» para compartirlo.", "Add a photo to “$it” to share it.") }
                    ?: tPA("Ponle una foto a tu entreno para compartirlo.", "Add a photo to your workout to share it."))
            },
            confirmButton = {
                TextButton(onClick = { FotoPendiente.marcar(ctx, id); abierta = id }) { Text(tPA("Añadir foto", "Add photo"), color = verdeMedioPA) }
            },
            dismissButton = {
                TextButton(onClick = {
                    FotoPendiente.marcar(ctx, id)
                    pendiente = null
                    scope.launch { CompartirRed.ahoraNo(id) }
                }) { Text(tPA("Ahora no", "Not now"), color = Tinta.negro) }
            },
            containerColor = Tinta.tarjeta,
        )
    }
    abierta?.let { HojaCompartirEntrenoPA(it, { abierta = null; pendiente = null }, nav.abrir) }
}
