/*
 * Sends the cleaned name in a POST and reports the result through Compose states: the success text
 * goes to hecho, otherwise the error goes to fallo, and enviando is reset afterwards.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

internal suspend fun enviarSolicitud(
    limpio: String,
    hecho: MutableState<String?>,
    fallo: MutableState<String?>,
    enviando: MutableState<Boolean>
) {
    val r = Red.postCrudo("api/movil/esqui/solicitud", Red.obj("nombre" to limpio))
    val j = r.second
    // A null body fails this check, so even a 2xx status without JSON ends in the fallo branch
    // with the default error text.
    if (r.first in 200..299 && (j?.b("ok") == true)) {
        hecho.value = j?.s("texto") ?: EsquiEstacionTextos.t("Gracias.")
    } else {
        fallo.value = j?.s("error") ?: EsquiEstacionTextos.t("No se ha podido enviar.")
    }
    enviando.value = false
}
