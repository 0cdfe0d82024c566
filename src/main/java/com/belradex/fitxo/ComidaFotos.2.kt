package com.belradex.fitxo

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberPedirFotos(
    fallo: (String) -> Unit = {},
    listo: (List<ComidaFotos.Foto>) -> Unit,
): PedirFotos {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uri of the file the camera writes into while the capture is in progress
    var captura by remember { mutableStateOf<Uri?>(null) }

    fun preparar(uris: List<Uri>) {
        // An empty list means the picker was cancelled, so nothing is reported.
        if (uris.isEmpty()) return
        scope.launch {
            val fotos = withContext(Dispatchers.Default) {
                // Photos that fail to prepare are dropped; fallo fires only when every one fails.
                uris.mapNotNull { uri -> ComidaFotos.preparar(context, uri) }
            }
            if (fotos.isEmpty()) {
                fallo(tx(context, "No he podido preparar la foto."))
            } else {
                listo(fotos)
            }
        }
    }

    val launcherCamara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { guardada ->
        val uri = captura
        // Clear the pending Uri before preparing, so a cancelled or later capture never reuses
        // this file. When guardada is false, the camera saved nothing and no error is reported.
        captura = null
        if (guardada && uri != null) preparar(listOf(uri))
    }
    val launcherFoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) preparar(listOf(uri))
    }
    val launcherFotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 6),
    ) { uris -> preparar(uris) }

    fun tomarFoto() {
        runCatching {
            val uri = ComidaFotos.ficheroCamara(context)
            // Store the Uri before launching, because the camera result only returns a boolean and
            // the callback reads the target from captura.
            captura = uri
            launcherCamara.launch(uri)
        }.onFailure {
            fallo(tx(context, "No he podido abrir la cámara."))
        }
    }

    fun elegirFoto(cantidad: Int) {
        val opciones = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        // A picker launch failure is ignored silently, unlike the camera path.
        runCatching {
            if (cantidad <= 1) launcherFoto.launch(opciones)
            else launcherFotos.launch(opciones)
        }
    }

    return PedirFotos(
        { tomarFoto() },
        { cantidad -> elegirFoto(cantidad) },
    )
}
