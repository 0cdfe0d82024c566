@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
package com.belradex.fitxo

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.belradex.fitxo.anfitrion.AlmacenClavesAndroid
import com.belradex.fitxo.servidor.Servidor
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GpsPantallaTest {
    companion object { init { Thread.setDefaultUncaughtExceptionHandler { t, e -> System.out.println("UNCAUGHT en " + t.name); e.printStackTrace(System.out) } } }
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun antes() {
        AlmacenClavesAndroid.instalar()
        Servidor.iniciar(); Servidor.reiniciar()
        Sesion.guardar(app, Servidor.abrirSesion("prueba@fitxo.test"))
    }

    private var act: MainActivity? = null
    private fun abrir(ruta: String) {
        act = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("fitos:/$ruta"), app, MainActivity::class.java)).setup().get()
        esperar(30)
    }
    private fun esperar(n: Int = 15) = repeat(n) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        act?.window?.decorView?.let { v -> v.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY)); v.layout(0, 0, 822, 1782) }
        raices().filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() } }
    private fun raices(): List<View> = org.robolectric.util.ReflectionHelpers.getField<List<View>>(android.view.WindowManagerGlobal.getInstance(), "mViews").flatMap { vistas(it) }
    private fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()
    private fun nodos(): List<SemanticsNode> {
        val a = mutableListOf<SemanticsNode>()
        fun rec(n: SemanticsNode) { a += n; n.children.forEach { rec(it) } }
        @Suppress("UNCHECKED_CAST") val raices = org.robolectric.util.ReflectionHelpers.getField<List<View>>(android.view.WindowManagerGlobal.getInstance(), "mViews")
        raices.flatMap { vistas(it) }.filterIsInstance<ViewRootForTest>().forEach { rec(it.semanticsOwner.unmergedRootSemanticsNode) }
        return a
    }
    private fun texto(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""
    private fun textos() = nodos().map { texto(it) }.filter { it.isNotEmpty() }
    private fun pulsar(t: String) {
        var x: SemanticsNode? = nodos().first { texto(it).trim() == t }
        while (x != null && x.config.getOrNull(SemanticsActions.OnClick) == null) x = x.parent
        if (x == null) println("SIN CLIC: $t")
        x!!.config[SemanticsActions.OnClick].action!!.invoke(); esperar()
    }

    private fun correr(n: Int) {
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        val t0 = System.currentTimeMillis()
        for (i in 0..n) {
            shadowOf(lm).simulateLocation(android.location.Location("gps").apply { latitude = 40.0 + i * 0.00009; longitude = -3.7; accuracy = 5f; time = t0 + i * 3000L; speed = 3f; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        esperar(5)
    }
    private fun permisos() = shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.ACTIVITY_RECOGNITION, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    private fun servicio() = Robolectric.buildService(GpsServicio::class.java).create().startCommand(0, 1)

    @Test fun guardar() {
        Idioma.guardar(app, "es"); permisos()
        abrir("/entrenar/gps/correr")
        pulsar("Empezar"); esperar(80)
        val srv = servicio()
        correr(230)
        pulsar("Pausa"); pulsar("Terminar")
        println("EST " + GpsGrabadora.estado() + " " + textos())
        pulsar("Guardar"); esperar(40)
        println("TRAS " + textos())
        println("REC " + Servidor.recibidas.filter { it.camino == "api/movil/gps" }.map { it.cuerpo.take(200) })
        srv.destroy()
    }

    @Test fun reloj() {
        Idioma.guardar(app, "es"); permisos()
        com.belradex.fitxo.dispositivos.RelojFitxo.reiniciar(); com.belradex.fitxo.dispositivos.RelojFitxo.cerca = true
        abrir("/entrenar/gps/correr")
        esperar(20)
        println("CERCA " + RelojArranque.relojCerca.value + " " + textos())
        pulsar("Empezar"); esperar(40)
        println("ESTADO " + RelojArranque.estado.value + " " + textos())
        com.belradex.fitxo.dispositivos.RelojFitxo.grabar(app, 60, 180, 40.0, -3.7)
        esperar(10)
        println("ESPEJO " + textos())
        println("RECIB " + com.belradex.fitxo.dispositivos.RelojFitxo.recibidos.map { it.first } + " datos " + com.belradex.fitxo.dispositivos.RelojFitxo.datos.keys)
    }

    @Test fun cinta() {
        Idioma.guardar(app, "es"); permisos()
        val maquina = com.belradex.fitxo.dispositivos.CintaFtms(app); maquina.anunciar()
        com.belradex.fitxo.dispositivos.Podometro.instalar(app)
        abrir("/entrenar/gps/correr")
        pulsar("En cinta (sin GPS)"); pulsar("Cinta Technogym (Bluetooth)")
        println("AJ " + textos())
        pulsar("Empezar"); esperar(80)
        val srv = servicio(); esperar(20)
        maquina.correr(10.0, 60); esperar(5); maquina.correr(10.0, 60); esperar(5)
        println("CINTA " + GpsGrabadora.technogymEstado + " " + GpsGrabadora.g?.distancia + " " + textos())
        srv.destroy()
    }

    @Test fun pestanas() {
        Idioma.guardar(app, "es")
        abrir("/entrenar/gps/correr")
        pulsar("Salidas"); esperar(40); println("SALIDAS " + textos())
        pulsar("Rutas"); esperar(40); println("RUTAS " + textos())
        println("NODOS " + nodos().filter { texto(it).isNotEmpty() }.map { texto(it) + ":" + it.boundsInRoot + ":" + it.layoutInfo.isPlaced + ":" + it.layoutInfo.width + "x" + it.layoutInfo.height }.take(60))
        println("DECOR " + act!!.window.decorView.width + "x" + act!!.window.decorView.height + " hijos " + vistas(act!!.window.decorView).map { it.javaClass.simpleName + ":" + it.width + "x" + it.height })
        pulsar("Planes"); esperar(40); println("PLANES " + textos())
        pulsar("Tiempos"); esperar(40); println("TIEMPOS " + textos())
        println("REC " + Servidor.recibidas.map { it.toString() + " " + it.cuerpo.take(80) })
    }

    @Test fun correrGraba() {
        Idioma.guardar(app, "es")
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)
        abrir("/entrenar/gps/correr")
        println("TEXTOS1 " + textos())
        pulsar("Empezar")
        esperar(80)
        println("TEXTOS2 " + textos())
        println("ESTADO " + GpsGrabadora.estado() + " servicio " + shadowOf(app).nextStartedService)
        val srv = Robolectric.buildService(GpsServicio::class.java).create().startCommand(0, 1).get()
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        val t0 = System.currentTimeMillis()
        for (i in 0..110) {
            shadowOf(lm).simulateLocation(android.location.Location("gps").apply { latitude = 40.0 + i * 0.00009; longitude = -3.7; accuracy = 5f; time = t0 + i * 3000L; speed = 3f; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        esperar(5)
        println("POS " + GpsGrabadora.posicion.value + " lm=" + shadowOf(lm).getLocationRequests(android.location.LocationManager.GPS_PROVIDER) + " cli=" + com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(app))
        println("PARCIALES " + GpsGrabadora.g?.parciales + " dist " + GpsGrabadora.g?.distancia)
        println("TEXTOS3 " + textos())
    }

    @Test fun biciAbreGrabar() {
        abrir("/entrenar/gps/bici")
        println("TEXTOS " + textos())
    }
}
