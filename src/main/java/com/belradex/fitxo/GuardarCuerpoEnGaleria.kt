/*
 * Each call to ejecutar saves once and writes the localized result into the observable nota state,
 * choosing Spanish or English by en. On the pre-Android 10 path nota is left unchanged.
 */
package com.belradex.fitxo

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState

// Guarda la imagen del cuerpo en la galería. Android 10+ vía MediaStore;
// en versiones anteriores recurre a CompartirRed.compartir.
internal class GuardarCuerpoEnGaleria(
    private val c: Context,
    private val p: ByteArray,
    private val f: String,
    private val en: Boolean,
    private val nota: MutableState<String?>,
) {
    suspend fun ejecutar() {
        // The shared item is named "cuerpo-" plus the format, for example "cuerpo-vertical".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { CompartirRed.compartir(c, p, "cuerpo-${f}"); return }
        val ok = CompartirCuerpoLogica.guardarEnGaleria(c, p, f)
        nota.value = if (ok) hojaCompartirCuerpoT(en, "Guardada en la galería", "Saved to gallery") else hojaCompartirCuerpoT(en, "No he podido guardarla.", "Couldn't save it.")
    }
}

private fun hojaCompartirCuerpoT(en: Boolean, es: String, ing: String): String = tx(en, es, ing)
