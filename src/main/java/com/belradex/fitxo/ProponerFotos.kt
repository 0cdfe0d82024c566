/*
 * Uploads each photo, then asks the server for a meal proposal built from the photo ids, the text
 * t and the grams g. Progress, errors and the result go to the caller's Compose states, and
 * ocupado stays true throughout.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun proponerFotos(
    fotos: List<ComidaFotos.Foto>, c: Context, t: String, g: Int?,
    ocupado: MutableState<Boolean>,
    haciendo: MutableState<String?>,
    fallo: MutableState<String?>,
    propuesta: MutableState<JsonObject?>
) {
    // Set before the try so the finally clears it, even after an early return.
    ocupado.value = true
    try {
        val ids = ArrayList<String>()
        fotos.forEachIndexed { i, foto ->
            haciendo.value = if (fotos.size == 1) tx(c, "Subiendo la foto…") else fmt(tx(c, "Subiendo las fotos (%ld de %ld)…"), i + 1, fotos.size)
            val id = ComidaFotos.subir(c, foto.jpeg)
            // The first failed upload stops the run, and no proposal is requested. If photo 2 of 3
            // fails, the message names photo 2.
            if (id == null) { fallo.value = fmt(tx(c, "No he podido mandar la foto %ld al servidor."), i + 1); return }
            ids.add(id)
        }
        /* El aviso cambia según haya fotos o solo texto. */
        haciendo.value = tx(
            c,
            if (fotos.isEmpty()) "La IA está leyendo lo que has escrito…" else "La IA está mirando las fotos y leyendo las etiquetas… (hasta 1 min)"
        )
        val respuesta = comidaPost(fallo, Red.obj(
            "accion" to "proponerFotos",
            "fotoIds" to JsonArray(ids.map { JsonPrimitive(it) }),
            "texto" to t,
            "gramos" to g
        ))
        // The proposal is stored and the error cleared only when a reply arrives.
        if (respuesta != null) {
            propuesta.value = respuesta.o("propuesta")
            fallo.value = null
        }
    } finally { ocupado.value = false }
}
