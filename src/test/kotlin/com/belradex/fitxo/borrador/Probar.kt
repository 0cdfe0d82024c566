package com.belradex.fitxo.borrador

import android.app.Activity
import android.content.Intent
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
import com.belradex.fitxo.anfitrion.AlmacenClavesAndroid
import com.belradex.fitxo.servidor.Servidor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

object Probar {
    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(ProbarPantalla::class.java)
        r.failures.forEach { println(it.trace) }
        System.exit(0)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ProbarPantalla {
    @Test fun pantalla() {
        Servidor.iniciar()
        AlmacenClavesAndroid.instalar()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Sesion.guardar(app, Servidor.abrirSesion("prueba@fitxo.test"))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val rutas = System.getProperty("ruta").split(',')
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse("fitos://" + rutas[0].trim('/'))
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(intent.component!!.className) as Class<Activity>
        val ctl = Robolectric.buildActivity(clase, intent).setup()
        val act = ctl.get()
        fun esperar() = repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        esperar()
        volcar(act)
        for (r in rutas.drop(1)) {
            if (r.startsWith("click:")) {
                val t = r.removePrefix("click:")
                clic(act, t); esperar()
            } else {
                ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fitos://" + r.trim('/')))); esperar()
            }
            println("==== $r"); volcar(act)
        }
        val raiz = act.window.decorView
        val bmp = android.graphics.Bitmap.createBitmap(raiz.width, raiz.height, android.graphics.Bitmap.Config.ARGB_8888)
        raiz.draw(android.graphics.Canvas(bmp))
        java.io.File("/tmp/gym-pantalla.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("RECIBIDAS: " + Servidor.recibidas.joinToString { it.toString() + " " + it.cuerpo.take(150) })
    }
    @Suppress("UNCHECKED_CAST")
    private fun raices(act: Activity): List<ViewRootForTest> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val inst = g.getMethod("getInstance").invoke(null)
        val f = g.getDeclaredField("mViews"); f.isAccessible = true
        val vs = (f.get(inst) as List<View>).toList()
        return vs.flatMap { vistas(it) }.filterIsInstance<ViewRootForTest>()
    }
    private fun volcar(act: Activity) {
        val a = mutableListOf<String>()
        raices(act).forEach { textos(it.semanticsOwner.unmergedRootSemanticsNode, a) }
        println(a.joinToString(" | "))
    }
    private fun clic(act: Activity, t: String) {
        for (r in raices(act)) {
            val n = buscar(r.semanticsOwner.unmergedRootSemanticsNode, t) ?: continue
            var x: SemanticsNode? = n
            while (x != null && x.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) x = x.parent
            x?.config?.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick)?.action?.invoke()
            return
        }
        println("NO ENCONTRADO: $t")
    }
    private fun buscar(n: SemanticsNode, t: String): SemanticsNode? {
        val txt = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        if (txt.any { it == t }) return n
        n.children.forEach { c -> buscar(c, t)?.let { return it } }
        return null
    }
    private fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()
    private fun textos(n: SemanticsNode, a: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { a += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { a += "[$it]" }
        n.children.forEach { textos(it, a) }
    }
}
