package com.belradex.fitxo

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * La parte NO visual de la CUENTA: descifra lo que manda el servidor y hace las
 * llamadas de registro y login, sin saber nada de cómo lo pinta cada diseño.
 *
 *  - respuesta: descifra QUÉ PASA de lo que ha mandado el servidor (un error, una
 *    clave, un correo pendiente de confirmar, un aviso de salud…).
 *  - CuentaLogica.* + respuesta() → registro y login por correo o con Google.
 */
object CuentaLogica {

    sealed class Respuesta {
        /** Dentro. `clave` es la que se guarda. */
        data class Clave(val clave: String) : Respuesta()
        /** Dentro, pero con el consentimiento de salud pendiente. */
        data class ClaveSinSalud(val clave: String) : Respuesta()
        /** El correo está pendiente de confirmar; `esperar` son los segundos que manda el servidor. */
        data class Pendiente(val email: String, val esperar: Int) : Respuesta()
        /** Falta el consentimiento de salud; `pase` sirve para aceptarlo. */
        data class FaltaSalud(val pase: String) : Respuesta()
        /** Ya hay cuenta con ese correo. */
        data class Existe(val mensaje: String) : Respuesta()
        /** La cuenta existe pero el correo aún no está confirmado. */
        data class SinConfirmar(val mensaje: String) : Respuesta()
        /**
         * Anything else. `mensaje` is ready to show, in the language chosen by `en`.
         */
        data class Error(val mensaje: String) : Respuesta()
    }

    /** La clave no puede salir con menos caracteres. */
    const val MINIMO_CLAVE = 8

    private fun JsonObject.entero(k: String): Int? {
        val p = this[k] as? JsonPrimitive ?: return null
        // Accepts numbers sent as decimals and truncates them, e.g. 30.7 becomes 30. Null when the
        // key is absent or not a primitive.
        return p.intOrNull ?: p.doubleOrNull?.toInt()
    }

    /**
     * Descifra QUÉ PASA de lo que ha mandado el servidor, sin saber nada de los
     * diseños.
     */
    fun respuesta(status: Int, o: JsonObject, en: Boolean = false): Respuesta {
        val err = o.s("error")?.takeIf { it.length > 0 }
        fun asPa(k: String) = o.s(k)?.takeIf { it.length > 0 }

        // Status 0 is reported as no connection, whatever the body holds.
        if (status == 0) {
            return Respuesta.Error(
                if (en) "No connection to the server. Try again."
                else "Sin conexión con el servidor. Inténtalo otra vez.")
        }
        // On 200 the order matters: a health pass comes first, then a pending email, then a key. A
        // reply carrying both "pase" and "clave" only becomes FaltaSalud when "faltaSalud" is
        // true; otherwise it falls through to the checks below.
        if (status == 200) {
            // "faltaSalud": falta el consentimiento de salud; llega un pase en vez de clave.
            asPa("pase")?.let { pase ->
                if (o.b("faltaSalud")) {
                    return Respuesta.FaltaSalud(pase)
                }
            }
            // El correo está pendiente de confirmar.
            val email = o.s("email")
            // A missing or negative wait becomes 0, so Pendiente never carries a negative
            // countdown.
            val esperar = maxOf(0, o.entero("esperar") ?: 0)
            if (o.s("pendiente") == "confirmar" && email != null) {
                return Respuesta.Pendiente(email, esperar)
            }
            // "clave" wins over "token". An empty one counts as missing and ends in the
            // unexpected-response error.
            val clave = o.s("clave") ?: o.s("token")
            if (clave != null && clave.length > 0) {
                val salud = o.b("saludPendiente")
                return if (salud) Respuesta.ClaveSinSalud(clave) else Respuesta.Clave(clave)
            }
            return Respuesta.Error(
                if (en) "Unexpected response from the server."
                else "Respuesta inesperada del servidor.")
        }
        // The "codigo" checks are only reached on non-200 replies. The server's own "error" text
        // is preferred over the local fallback.
        if (o.s("codigo") == "sin_confirmar") {
            return Respuesta.SinConfirmar(err
                ?: if (en) "You haven't confirmed your email yet."
                   else "Aún no has confirmado tu correo.")
        }
        if (o.s("codigo") == "existe") {
            return Respuesta.Existe(err
                ?: if (en) "There's already an account with this email."
                   else "Ya hay una cuenta con este correo.")
        }
        // Fallback example: status 500 with no error text gives "No he podido entrar (código
        // 500)."
        return Respuesta.Error(err
            ?: (if (en) "Couldn't sign in (code " else "No he podido entrar (código ") +
                status + ").")
    }

    /** ¿El texto parece un correo (con @ y un dominio con punto)? */
    fun correoValido(s: String): Boolean {
        val t = s.trim()
        // Trimmed first, so spaces around the address are accepted but any space inside it rejects
        // it.
        if (t.length > 200 || t.contains(" ")) return false
        val a = t.indexOf('@')
        if (a < 0) return false
        val usuario = t.substring(0, a)
        val dominio = t.substring(a + 1)
        if (usuario.isEmpty() || dominio.contains('@')) return false
        val punto = dominio.lastIndexOf('.')
        return punto > 0 && punto < dominio.length - 1
    }

    /** Fuerza de la CLAVE NUEVA: 0 vacía · 1 floja · 2 normal · 3 fuerte. */
    fun fuerza(c: String): Int {
        // Below MINIMO_CLAVE the mix of characters is ignored: 0 only when empty, 1 otherwise.
        if (c.length < MINIMO_CLAVE) return if (c.isEmpty()) 0 else 1
        var v = 0
        if (c.any { it.isLowerCase() }) v++
        if (c.any { it.isUpperCase() }) v++
        if (c.any { it.isDigit() }) v++
        if (c.any { !it.isLetter() && !it.isDigit() }) v++   // símbolos
        if (c.length >= 14 || (c.length >= 10 && v >= 3)) return 3
        if (v >= 2 || c.length >= 10) return 2
        return 1
    }

    /** Los textos del indicador de fuerza. */
    fun textoFuerza(n: Int, en: Boolean): String = (if (en)
        listOf("At least 8 characters", "Weak", "Fair", "Strong")
    else
        listOf("Mínimo 8 caracteres", "Floja", "Normal", "Fuerte"))[n.coerceIn(0, 3)]

    /** «Reenviar en m:ss» con los segundos que quedan. */
    fun textoEspera(segundos: Int, en: Boolean): String {
        // Negative input shows as 0:00. Example: 75 seconds gives "1:15".
        val s = maxOf(0, segundos)
        val mm = s / 60
        val ss = s % 60
        return "${if (en) "Resend in " else "Reenviar en "}$mm:${ss.toString().padStart(2, '0')}"
    }

    /** Cómo se llama este móvil: fabricante + modelo, recortado. */
    fun dispositivo(): String {
        val marca = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // Capped at 60 characters, whatever the manufacturer and model add up to.
        return "Android $marca ${Build.MODEL}".take(60)
    }

    // -- Llamadas al servidor -------------------------------------------------

    /** POST a `ruta` y descifra la respuesta. */
    private suspend fun post(c: Context, ruta: String, cuerpo: JsonObject): Respuesta {
        val r = Red.postCrudo(ruta, cuerpo)
        return respuesta(r.first, r.second, Idioma.en(c))
    }

    /** Entrar con correo + clave. */
    suspend fun entrarCorreo(c: Context, email: String, clave: String): Respuesta =
        post(c, "api/movil/login", Red.obj(
            "email" to email, "password" to clave, "dispositivo" to dispositivo(),
            "terminos" to true))

    /** Empezar el registro con el correo y la clave NUEVA. */
    suspend fun registrar(c: Context, email: String, clave: String): Respuesta =
        post(c, "api/movil/registro", Red.obj(
            "email" to email, "password" to clave, "dispositivo" to dispositivo()))

    /** Cambiar el correo mientras se confirma la cuenta nueva. */
    suspend fun cambiarCorreoAlta(c: Context, email: String, clave: String, nuevo: String): Respuesta =
        post(c, "api/movil/registro/cambiar", Red.obj(
            "email" to email, "password" to clave, "nuevo" to nuevo))

    /** Entrar con Google: manda el token y el nonce, descifra la respuesta igual que el correo. */
    suspend fun entrarGoogle(c: Context, pase: String, nonce: String): Respuesta =
        post(c, "api/movil/google", Red.obj(
            "token" to pase, "nonce" to nonce, "dispositivo" to dispositivo(),
            "terminos" to true, "salud" to false))

    /** Acepta el consentimiento de salud (contra el «pase»). Mismo descifrado. */
    suspend fun aceptarSalud(c: Context, pase: String): Respuesta =
        post(c, "api/movil/salud-consentimiento", Red.obj(
            "pase" to pase, "acepta" to true, "dispositivo" to dispositivo()))

    /**
     * Reenviar el código de confirmación. Devuelve los segundos de espera del
     * servidor si sale 200, o null si no; el diseño escoge sus textos.
     */
    suspend fun reenviarConfirmacion(email: String): Int? {
        val r = Red.postCrudo("api/movil/registro/reenviar", Red.obj("email" to email))
        // Null means the request failed. 200 without "esperar" gives 0.
        return if (r.first == 200) r.second.entero("esperar") ?: 0 else null
    }

    /**
     * Pedir el enlace para poner una clave NUEVA. Devuelve el mensaje a enseñar.
     */
    suspend fun olvidoClave(email: String, en: Boolean): String {
        val r = Red.postCrudo("api/movil/olvido", Red.obj("email" to email))
        // Any non-200 status is shown as a connection failure.
        if (r.first != 200) {
            return if (en) "No connection to the server. Try again."
                   else "Sin conexión con el servidor. Inténtalo otra vez."
        }
        return r.second.s("mensaje")
            ?: (if (en) "If there's an account with that email, we've sent you a link to set a new password."
                else "Si hay una cuenta con ese correo, te hemos mandado un enlace para poner una contraseña nueva.")
    }

    /**
     * Apunta si el consentimiento de Health Connect queda pendiente, guarda la
     * clave y sigue en segundo plano con el resto de la entrada.
     */
    fun terminar(c: Context, clave: String, saludPendiente: Boolean) {
        // The launched work outlives the caller, so only the application context is kept.
        val app = c.applicationContext
        HealthConnectConsentimiento.apuntar(app, saludPendiente)   // antes de Sesion
        Sesion.guardar(app, clave)
        // terminar returns as soon as the key is saved. These steps run afterwards in the
        // background.
        ambitoApp.launch {
            CuentaIdioma.mandarPendiente(app)
            AvisosPush.registrar(app)
            // La salud va aparte (consentimiento). Si no queda pendiente, arranca.
            if (!saludPendiente) HealthConnectSincronizar.alEntrar(app)
        }
    }
}

/**
 * Ámbito de duración de toda la app, para las corrutinas que lanzan los singletons a nivel de
 * proceso. Con `SupervisorJob`, el fallo de una corrutina hija no cancela a las demás.
 */
val ambitoApp: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
