package com.belradex.fitxo

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodifica bytes a ImageBitmap; null si no se pueden decodificar. */
internal fun decodeBmp(bytes: ByteArray): ImageBitmap? = try {
    // Undecodable bytes give null; catching Throwable also maps out-of-memory errors to null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
} catch (e: Throwable) { null }
