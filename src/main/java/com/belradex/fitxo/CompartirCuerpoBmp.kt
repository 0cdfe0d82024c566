package com.belradex.fitxo

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Bytes PNG → ImageBitmap; null si no se pueden decodificar.
internal class CompartirCuerpoBmp(private val b: ByteArray) {
    /**
     * decodeByteArray returns null for undecodable bytes, so this yields null instead of throwing.
     */
    suspend fun decode(): ImageBitmap? =
        BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
}
