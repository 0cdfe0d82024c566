/*
 * Posts the chosen station id, or JSON null to clear it, and reconciles state with the reply. On
 * any exception, the previous value is restored in state and storage, and a notice is shown.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Marca [nueva] como mi estación, o ninguna (`null`). */
internal suspend fun esquiPortadaAlternarMiEstacion(nueva: String?, context: Context, antes: String?, aviso: MutableState<String?>, mia: MutableState<String?>, marcando: MutableState<Boolean>) {
    try {
        val r = Red.post("api/movil/esqui/mi-estacion", Red.obj("id" to (if (nueva != null) JsonPrimitive(nueva) else JsonNull)))
        val efectiva = EsquiPortadaLogica.miEstacionDeRespuesta(r)
        // A reply that matches the request leaves mia and the stored value untouched.
        if (efectiva != nueva) {
            mia.value = efectiva
            EsquiEstacionDatos.guardarMiEstacion(context, efectiva)
        }
    } catch (_: Exception) {
        mia.value = antes
        EsquiEstacionDatos.guardarMiEstacion(context, antes)
        aviso.value = EsquiEstacionTextos.t("Sin conexión: no se ha guardado")
    }
    // Reached after success and after any caught exception.
    marcando.value = false
}
