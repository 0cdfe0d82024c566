/*
 * Covers getting into the account in several ways. These are email and password, bad input,
 * registering with email confirmation and a change of address, the neutral reset message, Google
 * sign-in with the health consent step, the language question for an English phone in Spain, and a
 * key revoked on the server. Each test starts from arrancar, sometimes with a key already stored
 * by Sesion.guardar. It then checks Sesion.dentro along with what Servidor recorded: requests,
 * mails sent and its users' state.
 */
package com.belradex.fitxo

import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belradex.fitxo.anfitrion.CuentaGoogleDePrueba
import com.belradex.fitxo.servidor.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CuentaTest : PruebaFitXO() {
    @Test fun entraConCorreoYClave() {
        arrancar()
        hay("Sign in to your account")
        entrar("prueba@fitxo.test", "Prueba123!")
        hay("Health")
        assertTrue(Sesion.dentro.value)
        val login = llegadas("api/movil/login").single()
        // The JSON element prints with its quotes, hence the trim before comparing.
        assertEquals("prueba@fitxo.test", login.json["email"].toString().trim('"'))
        // Later calls carry the key the stand-in gave.
        ui.waitUntil(10_000) { Servidor.recibidas.any { it.cabecera("Authorization")?.startsWith("Bearer ") == true } }
    }

    @Test fun claveMalaOCorreoSinDominioNoEntran() {
        arrancar()
        hay("Sign in to your account")
        entrar("prueba@fitxo.test", "Otra")
        hay("Wrong email or password.")
        assertFalse(Sesion.dentro.value)
        // Clearing the record makes the empty check below count only what the second attempt sent.
        Servidor.recibidas.clear()
        campo("Email").performTextClearance()
        // a@b is refused on the phone, and no login request follows.
        campo("Email").performTextInput("a@b")
        pulsar("Sign in")
        hay("Enter a valid email.")
        assertTrue(llegadas("api/movil/login").isEmpty())
    }

    @Test fun registroConfirmacionReenvioYCambioDeCorreo() {
        arrancar()
        pulsar("No account? Create one")
        hay("Create your account")
        campo("Email").performTextInput("nueva@fitxo.test")
        // abc rates Weak and Secreta123! rates Strong, both shown while typing.
        campo("New password").performTextInput("abc")
        hay("Weak")
        campo("New password").performTextClearance()
        campo("New password").performTextInput("Secreta123!")
        hay("Strong")
        pulsar("Create account")
        hay("Check your email")
        hay("nueva@fitxo.test")
        hay("Resend in")
        assertEquals(listOf("nueva@fitxo.test" to "confirmar"), Servidor.correos)
        // A new address while unconfirmed moves the account there.
        campo("New email").performTextClearance()
        campo("New email").performTextInput("otra@fitxo.test")
        pulsar("Change email")
        // The address change ends with the account held under the new email and none left under
        // the old one.
        ui.waitUntil(10_000) { Servidor.usuario("otra@fitxo.test") != null }
        // The app has the answer once the resend button's spinner is gone; a tap before it would be undone by it.
        hay("Resend in")
        assertNull(Servidor.usuario("nueva@fitxo.test"))
        // Confirmed from the e-mail link, the account signs in.
        Servidor.confirmar("otra@fitxo.test")
        pulsar("I've confirmed it: sign in")
        pulsar("Sign in")
        hay("Health")
    }

    @Test fun contrasenaOlvidadaDaElAvisoNeutro() {
        arrancar()
        hay("Sign in to your account")
        pulsar("Forgot your password?")
        hay("Type your email and we'll send you a link.")
        campo("Email").performTextInput("nadie@fitxo.test")
        pulsar("Forgot your password?")
        hay("If there's an account with that email")
        assertEquals(1, llegadas("api/movil/olvido").size)
        // An unknown address gets the same message, one olvido request and no mail.
        assertTrue(Servidor.correos.isEmpty())
    }

    @Test fun entraConGoogleYAceptaLaSalud() {
        // This value outlives the test; it sets which Google account sign-in finds.
        CuentaGoogleDePrueba.cuenta = "google@fitxo.test"
        arrancar()
        pulsar("Continue with Google")
        // A new Google account has not accepted health data yet: the consent step comes first.
        hay("Your health data")
        // With Google the session is already open at the consent step. In the password case below,
        // dentro stays false until Accept.
        assertTrue(Sesion.dentro.value)
        pulsar("Accept")
        hay("Friends")
        assertTrue(Servidor.usuario("google@fitxo.test")!!.saludAceptada)
        // Accepting also records consent on the phone, not only on the server.
        assertFalse(HealthConnectConsentimiento.falta(c))
    }

    @Test fun sinCuentaDeGoogleLoDice() {
        CuentaGoogleDePrueba.cuenta = null
        arrancar()
        pulsar("Continue with Google")
        hay("There's no Google account on this phone.")
        assertFalse(Sesion.dentro.value)
        // Puts the account back so later tests find one on the phone again.
        CuentaGoogleDePrueba.cuenta = "google@fitxo.test"
    }

    @Test fun alEntrarSinConsentimientoLoPideConElPase() {
        Servidor.usuario("prueba@fitxo.test")!!.saludAceptada = false
        arrancar()
        hay("Sign in to your account")
        entrar("prueba@fitxo.test", "Prueba123!")
        hay("Your health data")
        assertFalse(Sesion.dentro.value)
        pulsar("Accept")
        hay("Friends")
        assertTrue(Servidor.usuario("prueba@fitxo.test")!!.saludAceptada)
    }

    /**
     * The phone language is English and the region is Spain. The app offers Español before
     * sign-in, and the pick is saved through idioma.guardar after login.
     */
    @Config(qualifiers = "en-rES")
    @Test fun enEspanaConElMovilEnInglesPreguntaElIdioma() {
        arrancar()
        hay("Español")
        pulsar("Español")
        hay("Entra en tu cuenta")
        campo("Correo").performTextInput("prueba@fitxo.test")
        campo("Contraseña").performTextInput("Prueba123!")
        pulsar("Entrar")
        esperarLlegada("api/movil/pantalla", "idioma.guardar")
        assertEquals("es", Idioma.actual(c))
    }

    @Test fun unaClaveRevocadaDevuelveAlLogin() {
        val clave = Servidor.abrirSesion("prueba@fitxo.test")
        Sesion.guardar(c, clave)
        // With a key stored directly, the app opens on settings without a sign-in. Revoking the
        // key on the server sends the next call back to the login screen.
        arrancar(ruta = "/ajustes")
        hay("Settings")
        Servidor.revocar(clave)
        pulsar("My profile")
        hay("Sign in to your account")
        assertFalse(Sesion.dentro.value)
    }
}
