/*
 * Plays a one-shot vibration pattern chosen by the VibraGps value. It gets the vibrator from
 * VibratorManager on Android 12 and later, and from the older vibrator service before that. It
 * does nothing when the device has no vibrator.
 */
package com.belradex.fitxo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object GpsVibrar {
    fun vibrar(c: Context, v: VibraGps) {
        @Suppress("DEPRECATION")
        val vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else c.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrador == null || !vibrador.hasVibrator()) return
        val patron = when (v) {
            VibraGps.AVISO -> longArrayOf(0, 120, 90, 120)
            // Timings alternate off and on in milliseconds and start with a zero delay.
            VibraGps.MITAD -> longArrayOf(0, 150, 300, 150, 300, 150, 300, 150)
            VibraGps.EXITO -> longArrayOf(0, 60, 80, 180)
        }
        // Repeat index -1 plays the waveform once, and any exception from vibrate is swallowed.
        runCatching { vibrador.vibrate(VibrationEffect.createWaveform(patron, -1)) }
    }
}
