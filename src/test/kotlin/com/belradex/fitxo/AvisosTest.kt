/*
 * Robolectric tests of push notifications, pending crash reports and share logging. They sign in
 * or store a session, trigger the app code directly (the FCM service, Application.onCreate,
 * CompartidoA), and wait until the in-process Servidor holds the token, the report or the shared
 * events. Notifications are read back through the NotificationManager shadow.
 */
package com.belradex.fitxo

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.belradex.fitxo.servidor.Servidor
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AvisosTest : PruebaFitXO() {
    @Test fun unAvisoSePintaYSuToqueLlevaLaRuta() {
        // POST_NOTIFICATIONS is granted before start so that sign-in can go on to set up
        // notifications.
        shadowOf(c as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Signing in registers the phone: the channel, and this install's token on the server.
        arrancar()
        entrar("prueba@fitxo.test", "Prueba123!")
        esperarQue { AvisosPush.ficha(c) != null }
        val ficha = AvisosPush.ficha(c)!!
        // single() fails unless exactly one push registration arrived. Its body must be exactly
        // the token and "android".
        assertEquals(mapOf("token" to ficha, "plataforma" to "android"), llegadas("api/movil/push").single().json.mapValues { it.value.jsonPrimitive.content })
        assertTrue(ficha in Servidor.usuario("prueba@fitxo.test")!!.fichasPush)
        assertNotNull(c.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("avisos"))
        actividad!!.close()
        // The service is built without an activity. A new token must reach the user's stored token
        // list on its own.
        val s = Robolectric.buildService(AvisosServicio::class.java).create().get()
        s.onNewToken("ficha-1")
        ui.waitUntil(10_000) { "ficha-1" in Servidor.usuario("prueba@fitxo.test")!!.fichasPush }
        s.onMessageReceived(RemoteMessage.Builder("fitxo").addData("titulo", "Hola").addData("texto", "x").addData("ruta", "/avisos").build())
        // Without a title nothing is shown.
        s.onMessageReceived(RemoteMessage.Builder("fitxo").addData("texto", "y").build())
        val avisos = shadowOf(c.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, avisos.size)
        assertEquals("avisos", avisos[0].channelId)
        // The PendingIntent's saved Intent is the one a tap would launch, and it must carry the
        // route as "ruta".
        val toque = shadowOf(avisos[0].contentIntent).savedIntent
        assertEquals("/avisos", toque.getStringExtra("ruta"))
        // Tapping it opens the route.
        actividad = androidx.test.core.app.ActivityScenario.launch(toque)
        hay("Mark all as read")
    }

    @Test fun unCierrePendienteSeMandaAlArrancarConSesion() {
        val f = File(c.filesDir, "cierre-pendiente.json")
        f.writeText("""{"tipo":"excepcion","cuando":"2026-01-01T10:00:00Z","pantalla":"/comida","migas":["a"],"informe":{"excepcion":"java.lang.IllegalStateException","mensaje":"x","pila":[]}}""")
        Sesion.guardar(c, Servidor.abrirSesion("prueba@fitxo.test"))
        // A new start of the process: Cierres is installed again by the Application.
        Cierres::class.java.getDeclaredField("instalado").apply { isAccessible = true }.setBoolean(Cierres, false)
        (c as AplicacionFitXO).onCreate()
        ui.waitUntil(10_000) { Servidor.usuario("prueba@fitxo.test")!!.cierres.isNotEmpty() }
        val r = Servidor.usuario("prueba@fitxo.test")!!.cierres.single()
        assertEquals("\"/comida\"", r["pantalla"].toString())
        // The stored report has a "build" field that the file did not contain.
        assertEquals("\"444399\"", r["build"].toString())
        ui.waitUntil(10_000) { !f.exists() }
        // Unreadable JSON is dropped without being sent.
        f.writeText("{no")
        // Malformed JSON is deleted without sending, so the server still has one report.
        kotlinx.coroutines.runBlocking { Cierres.mandarPendiente(c) }
        assertFalse(f.exists())
        assertEquals(1, Servidor.usuario("prueba@fitxo.test")!!.cierres.size)
    }

    @Test fun loCompartidoSeApunta() {
        Sesion.guardar(c, Servidor.abrirSesion("prueba@fitxo.test"))
        CompartidoA.apuntar("hoja", "cuerpo")
        CompartidoA.apuntar("guardar", "entreno")
        @Suppress("UNCHECKED_CAST")
        ui.waitUntil(10_000) { (Servidor.usuario("prueba@fitxo.test")!!.datos["compartido"] as? List<Any>)?.size == 2 }
        assertTrue(llegadas("api/movil/compartido").all { it.cabecera("Authorization") != null })
    }
}
