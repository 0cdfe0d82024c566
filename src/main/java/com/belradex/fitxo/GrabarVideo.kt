/*
 * Extends the AndroidX video capture contract so that its intent, besides the target Uri, carries
 * a MediaStore duration limit taken from CompartirLogica and a video quality value of 1.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

/** Captura de vídeo en calidad alta con límite de 30 s. */
class GrabarVideo : ActivityResultContracts.CaptureVideo() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, CompartirLogica.MAX_SEGUNDOS_VIDEO)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
}
