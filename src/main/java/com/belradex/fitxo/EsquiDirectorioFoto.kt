package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Una foto de una estación en el directorio esquí.
 *
 * @property url dirección de la foto.
 * @property credito atribución del autor. Nulo si no se conoce.
 * @property pendiente foto marcada como pendiente.
 * @property mia foto marcada como propia del usuario.
 * @property enlace enlace asociado a la foto, si lo hay.
 */
data class EsquiDirectorioFoto(
    val url: String,
    val credito: String? = null,
    val pendiente: Boolean = false,
    val mia: Boolean = false,
    val enlace: String? = null,
) {
    companion object {
        /**
         * Returns null when the object has no usable url.
         */
        fun de(o: JsonObject): EsquiDirectorioFoto? {
            // The url is the only required field. Without it the entry yields null, and lista
            // drops just that photo.
            val url = o.s("url") ?: return null
            return EsquiDirectorioFoto(
                url = url,
                credito = o.s("credito"),
                pendiente = o.b("pendiente"),
                mia = o.b("mia"),
                enlace = o.s("enlace"),
            )
        }

        /**
         * Las fotos del campo [k], o nula si no lo trae (o no es una lista).
         *
         * Las que no se sepan leer se saltan, no tiran el campo entero.
         */
        fun lista(o: JsonObject, k: String): List<EsquiDirectorioFoto>? =
            (o[k] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let { obj -> de(obj) } }
    }
}
