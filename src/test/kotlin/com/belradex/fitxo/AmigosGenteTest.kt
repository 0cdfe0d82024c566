package com.belradex.fitxo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.annotation.Config

/** La gente: solicitudes (A3), seguidores y búsqueda (A5), por teléfono y agenda (A2), código de invitación (A10). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosGenteTest : PruebaFitXO() {
    private fun campoTexto() = ui.onAllNodes(hasSetTextAction())[0]

    @Test fun laSolicitudSeAceptaTrasLasNormasPasaALaSiguienteYAhoraNoVuelve() {
        abrirAmigos(solicitudes = true)
        hay("FRIEND REQUEST"); hay("Ana López")
        pulsar("Accept friend request")
        hay("Normas de la comunidad"); pulsar("Accept and continue")
        esperarLlegada("api/movil/amigos", "aceptar")
        hay("Jorge Martín")
        assertTrue(llegadas("api/movil/amigos", "normas").isNotEmpty())
        pulsar("Not now")
        hay("Add friends")
        esperarLlegada("api/movil/amigos/solicitudes", "vista")
    }

    @Test fun seguirDeVueltaYDejarDeSeguirConConfirmacion() {
        abrirAmigos()
        pulsar("Followers")
        hay("Followers (3)"); hay("Sofía Ruiz")
        pulsar("Follow back")
        esperarLlegada("api/movil/amigos", "seguir")
        pulsar("Following (")
        hay("Carlos Díaz")
        ui.onAllNodes(hasText("Following") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        hay("Unfollow"); pulsar("Unfollow ")
        esperarLlegada("api/movil/amigos", "dejarDeSeguir")
    }

    @Test fun buscarPorNombreSigueYPideAmistad() {
        abrirAmigos()
        pulsar("Add friends"); pulsar("Search FitXO")
        hay("People you may know")
        campoTexto().performTextInput("sofia")
        hay("Sofía Ruiz")
        pulsar("Follow")
        esperarLlegada("api/movil/amigos", "seguir")
        pulsarIcono("Send Sofía Ruiz a friend request")
        esperarLlegada("api/movil/amigos", "solicitar")
        pulsarIcono("Friend request to Sofía Ruiz pending")
        assertTrue(Servidor.recibidas.any { it.consulta["q"] == "sofia" })
    }

    @Test fun porTelefonoEncuentraOInvita() {
        abrirAmigos()
        pulsar("Add friends")
        campo("Their phone").performTextInput("655 443 322")
        pulsar("Search")
        hay("Ana López"); pulsar("Accept")
        pulsar("Accept and continue")
        esperarLlegada("api/movil/amigos", "solicitar")
        campo("Their phone").performTextClearance(); campo("Their phone").performTextInput("600 000 000")
        pulsar("Search")
        hay("isn't on FitXO yet"); hay("Invite")
    }

    @Test fun elCodigoDeInvitacionMuestraQuienInvitaYHaceAmigos() {
        nuevoProcesoAmigos()
        arrancar(YO, "/amigo/SOFIA")
        hay("Sofía Ruiz"); hay("Invites you to FitXO")
        pulsar("Become friends")
        esperarLlegada("api/movil/pantalla", "amigoPorCodigo")
        hay("Sofía Ruiz")
        enlace("fitos://amigo/NADIE")
        hay("That invite code doesn't exist.")
    }
}
