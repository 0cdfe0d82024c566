package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

fun compartirImagenPA(c: Context, bytes: ByteArray, nombre: String) {
    // Any failure here is swallowed and nothing is shared. That covers the file write, a provider
    // mismatch, or no matching activity.
    runCatching {
        val dir = File(c.cacheDir, "fotos"); dir.mkdirs()
        // The same nombre overwrites the earlier file.
        val f = File(dir, "compartir-$nombre.png"); f.writeBytes(bytes)
        // The authority must match a FileProvider declared for this package, and that provider's
        // paths must cover cacheDir/fotos.
        val uri = FileProvider.getUriForFile(c, c.packageName + ".archivos", f)
        val send = Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // The chooser gets NEW_TASK because the context may not be an Activity. The read grant is
        // repeated on the chooser so the picked app can open the URI.
        c.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaCompartirEntrenoPA(sesionId: String, cerrar: () -> Unit, abrir: (String) -> Unit, resumenInicial: JsonObject? = null) {
    var resumen by remember { mutableStateOf(resumenInicial) }
    var fallo by remember { mutableStateOf(false) }
    var vuelta by remember { mutableStateOf(0) }
    LaunchedEffect(vuelta) {
        // The initial summary is used as-is until the user asks to retry
        if (resumenInicial != null && vuelta == 0) return@LaunchedEffect
        // Clearing the error shows the loading text while the retry runs.
        fallo = false
        try {
            // A non-object response throws on the cast and is handled like a network failure.
            resumen = Red.get("api/movil/sesion?id=${codPA(sesionId)}&resumen=1") as JsonObject
        } catch (e: Exception) {
            // If a summary is already shown, a failed retry keeps it instead of showing the error.
            if (resumen == null) fallo = true
        }
    }
    ModalBottomSheet(onDismissRequest = cerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tinta.papel) {
        val r = resumen
        when {
            // Missing fields fall back to "" or "0", so the sheet still renders.
            r != null -> HojaCompartirEntrenoPA(
                sesionId = sesionId,
                texto = textoCompartirPA((r["rutina"] ?: JsonPrimitive("")).jStr(), (r["fecha"] ?: JsonPrimitive("")).jStr(), (r["sets"] ?: JsonPrimitive("0")).jStr(), (r["duracion"] ?: JsonPrimitive("")).jStr(), (r["volumen"] ?: JsonPrimitive("0")).jStr(), (r["prs"] ?: JsonPrimitive("0")).jStr()),
                archivoStory = (r["archivo"] ?: JsonPrimitive("")).jStr(),
                esCompetencia = (r["animoTipo"] ?: JsonPrimitive("")).jStr() == "competicion",
                cerrar = cerrar, abrir = abrir)
            fallo -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.compartir_no_cargado), fontWeight = FontWeight.Medium, color = Tinta.texto)
                    TextButton(onClick = { vuelta++ }) { Text(stringResource(R.string.reintentar), color = Tinta.acento) }
                }
            }
            else -> Text(stringResource(R.string.cargando), Modifier.padding(40.dp), color = Tinta.textoTenue)
        }
        Spacer(Modifier.height(28.dp))
    }
}
