/*
 * Robolectric Compose tests of a friend's records, the "You vs" comparison and the Challenges
 * view. Those screens load through the generic api/movil/pantalla endpoint, so the tests check the
 * "ruta" of each GET as well as the text that appears.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Récords y «Tú vs» de un amigo, y los retos con las fichas de Comunidad. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosRetosTest : PruebaFitXO() {
    /**
     * Lists the "ruta" query of each GET to api/movil/pantalla in the order they arrived, with an
     * empty string where a request had none.
     */
    private fun pantallas() = Servidor.recibidas.filter { it.camino == "api/movil/pantalla" && it.metodo == "GET" }.map { it.consulta["ruta"].orEmpty() }

    @Test fun tuVsUnAmigoYSusRecordsDeCorrer() {
        abrirAmigos(); hay("Vuelta al Retiro")
        ui.onAllNodes(hasClickAction() and hasText("Marta Gil")).onFirst().performClick()
        pulsar("Their running records")
        hay("Marta Gil's records"); hay("10.2 km")
        // The records route names the friend in "de" and ends with the sport, "que=correr".
        assertTrue(pantallas().any { it.startsWith("/progreso/amigos/records?de=") && it.endsWith("que=correr") })
        pulsarIcono("Back")
        pulsar("You vs Marta")
        hay("Longest"); hay("You: ")
        assertTrue(pantallas().any { it.startsWith("/progreso/amigos/comparar?de=") })
    }

    @Test fun losRetosMuestranComunidadYAceptarUnaInvitacionLaQuita() {
        abrirAmigos()
        pulsar("Challenges")
        hay("Racha de 14 días"); bajarA("Bingo deportivo"); bajarA("Tu semana")
        bajarA("Accept “Marta y tú"); pulsar("Accept “Marta y tú")
        // Accepting an invitation joins the challenge through the "reto.unirse" action, and the
        // invitation leaves the list.
        esperarLlegada("api/movil/pantalla", "reto.unirse")
        ui.waitUntil(10_000) { no("Accept “Marta y tú") }
        bajarA("Racha de 14 días"); pulsar("Join")
        // Joining a community challenge sends a second "reto.unirse", after which the button
        // offers to leave.
        ui.waitUntil(10_000) { llegadas("api/movil/pantalla", "reto.unirse").size == 2 }
        hay("Leave the challenge")
    }
}
