/*
 * Opens the server's privacidad page in a viewer and closes itself at once, ignoring any failure
 * to build or launch the intent.
 */
package com.belradex.fitxo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class HealthConnectPrivacidad : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching {
            val base = BuildConfig.SERVIDOR.trimEnd('/')
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/privacidad")))
        }
        finish()
    }
}
