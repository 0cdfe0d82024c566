/*
 * Robolectric tests for the people side of friends: requests, followers, search by name and phone,
 * the address book and invite codes. Each test opens the friends screen, drives it by visible text
 * and checks the actions recorded under api/movil/amigos. Agenda is a read-only ContentProvider
 * standing in for the phone's contacts. It is registered under ContactsContract.AUTHORITY only in
 * the address-book test, which also grants READ_CONTACTS.
 */
package com.belradex.fitxo

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** La gente: solicitudes, seguidores y búsqueda, por teléfono y agenda, código de invitación. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AmigosGenteTest : PruebaFitXO() {
    /**
     * The first node that accepts text input on screen.
     */
    private fun campoTexto() = ui.onAllNodes(hasSetTextAction())[0]

    /**
     * Accepting a request first shows the community rules, then moves on to the next request; Not
     * now leaves and records the view.
     */
    @Test fun laSolicitudSeAceptaTrasLasNormasPasaALaSiguienteYAhoraNoVuelve() {
        abrirAmigos(solicitudes = true)
        hay("FRIEND REQUEST"); hay("Ana López")
        pulsar("Accept friend request")
        hay("Normas de la comunidad"); pulsar("Accept and continue")
        esperarLlegada("api/movil/amigos", "aceptar")
        hay("Jorge Martín")
        // Accepting the rules sends its own "normas" action besides "aceptar".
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
        // Takes the last clickable node whose text is exactly "Following".
        ui.onAllNodes(hasText("Following") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        hay("Unfollow"); pulsar("Unfollow ")
        esperarLlegada("api/movil/amigos", "dejarDeSeguir")
    }

    /**
     * A name search sends q=sofia; following and requesting friendship are separate actions, after
     * which the icon shows the request as pending.
     */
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

    /**
     * A number on FitXO leads to a friend request after the rules; an unknown number offers an
     * invite.
     */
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

    /** The address book as the phone holds it: a row per phone or address, the contact's name in display_name (an address's data4 is its own label). */
    class Agenda : ContentProvider() {
        /**
         * Each row holds a contact id, a display name, the data Uri it belongs to, and the number
         * or address.
         */
        private val filas = listOf(arrayOf<Any>(1L, "Martita", Phone.CONTENT_URI, "+34 612 345 678"), arrayOf<Any>(2L, "Ana L", Phone.CONTENT_URI, "655443322"),
            arrayOf<Any>(3L, "Luis", Email.CONTENT_URI, "luis@fitxo.test"))
        override fun onCreate() = true
        /**
         * Returns only rows whose Uri matches the one queried, with columns filled in by
         * projection name; any other column is null. Email's address column has the same name as
         * Phone.NUMBER, so addresses come back through that branch. The projection must not be
         * null.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(p).apply {
            filas.filter { it[2] == uri }.forEach { f -> addRow(p!!.map { when (it) { Phone.CONTACT_ID -> f[0]; ContactsContract.Contacts.DISPLAY_NAME -> f[1]; Phone.NUMBER -> f[3]; else -> null } }) }
        }
        /**
         * Only queries are answered; inserts, updates and deletes change nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Opening the contacts screen three times sends exactly one address-book request per opening,
     * and shows matches under their address-book names.
     */
    @Test fun laAgendaMandaLosHashesUnaVezPorAperturaYMuestraQuienEstaConSuNombreDeAgenda() {
        Robolectric.setupContentProvider(Agenda::class.java, ContactsContract.AUTHORITY)
        shadowOf(c as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        abrirAmigos()
        repeat(3) { vez ->
            pulsar("Add friends"); pulsar("From your contacts")
            hay("In your contacts: Martita"); hay("In your contacts: Luis")
            assertTrue(no("Couldn't search your contacts"))
            // On the first pass (vez 0) one request has been sent, on the second two, and so on.
            assertEquals(vez + 1, llegadas("api/movil/amigos", "agenda").size)
            pulsar("Luis Pérez")
            hay("Madrid")
            actividad!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        assertEquals(3, llegadas("api/movil/amigos", "agenda").size)
        // The "+34 612 345 678" entry is not sent as written: the request body has no '+' at all.
        assertTrue(llegadas("api/movil/amigos", "agenda")[0].cuerpo.none { it == '+' })
    }

    /**
     * An invite-code route shows the inviter and makes friends; an unknown code is reported.
     */
    @Test fun elCodigoDeInvitacionMuestraQuienInvitaYHaceAmigos() {
        nuevoProcesoAmigos()
        arrancar(YO, "/amigo/SOFIA")
        hay("Sofía Ruiz"); hay("Invites you to FitXO")
        pulsar("Become friends")
        esperarLlegada("api/movil/pantalla", "amigoPorCodigo")
        hay("Their running records")
        enlace("fitos://amigo/NADIE")
        hay("That invite code doesn't exist.")
    }
}
