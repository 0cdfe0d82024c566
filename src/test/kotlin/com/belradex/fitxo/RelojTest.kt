package com.belradex.fitxo

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.belradex.fitxo.dispositivos.RelojFitxo
import com.belradex.fitxo.servidor.Servidor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The Wear OS watch link: context, the watch's requests, gym remote, start on the watch and live mirror. */
@RunWith(RobolectricTestRunner::class)
// Tall: the buttons under "Start" and at the end of the profile sit below the tab bar on a 891dp screen.
@Config(qualifiers = "w411dp-h1200dp")
class RelojTest : PruebaFitXO() {
    private val cuenta = "prueba@fitxo.test"
    private fun json(s: String?) = Red.json.parseToJsonElement(s!!).jsonObject
    private fun alReloj(ruta: String) = RelojFitxo.recibidos.filter { it.first == ruta }.map { json(it.second) }


    @Before fun sinReloj() {
        RelojFitxo.reiniciar(); RelojArranque.cerrarEspejo(); RelojArranque.aviso.value = null
        RelojArranque.ultimaAlReloj.value = null; RelojEnlace.vivo.value = null; GpsGrabadora.olvidar(c)
    }

    /** Near, with the phone's permissions, on the running screen. */
    private fun aCorrer() {
        RelojFitxo.cerca = true
        shadowOf(c as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        arrancar(cuenta, "/entrenar/gps/correr")
        hay("Records on your watch; you'll see it here live.")
        // The screen asks for the plans once the profile's units are stored: distances are drawn in them from here on.
        esperarLlegada("api/movil/gps", "planes")
    }

    @Test fun elContextoLlegaAlRelojYSeBorraAlSalir() {
        Servidor.usuario(cuenta)!!.perfil["unidades"] = Red.obj("peso" to "lb", "distancia" to "mi")
        arrancar(cuenta, ruta = "/ajustes/mi-perfil")
        ui.waitUntil(10_000) { "/fitxo/contexto" in RelojFitxo.datos }
        val ctx = json(RelojFitxo.datos["/fitxo/contexto"])
        assertEquals(Sesion.clave(c), ctx.s("clave"))
        assertEquals("lb,mi", ctx.s("unidades"))
        assertEquals("en", ctx.s("idiomaApp"))
        hay("Ana Prueba")
        boton("Log out").performSemanticsAction(SemanticsActions.OnClick)
        hay("Log out on this phone?")
        ui.onAllNodes(hasText("Log out") and hasClickAction())[1].performClick()
        hay("Sign in to your account")
        ui.waitUntil(10_000) { "/fitxo/contexto" !in RelojFitxo.datos }
    }

    @Test fun elRelojPideLaClaveLosCascosYQueHable() {
        arrancar(cuenta)
        hay("Health")
        assertEquals(Sesion.clave(c), json(RelojFitxo.pedir(c, "/fitxo/pideClave", "{}")).s("clave"))
        // Without headphones the phone says nothing; with them it speaks for the watch.
        assertEquals("""{"dicha":false,"cascos":false}""", RelojFitxo.pedir(c, "/fitxo/decir", """{"frase":"Kilómetro 1"}"""))
        shadowOf(c.getSystemService(AudioManager::class.java))
            .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false)
        assertEquals("""{"cascos":true}""", RelojFitxo.pedir(c, "/fitxo/cascos", "{}"))
        assertEquals("""{"dicha":true,"cascos":true}""", RelojFitxo.pedir(c, "/fitxo/decir", """{"frase":"Kilómetro 1"}"""))
        assertEquals(null, RelojFitxo.pedir(c, "/fitxo/otra", "{}"))
    }

    @Test fun unaSalidaMandadaAlRelojSeVeHechaAlAcabarAlli() {
        aCorrer()
        pulsar("To watch")
        ui.waitUntil(10_000) { RelojFitxo.guardada != null }
        val id = RelojFitxo.guardada!!.s("id")
        assertEquals("correr", RelojFitxo.guardada!!.s("deporte"))
        RelojFitxo.mandar(c, "/fitxo/salidaEstado", """{"id":"$id","estado":"hecha"}""")
        hay("Done on your watch ✓")
    }

    @Test fun laSesionDeGymSeAbreEnElRelojYSeRefrescaConSusCambios() {
        RelojFitxo.cerca = true
        arrancar(cuenta)
        pulsar("Train"); pulsar("Gym"); pulsar("Torso")
        hay("Press banca con barra")
        ui.waitUntil(10_000) { json(RelojFitxo.datos["/fitxo/contexto"] ?: "{}")["sesion"] != null }
        val id = (json(RelojFitxo.datos["/fitxo/contexto"])["sesion"] as JsonObject).s("id")
        assertEquals(id, c.getSharedPreferences("fitxo", 0).getString("reloj.sesion", null))
        assertTrue(alReloj("/fitxo/mando").any { it.s("mando") == "refrescarGym" })
        // A change made on the watch: the phone loads the session again.
        val cargas = Servidor.recibidas.count { it.metodo == "GET" && it.camino == "api/movil/sesion" }
        RelojFitxo.mandar(c, "/fitxo/cambio", "{}")
        ui.waitUntil(10_000) { Servidor.recibidas.count { it.metodo == "GET" && it.camino == "api/movil/sesion" } > cargas }
        // Laid out with no size here (a pushed screen under Robolectric): its click action.
        boton("Finish session").performSemanticsAction(SemanticsActions.OnClick); pulsar("Finish")
        ui.waitUntil(10_000) { alReloj("/fitxo/finEntreno").isNotEmpty() }
        // The same session is not opened on the watch twice.
        assertEquals(1, alReloj("/fitxo/mando").count { it.s("mando") == "refrescarGym" })
    }

    @Test fun laSalidaEmpiezaEnElRelojOGrabaElMovilSiEstaOcupado() {
        aCorrer()
        pulsar("Start")
        hay("Waiting for your watch…")
        assertTrue(RelojArranque.estado.value is RelojArranque.Estado.EnReloj)
        assertEquals("correr", (alReloj("/fitxo/salida").single()["salida"] as JsonObject).s("deporte"))
        pulsar("Finish")
        ui.waitUntil(10_000) { RelojFitxo.estado == "fin" }
        // A busy watch: the phone records, with the reason on screen.
        RelojArranque.cerrarEspejo()
        RelojFitxo.responde = "ocupado"
        pulsar("Start")
        hay("The watch is busy with another workout: your phone is recording.")
        ui.waitUntil(10_000) { GpsGrabadora.estado() == EstadoGps.GRABANDO }
    }

    @Test fun elMovilVeEnDirectoLoQueGrabaElReloj() {
        aCorrer()
        pulsar("Start")
        hay("Waiting for your watch…")
        RelojFitxo.grabar(c, 30, 100, 40.4, -3.7)
        RelojFitxo.grabar(c, 65, 1250, 40.41, -3.7)
        hay("Recording on your watch"); hay("1:05"); hay("1.25")
        assertEquals(2, RelojEspejo.ruta.value.puntos.size)
        pulsar("Pause")
        ui.waitUntil(10_000) { RelojFitxo.estado == "pausado" }
        RelojFitxo.grabar(c, 70, 1250, 40.41, -3.7)
        hay("Paused on your watch")
        // A live message from another sport is not shown.
        RelojFitxo.mandar(c, "/fitxo/vivo", """{"id":9,"tipo":"bici","estado":"grabando","t":5,"m":9}""")
        hay("Waiting for your watch…")
    }
}
