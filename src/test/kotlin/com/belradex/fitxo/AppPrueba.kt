package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belradex.fitxo.anfitrion.AlmacenClavesAndroid
import com.belradex.fitxo.servidor.Servidor
import org.robolectric.Shadows.shadowOf

/** Starts the app the way the program does: stand-in server, key store, optional session, MainActivity. */
object AppPrueba {
    const val CORREO = "prueba@fitxo.test"
    val contexto: Context get() = ApplicationProvider.getApplicationContext()

    /** Fresh server state; signed in as the seeded account when [dentro]. Returns the bearer key. */
    fun preparar(dentro: Boolean = true): String? {
        AlmacenClavesAndroid.instalar()
        Servidor.iniciar()
        Servidor.reiniciar()
        if (!dentro) { Sesion.salir(contexto); return null }
        return Servidor.abrirSesion(CORREO).also { Sesion.guardar(contexto, it) }
    }

    /** Opens MainActivity from the launcher, or with a fitos:// link to [ruta]. */
    fun abrir(ruta: String? = null): ActivityScenario<MainActivity> {
        val i = Intent(contexto, MainActivity::class.java)
        ruta?.let { i.action = Intent.ACTION_VIEW; i.data = Uri.parse("fitos://" + it.trimStart('/')) }
        return ActivityScenario.launch<MainActivity>(i).also { esperar() }
    }

    /** Lets the background requests come back and the main thread run what they posted. */
    fun esperar(veces: Int = 10) = repeat(veces) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
}
