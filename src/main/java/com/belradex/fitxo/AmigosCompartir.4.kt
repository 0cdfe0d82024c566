package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Items of the sharing zone's dropdown menu: taking a photo, recording a video,
// picking from the gallery and removing the attached media.
@Composable
private fun ColumnScope.zonaCompartirPAMenu(
    context: Context,
    soltarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    ingles: Boolean,
    soltarVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    soltarGaleria: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    abierto: MutableState<Boolean>,
    uriFoto: MutableState<Uri?>,
    mensaje: MutableState<String?>,
    uriVideo: MutableState<Uri?>,
    fotoRuta: MutableState<String?>,
    videoRuta: MutableState<String?>,
    pendienteOcultar: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(t(ingles, "Hacer foto", "Take photo")) },
        onClick = {
            abierto.value = false
            try {
                // The menu is already closed, so if creating the file or launching the camera
                // throws, only the message shows.
                val f = ComidaFotos.ficheroCamara(context)
                // The launcher's result is only a Boolean, so the target file is kept here for the
                // result callback to know where the photo was written.
                uriFoto.value = f
                soltarFoto.launch(f)
            } catch (e: Throwable) {
                mensaje.value = t(ingles, "No he podido abrir la cámara.", "Couldn't open the camera.")
            }
        },
        leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
    )
    DropdownMenuItem(
        text = {
            Text(
                if (ingles) "Record video (up to %d s)".format(30)
                else "Grabar vídeo (hasta %d s)".format(30)
            )
        },
        onClick = {
            abierto.value = false
            try {
                val f = CompartirRed.ficheroVideo(context)
                // As with the photo, the target file is kept because the result carries no Uri.
                uriVideo.value = f
                soltarVideo.launch(f)
            } catch (e: Throwable) {
                mensaje.value = t(ingles, "No he podido abrir la cámara.", "Couldn't open the camera.")
            }
        },
        leadingIcon = { Icon(Icons.Filled.Videocam, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(t(ingles, "Elegir de la galería", "Choose from gallery")) },
        onClick = {
            abierto.value = false
            // A failure to open the picker is ignored.
            try {
                soltarGaleria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (e: Throwable) {}
        },
        leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
    )
    // The remove item appears only while fotoRuta is set; its label switches to video when
    // videoRuta is also set.
    if (fotoRuta.value != null) {
        DropdownMenuItem(
            text = {
                Text(
                    if (videoRuta.value != null) t(ingles, "Quitar el vídeo", "Remove video") else t(ingles, "Quitar la foto", "Remove photo"),
                    color = Tinta.mal,
                )
            },
            onClick = {
                abierto.value = false
                pendienteOcultar.value = true
            },
            leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        )
    }
}

// Shares the generated image, named after the prefix and the current name.
private fun zonaCompartirPAGuardar(imagen: MutableState<Pair<ImageBitmap, ByteArray>?>, c: Context, prefijo: String, estado: MutableState<String?>) {
    // Nothing is shared until an image has been generated.
    val r = imagen.value ?: return
    CompartidoA.apuntar("hoja", "entreno")
    // With prefijo "fitxo" and estado "Ana" the name is "fitxo-Ana".
    compartirImagenPA(c, r.second, "$prefijo-${estado.value}")
}

/**
 * Routes a wall entry by its state: OCULTAR keeps the entry, ANADIR shows its warning if it has
 * one and otherwise the add dialog.
 */
private fun zonaCompartirPAMuro(
    pa: MuroCompartirPA,
    scope: BoxScope,
    muro: MutableState<MuroCompartirPA?>,
    mostrarAviso: MutableState<Pair<String, Boolean>?>,
    mostrarAnadir: MutableState<Boolean>
) {
    when (pa.estado) {
        MuroCompartirPA.Estado.OCULTAR -> muro.value = pa
        MuroCompartirPA.Estado.ANADIR -> {
            val aviso = pa.aviso
            if (aviso != null) mostrarAviso.value = aviso else mostrarAnadir.value = true
        }
        // The warning is assigned even when null, which clears any warning shown.
        MuroCompartirPA.Estado.NO_SE_COMPARTE -> mostrarAviso.value = pa.aviso
    }
}
