package com.belradex.fitxo

import android.app.Application

class AplicacionFitXO : Application() {
    override fun onCreate() {
        super.onCreate()
        // Red trabaja con el contexto de la app.
        Red.contexto = applicationContext
        // Red already has the application context when Cierres is installed.
        Cierres.instalar(this)
    }
}
