// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory key
// store and an AES key generator, enough for EncryptedSharedPreferences (Sesion) to run here.
// Registered by the start and by the tests; not part of the app.
package com.belradex.fitxo.anfitrion

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AlmacenClavesAndroid {
    /**
     * Keys are held only in this process's memory, unlike the device's keystore, so they are lost
     * when the JVM exits.
     */
    private val claves = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyGenerator.AES", Generador::class.java.name)
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call rather than the time the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in claves) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { claves[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in claves
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = alias in claves
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generador : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read from the spec; its purposes, block modes and
            // user-authentication limits are not enforced, as they would be on a device.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }

        override fun engineGenerateKey(): SecretKey {
            val clave = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            alias?.let { claves[it] = clave }
            return clave
        }
    }
}
