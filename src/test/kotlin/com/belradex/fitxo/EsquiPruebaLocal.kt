package com.belradex.fitxo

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
import com.belradex.fitxo.anfitrion.AlmacenClavesAndroid
import com.belradex.fitxo.servidor.Servidor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class EsquiPruebaLocal {
    @Test fun todas() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AlmacenClavesAndroid.instalar()
        Servidor.iniciar()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Sesion.guardar(app, Servidor.abrirSesion("prueba@fitxo.test"))
        val rutas = listOf("entrenar/esqui/plano3d?estacion=sierra-nevada")
        val x = listOf(
            "entrenar/esqui/alquiler?estacion=sierra-nevada", "entrenar/esqui/restaurantes?estacion=sierra-nevada", "entrenar/esqui/hoteles?estacion=sierra-nevada",
            "entrenar/esqui/guia?estacion=sierra-nevada", "entrenar/esqui/eventos?estacion=sierra-nevada", "entrenar/esqui/plano3d?estacion=sierra-nevada",
            "entrenar/esqui/registrar", "entrenar/esqui/ruta?estacion=sierra-nevada&destino=pista:p-rio&titulo=Rio", "entrenar/esqui/clasificacion",
            "entrenar/esqui/estadisticas")
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        for (r in rutas) {
            Servidor.recibidas.clear()
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fitos://$r")).setClass(app, MainActivity::class.java))
            repeat(30) { i -> val t0 = System.currentTimeMillis(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); println("paso $i ${System.currentTimeMillis() - t0} ms") }
            val t = mutableListOf<String>()
            vistas(c.get().window.decorView).filterIsInstance<ViewRootForTest>().forEach { textos(it.semanticsOwner.unmergedRootSemanticsNode, t) }
            println("==== $r\n" + t.joinToString(" | "))
            println("peticiones: " + Servidor.recibidas.map { "${it.metodo} ${it.camino}?${it.consulta}" })
        }
    }
    private fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()
    private fun textos(n: SemanticsNode, a: MutableList<String>) {
        if (n.children.isEmpty() && n.config.getOrNull(SemanticsProperties.Text) == null) a += "<" + n.boundsInRoot.toString() + ">"
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { a += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { a += "[$it]" }
        n.children.forEach { textos(it, a) }
    }
}
