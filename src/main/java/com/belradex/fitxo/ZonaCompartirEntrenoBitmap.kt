/*
 * Decodes the whole byte array into a Compose image, or returns null if it cannot be decoded.
 */
package com.belradex.fitxo

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun zonaCompartirEntrenoBitmap(bs: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bs, 0, bs.size)?.asImageBitmap()
