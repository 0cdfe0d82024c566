package com.belradex.fitxo

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: pinta bajo las barras del sistema
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // This setup runs before any intent is handled and before the UI is composed.
        Red.setContexto(applicationContext)
        Sesion.iniciar(applicationContext)
        ColaGym.arrancar(applicationContext)
        IAMovil.iniciar(applicationContext)
        // Only the launching intent is handled here. Later ones come through onNewIntent, which
        // repeats these three calls.
        ConectarFuera.alAbrir(intent)
        AvisosPush.alAbrir(intent)
        RutasApp.alAbrir(intent)
        setContent { FitxOApp() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only the first start.
        ConectarFuera.alVolver()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ConectarFuera.alAbrir(intent)
        AvisosPush.alAbrir(intent)
        RutasApp.alAbrir(intent)
    }
}
