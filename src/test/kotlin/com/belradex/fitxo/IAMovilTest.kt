/*
 * Tests for the on-device AI, with MotorDePrueba plugged into IAMovil.motor so the model's status
 * and answers are fixed. Each test sets the engine before starting the app; after each one the
 * real engine and the unknown status come back. The screen tests wait on the main looper for the
 * status the app reads at start, then check what the AI workout and meal flows send to the server.
 * The last test calls the status check, the output cap and the prompt builder directly.
 */
package com.belradex.fitxo

import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A device model that answers with a fixed text and reports the status it is given; its download takes a moment, as a real one does. */
private class MotorDePrueba(var codigo: Int, val respuesta: String) : MotorIAMovil {
    /**
     * Counts calls to descargar so a test can check how many downloads started.
     */
    var descargas = 0
    override suspend fun estado() = codigo
    /**
     * After the 300 ms wait the status becomes 3, the same value the tests below give a ready
     * model.
     */
    override suspend fun descargar(): Boolean { descargas++; kotlinx.coroutines.delay(300); codigo = 3; return true }
    override suspend fun generar(peticion: PeticionIA, temperatura: Float, topK: Int, maxTokens: Int) = respuesta
}

/** The on-device AI: status, the AI workout and the meal text read on the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class IAMovilTest : PruebaFitXO() {
    /**
     * Ten rounds of 50 ms sleep plus an idle main looper, about half a second, let work off the
     * main thread post its results.
     */
    private fun esperar() = repeat(10) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idle() }

    /**
     * Puts back the real engine and the unknown status, so no test inherits a fake one.
     */
    @After fun motorDeSerie() { IAMovil.motor = MotorGeminiNano; IAMovil.poner(IAMovil.Estado.DESCONOCIDO) }

    @Test fun elEntrenoSeHaceEnElMovilSeGuardaYSeAbre() {
        IAMovil.motor = MotorDePrueba(3, "TITULO: Espalda\nRESUMEN: Para hoy\nE1 | 3 | 8 | 10 | 90 | 40 | x")
        // La app arranca, ve el modelo listo y desde entonces lo declara en cada petición.
        arrancar("prueba@fitxo.test")
        // Up to 20 waits, about ten seconds, for the status check at start to mark the model
        // available.
        repeat(20) { if (!IAMovil.disponible) esperar() }
        actividad!!.close()
        arrancar(ruta = "/entrenar/ia-musculos")
        pulsar("Create with the phone's AI")
        hay("Espalda")
        // Every GET to the screen endpoint carries X-FitOS-IA-Movil set to "1".
        assertTrue(llamadas("api/movil/pantalla", "GET").all { it.cabecera("X-FitOS-IA-Movil") == "1" })
        // The answer line "E1 | 3 | 8 | 10 …" is saved with E1 replaced by the exercise id and 8
        // and 10 as the rep range.
        val guardar = llamadas("api/movil/ia-local").single { it.json["accion"]?.jsonPrimitive?.content == "guardar" }.json
        val ej = ((guardar["respuesta"] as JsonObject)["ejercicios"] as JsonArray).single() as JsonObject
        assertEquals("press-banca", ej["id"]!!.jsonPrimitive.content)
        assertEquals("8", ej["repsMin"]!!.jsonPrimitive.content)
        assertEquals("10", ej["repsMax"]!!.jsonPrimitive.content)
    }

    @Test fun unModeloDescargableSeBajaSinRedMedida() {
        val m = MotorDePrueba(1, "")
        IAMovil.motor = m
        val red = c.getSystemService(ConnectivityManager::class.java)
        // An active, connected Wi-Fi network, so the download is not held back.
        shadowOf(red).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        arrancar("prueba@fitxo.test")
        repeat(20) { if (IAMovil.estado.value != IAMovil.Estado.DISPONIBLE) esperar() }
        // Exactly one download starts, and the status ends as available.
        assertEquals(1, m.descargas)
        assertEquals(IAMovil.Estado.DISPONIBLE, IAMovil.estado.value)
    }

    @Test fun unaComidaDescritaLaLeeElModeloDelMovil() {
        // The model reads the text as 100 g of egg at 143 kcal.
        IAMovil.motor = MotorDePrueba(3, "PLATO: Huevos\nhuevo | egg | 100 | S | 80 | 120 | 143 | 12.6 | 0.7 | 9.5 | 0.9")
        ComidaPrueba.limpiar()
        arrancar("prueba@fitxo.test")
        repeat(20) { if (!IAMovil.disponible) esperar() }
        pulsar("Food"); pulsar("Add food"); esperarLlegada("api/movil/anadir"); pulsar("✏️ Type")
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("dos huevos")
        pulsar("Calculate")
        esperarLlegada("api/movil/anadir", "proponerTextoLocal")
        val item = ((llegadas("api/movil/anadir", "proponerTextoLocal").single().json["respuesta"] as JsonObject)["items"] as JsonArray).single() as JsonObject
        // The proposal sent keeps the phone's 100 grams as "100.0".
        assertEquals("huevo" to "100.0", item["nombre"]!!.jsonPrimitive.content to item["gramos"]!!.jsonPrimitive.content)
        // The proposal is the phone's reading (100 g), not the server's (two eggs, 120 g).
        hay("≈ 143 kcal")
    }

    @Test fun sinModeloListoLaComidaAvisaYLaSalidaTieneSuMinimo() {
        IAMovil.poner(IAMovil.Estado.NO_DISPONIBLE)
        // With no model ready, the meal call throws with the same message TextosIAMovil.noLista
        // gives.
        try { runBlocking { IAMovil.comida(JsonObject(emptyMap()), false) }; fail() }
        catch (e: Exception) { assertEquals(TextosIAMovil.noLista(false), e.message) }
        // For these arguments the output cap comes to its minimum of 256.
        assertEquals(256, GeminiNanoPuente.Topes.salida(1024, 4096, 3900))
        // The prompt labels candidates as E1 and warm-ups as C1 and returns the map back to their
        // ids.
        val (_, ids) = PromptsIAMovil.entreno("i", """{"candidatos":[{"id":"remo"}],"calentamientos":[{"id":"movilidad"}]}""", "t")
        assertEquals(mapOf("E1" to "remo", "C1" to "movilidad"), ids)
    }
}
