/*
 * Lets the user pick a file, checks its size, copies it into a cache folder and sends that copy
 * with Red.subirArchivo, storing the returned id through `cambiar`. The picker callback asks
 * nombreYTamano for the display name and size, rejects oversize files early, then runs the copy
 * and upload in a coroutine. Three remembered states (`subiendo`, `nombre`, `fallo`) drive what
 * the row and error line show. The temporary copy is deleted whether the upload works or not.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

// Campo de formulario que contiene un archivo.
//
// Al elegir el archivo lo mandamos al servidor con Red.subirArchivo() y
// guardamos en `valor` el id que devuelve.

private const val TOPE_ARCHIVO: Long = 290L * 1024 * 1024

/**
 * Returns `en` when Idioma.en(context) is true and `es` otherwise, so each message is written in
 * both languages where it is used.
 */
internal fun trA(context: Context, es: String, en: String): String =
    if (Idioma.en(context)) en else es

/**
 * `valor` is the stored id, and an empty string means no file. The button label and the ready mark
 * both depend on it.
 */
@Composable
fun CampoArchivoPA(titulo: String?, nota: String?, valor: String, cambiar: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // `subiendo` disables the button while an upload runs, so a second pick can't start during it.
    var subiendo by remember { mutableStateOf(false) }
    var nombre by remember { mutableStateOf<String?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Providers may not report a size. A null size passes this check, and the size is checked
        // again after copying.
        val (nombreArchivo, tamano) = nombreYTamano(context, uri)
        // The limit is 290 × 1024 × 1024 = 304,087,040 bytes.
        if (tamano != null && tamano > TOPE_ARCHIVO) {
            fallo = trA(context, "Pesa más de 290 MB.", "It's over 290 MB."); return@rememberLauncherForActivityResult
        }
        // If the upload then fails, the field stays empty and any earlier id is not restored.
        subiendo = true; fallo = null; cambiar("")     // mientras sube, ningún id
        scope.launch {
            // A random UUID name keeps each copy separate inside the shared cache folder.
            val carpeta = File(context.cacheDir, "importar").apply { mkdirs() }
            val copia = File(carpeta, UUID.randomUUID().toString())
            try {
                // Copia el fichero a la caché antes de mandarlo.
                val bytes = withContext(Dispatchers.IO) {
                    // copyTo returns the number of bytes copied. A null stream becomes -1 so the
                    // `when` below can report it.
                    context.contentResolver.openInputStream(uri)?.use { entrada ->
                        copia.outputStream().use { salida -> entrada.copyTo(salida) }
                    } ?: -1L
                }
                when {
                    bytes < 0 -> fallo = trA(context, "No he podido abrir el fichero.", "I couldn't open the file.")
                    bytes == 0L -> fallo = trA(context, "El fichero está vacío.", "The file is empty.")
                    // This catches files whose provider gave no size or a smaller one.
                    bytes > TOPE_ARCHIVO -> fallo = trA(context, "Pesa más de 290 MB.", "It's over 290 MB.")
                    else -> {
                        val (codigo, respuesta) = Red.subirArchivo(copia, nombreArchivo)
                        // The id is taken only when the response field is a JSON primitive. Other
                        // shapes give null and count as a failure.
                        val id = (respuesta["id"] as? JsonPrimitive)?.content
                        // A 200 code without an id is still treated as an error.
                        if (codigo == 200 && id != null) {
                            cambiar(id); nombre = nombreArchivo
                        } else {
                            // The server's own `error` text wins. Otherwise the code is shown, for
                            // example "The server answered 500."
                            fallo = (respuesta["error"] as? JsonPrimitive)?.content
                                ?: trA(context, "El servidor ha contestado $codigo.", "The server answered $codigo.")
                        }
                    }
                }
            } catch (t: Exception) {
                fallo = t.message ?: trA(context, "No he podido mandarlo al servidor.", "I couldn't send it to the server.")
            } finally {
                // The delete also runs when the copy was never created. In that case it just
                // returns false.
                copia.delete(); subiendo = false        // no deja rastro en la caché
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        titulo?.let { Text(it, fontWeight = FontWeight.SemiBold) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                if (valor.isEmpty()) trA(context, "Elegir el fichero", "Choose the file") else trA(context, "Elegir otro", "Choose another"),
                modifier = Modifier
                    .background(if (subiendo) Tinta.gris else Tinta.bien, RoundedCornerShape(50))
                    .clickable(enabled = !subiendo) { runCatching { launcher.launch(arrayOf("*/*")) } }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            // The uploading state takes priority. With no id and no upload, nothing is shown
            // beside the button.
            when {
                subiendo -> {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(trA(context, "Subiendo…", "Uploading…"), color = Tinta.grisTexto, fontSize = 13.sp)
                }
                // `nombre` is set only after an upload in this composable, so an id passed in from
                // outside shows "ready".
                valor.isNotEmpty() -> Text(
                    "✓ ${nombre ?: trA(context, "listo", "ready")}", color = Tinta.bien, fontSize = 13.sp,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The error stays visible until the next pick clears it.
        fallo?.let { Text(it, color = Tinta.mal, fontSize = 13.sp) }
        nota?.let { Text(it, color = Tinta.grisTexto, fontSize = 12.sp) }
    }
}

// Nombre real y tamaño de una Uri (los proveedores de documentos lo dan por un cursor).
private fun nombreYTamano(context: Context, uri: Uri): Pair<String, Long?> {
    // Any exception from the query is swallowed, which leaves both values null.
    var nombre: String? = null; var tamano: Long? = null
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val ti = c.getColumnIndex(OpenableColumns.SIZE)
                // getColumnIndex gives -1 when the provider lacks that column.
                if (ni >= 0 && !c.isNull(ni)) nombre = c.getString(ni)
                if (ti >= 0 && !c.isNull(ti)) tamano = c.getLong(ti)
            }
        }
    }
    // A blank name falls back to the text after the last '/' of the last path segment, so
    // "primary:Docs/a.pdf" gives "a.pdf". If there is none, "fichero" is used.
    val n = nombre?.takeIf { it.isNotBlank() }
        ?: uri.lastPathSegment?.substringAfterLast('/') ?: "fichero"
    return n to tamano
}
