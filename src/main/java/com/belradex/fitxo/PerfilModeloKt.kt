@file:JvmName("PerfilModeloKt")

package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** El texto del campo [k], o `null` si falta o no es una cadena. */
internal fun textoJson(j: JsonObject, k: String): String? =
    (j[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
