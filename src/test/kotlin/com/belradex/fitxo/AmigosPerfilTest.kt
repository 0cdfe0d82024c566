/*
 * Robolectric Compose tests of another person's profile in the Friends tab. perfil() opens the
 * profile from a wall entry and waits for the profile request. Each test then uses the "More
 * options" menu or the follow and friend buttons, and checks the accion field and body of the
 * api/movil/amigos requests the server recorded.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** El perfil de otra persona: su menú, seguir y pedir amistad, bloquear. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosPerfilTest : PruebaFitXO() {
    /**
     * perfil() scrolls the wall to the entry and taps the author's name. It waits for an amigos
     * request whose query carries "perfil", then for the entry to show on the profile.
     */
    private fun perfil(nombre: String, entrada: String) {
        abrirAmigos(); bajarA(entrada)
        ui.onAllNodes(hasClickAction() and hasText(nombre)).onFirst().performClick()
        esperarLlegada("api/movil/amigos"); ui.waitUntil(10_000) { Servidor.recibidas.any { it.consulta["perfil"] != null } }
        hay(entrada)
    }
    private fun menu(opcion: String) { pulsarIcono("More options"); pulsar(opcion) }

    @Test fun mejorAmigoOcultarYDenunciarDesdeSuMenu() {
        perfil("Marta Gil", "Vuelta al Retiro")
        menu("Add to best friends")
        esperarLlegada("api/movil/amigos", "mejorAmigo")
        // The menu now offers "Remove from best friends", which shows that the state flipped after
        // the request.
        pulsarIcono("More options"); hay("Remove from best friends"); pulsar("Report Marta Gil")
        hay("Report Marta Gil"); pulsar("Spam or advertising"); pulsar("Send report")
        esperarLlegada("api/movil/amigos", "denunciar")
        // The option "Spam or advertising" is sent as the reason "spam".
        assertEquals("\"spam\"", llegadas("api/movil/amigos", "denunciar")[0].json["motivo"].toString())
        esperarQue { no("Send report") }
        menu("Hide Marta Gil"); hay("Hide Marta Gil?")
        // An exact text match on a clickable node picks the confirm button, not the title, which
        // ends in "?".
        ui.onAllNodes(hasClickAction() and hasText("Hide Marta Gil")).onFirst().performClick()
        esperarLlegada("api/movil/amigos", "ocultarAmigo")
    }

    @Test fun bloquearDesdeElPerfilVuelveAlMuroSinSusEntradas() {
        perfil("Marta Gil", "Vuelta al Retiro")
        menu("Block Marta Gil"); hay("Block Marta Gil?")
        ui.onAllNodes(hasClickAction() and hasText("Block Marta Gil")).onFirst().performClick()
        esperarLlegada("api/movil/amigos", "bloquear")
        // Blocking from a profile returns to the wall, and the blocked person's entries disappear
        // from it.
        hay("Add friends")
        ui.waitUntil(10_000) { no("Vuelta al Retiro") }
    }

    @Test fun aQuienNoEsAmigoSeLePideAmistadYSeDejaDeSeguir() {
        perfil("Carlos Díaz", "Bici por la Casa de Campo")
        // For someone who is not a friend, the "Friends" button sends a friend request and the
        // button turns to "Pending".
        ui.onAllNodes(hasClickAction() and hasText("Friends")).onFirst().performClick()
        esperarQue { llegadas("api/movil/amigos", "solicitar").isNotEmpty() }
        hay("Pending")
        // "Following" asks for confirmation before unfollowing. Once confirmed, the button reads
        // "Follow" again.
        pulsar("Following")
        hay("Unfollow Carlos"); ui.onAllNodes(hasClickAction() and hasText("Unfollow Carlos")).onFirst().performClick()
        esperarLlegada("api/movil/amigos", "dejarDeSeguir")
        hay("Follow")
    }
}
