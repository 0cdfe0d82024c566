// The host's part of the start: the stand-in server, then the app under Robolectric as a launcher
// would start it (optionally opening a route as a fitos:// link, optionally signed in), then a PNG of
// the screen and the text on it. Not part of the app.
package com.belradex.fitxo.anfitrion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.belradex.fitxo.Sesion
import com.belradex.fitxo.servidor.Servidor
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

object Arrancar {
    @JvmStatic fun main(args: Array<String>) {
        args.getOrNull(0)?.let { System.setProperty("ruta", it) }
        val r = JUnitCore.runClasses(Pantallazo::class.java)
        r.failures.forEach { println(it.trace) }
        println("Arrancar: ${r.runCount - r.failureCount} passed, ${r.failureCount} failed")
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Pantallazo {
    @Test fun pantalla() {
        // Started inside Robolectric's sandbox, whose classes are the app's.
        println("Servidor de prueba en http://127.0.0.1:" + Servidor.iniciar())
        AlmacenClavesAndroid.instalar()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        MensajeriaFirebase.instalar(app)
        System.getProperty("cuenta")?.takeIf { it.isNotBlank() }?.let { Sesion.guardar(app, Servidor.abrirSesion(it)) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("ruta")?.trim('/')?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse("fitos://$it")
        }
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(intent.component!!.className) as Class<Activity>
        val actividad = Robolectric.buildActivity(clase, intent).setup().get()
        // Unlike on a device, where the app keeps running, the main looper is drained only thirty
        // times at 100 ms steps, about three seconds in all. Anything still pending after that is
        // missing from the picture and the text.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

        val raiz = actividad.window.decorView
        val dir = File("target/arranque").apply { mkdirs() }
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File(dir, "pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val textos = mutableListOf<String>()
        // Only Compose roots are walked, so text drawn by ordinary Android views is left out of
        // pantalla.txt.
        vistas(raiz).filterIsInstance<ViewRootForTest>().forEach { textos(it.semanticsOwner.unmergedRootSemanticsNode, textos) }
        File(dir, "pantalla.txt").writeText(textos.joinToString("\n"))
        println(textos.joinToString("\n"))
    }

    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    private fun textos(n: SemanticsNode, a: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { a += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { a += "[$it]" }
        n.children.forEach { textos(it, a) }
    }
}
