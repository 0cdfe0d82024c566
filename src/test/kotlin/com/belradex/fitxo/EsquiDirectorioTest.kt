/*
 * Drives the ski directory screens that open from Sierra Nevada's home: a school, a rental shop
 * and the events list. Each test taps through the screens, then checks the requests Servidor
 * recorded, read through llegadas and the local posts helper. Voting, photo uploads and the
 * batched log reach Servidor asynchronously, so the checks wait with explicit timeouts. Every test
 * starts with the ski caches emptied by olvidarEsqui, because those caches outlive a single test.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belradex.fitxo.ComidaPrueba.elegirFotos
import com.belradex.fitxo.servidor.Servidor
import com.belradex.fitxo.servidor.fallo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Skiing: the station directory, the events and the interaction log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EsquiDirectorioTest : PruebaFitXO() {
    /**
     * Runs before every test, so cached stations and fichas from an earlier test can't skip the
     * requests these tests wait for.
     */
    @Before fun sinCache() = olvidarEsqui()
    /** The last control so described: the open sheet's rather than the list's below it. */
    private fun icono(d: String) = ui.onAllNodes(hasContentDescription(d, substring = true)).run {
        // Waits up to 10 s for at least one match, then clicks the last index (size - 1). With two
        // matches it taps index 1.
        ui.waitUntil(10_000) { fetchSemanticsNodes().isNotEmpty() }; get(fetchSemanticsNodes().size - 1).performClick()
    }
    /**
     * Keeps only POST arrivals on camino, so GETs that load the same path don't count as votes or
     * uploads.
     */
    private fun posts(camino: String) = llegadas(camino).filter { it.metodo == "POST" }
    /**
     * Each vote is kept as raw JSON text: a number prints as 1 or 0 without quotes, and a missing
     * voto becomes "null".
     */
    private fun votos() = posts("api/movil/esqui/escuelas").map { it.json["voto"].toString() }

    @Test fun escuelaVotoMarcaYRegistroDeFichas() {
        desdeSierraNevada("Escuelas")
        pulsar("Escuela Pradollano")
        hay("Ski lessons")
        // The description carries the current count, and the substring match ignores the rest of
        // the label.
        icono("Like, 0")
        // Exactly one POST with voto 1 must have arrived. A duplicate send would lengthen the list
        // and make the wait time out.
        ui.waitUntil(10_000) { votos() == listOf("1") }
        // Voting up again takes the vote back.
        icono("Like, 1")
        ui.waitUntil(10_000) { votos() == listOf("1", "0") }
        icono("Been there")
        // heEstado is compared as JSON text, so only a boolean true matches, not the string
        // "true".
        ui.waitUntil(10_000) { posts("api/movil/esqui/escuelas").any { it.json["heEstado"].toString() == "true" } }
        // The log goes out in one batch 15 s later: one "arriba", none for the vote taken back.
        ui.waitUntil(25_000) { llegadas("api/movil/esqui/fichas").isNotEmpty() }
        // All batches are flattened, so the counts cover every fichas request that arrived.
        // negocio is compared with its quotes because toString on a JSON string keeps them.
        val acciones = llegadas("api/movil/esqui/fichas").flatMap { (it.json["eventos"] as JsonArray).map { e -> e as JsonObject } }
            .filter { it["negocio"].toString() == "\"e2\"" }.map { it["accion"].toString().trim('"') }
        // count == 1 rather than a contains check, so a second arriba fails the test.
        assertEquals(1, acciones.count { it == "arriba" })
        assertTrue("heEstado" in acciones)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun unaFotoDeLaGaleriaSeSubeALaEscuela() {
        desdeSierraNevada("Escuelas")
        pulsar("Escuela Pradollano")
        pulsar("Upload photo"); pulsar("Choose from library")
        elegirFotos(1)
        esperarQue { posts("api/movil/esqui/fotos").isNotEmpty() }
        // Only the escuela: prefix of sitio is checked, not what follows it. The !! fails the test
        // if sitio is absent.
        assertTrue(posts("api/movil/esqui/fotos")[0].consulta["sitio"]!!.startsWith("escuela:"))
    }

    // A finished upload reloads the shop; with that reload failing, the shown shop stays.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun unaFotoSubidaConLaRecargaFallidaDejaLaTienda() {
        desdeSierraNevada("Alquiler")
        pulsar("Alquiler Pradollano")
        hay("Upload photo")
        // Registered after the shop has loaded, so only later GETs of alquiler get the 500.
        Servidor.get("api/movil/esqui/alquiler") { fallo(500, "Sin red") }
        pulsar("Upload photo"); pulsar("Choose from library")
        elegirFotos(1)
        // More than one arrival means the reload after the upload was tried and answered with the
        // failure.
        esperarQue { llegadas("api/movil/esqui/alquiler").size > 1 }
        hay("Upload photo")
    }

    @Test fun eventoFavoritoYPropuesta() {
        desdeSierraNevada("Eventos")
        hay("Descenso de antorchas")
        icono("Add to favourites")
        esperarLlegada("api/movil/esqui/eventos/favorito")
        pulsar("Add event")
        campo("Title").performTextInput("A")
        campo("Run, area or spot").performTextInput("Pradollano")
        pulsar("Send")
        // A one-letter title is refused on the phone: the hint shows and no POST to eventos is
        // made.
        hay("Give it a title.")
        assertTrue(posts("api/movil/esqui/eventos").isEmpty())
        campo("Title").performTextReplacement("Fiesta de la nieve")
        pulsar("Send")
        ui.waitUntil(10_000) { posts("api/movil/esqui/eventos").isNotEmpty() }
        hay("Fiesta de la nieve")
        // favorito is compared as JSON text, so it must be the boolean true.
        assertEquals("true", llegadas("api/movil/esqui/eventos/favorito")[0].json["favorito"].toString())
    }
}
