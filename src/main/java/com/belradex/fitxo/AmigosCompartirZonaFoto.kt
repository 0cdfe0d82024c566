package com.belradex.fitxo

import android.content.Context
import android.net.Uri

/** Prepara la foto elegida para subirla. */
internal fun prepararFotoSubida(context: Context, uri: Uri): ComidaFotos.Foto? =
    ComidaFotos.preparar(context, uri)
