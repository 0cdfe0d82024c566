/*
 * Tests Sesion under Robolectric: a saved key reads back, iniciar sets the signed-in flag from it,
 * and caducada clears both the key and the flag only while a key is stored.
 */
package com.belradex.fitxo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SesionTest : PruebaFitXO() {
    @Test fun laClaveGuardadaSobreviveYSeCaducaUnaVez() {
        Sesion.guardar(c, "k-123")
        assertEquals("k-123", Sesion.clave(c))
        Sesion.dentro.value = false
        // The flag is reset first so that the assertion below shows iniciar itself set it from the
        // stored key.
        Sesion.iniciar(c)
        assertTrue(Sesion.dentro.value)

        Sesion.caducada(c)
        assertNull(Sesion.clave(c))
        assertFalse(Sesion.dentro.value)

        // A second expiry with no key stored leaves the state alone.
        Sesion.dentro.value = true
        Sesion.caducada(c)
        assertTrue(Sesion.dentro.value)
    }
}
