// Servidor de prueba: la cuenta (entrar, registro, confirmación, olvido, Google, consentimiento de
// salud, perfil, idioma, avisos push y cierres), con las claves que leen CuentaLogica, CuentaGoogle,
// HealthConnectConsentimiento, CuentaIdioma, MiPerfil, AvisosPush y Cierres.
package com.belradex.fitxo.servidor

import java.util.Base64
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Segundos entre dos correos de confirmación. */
private const val ESPERA = 60

internal fun Servidor.cuenta() {
    // Las cuentas de la semilla: confirmadas, con la salud aceptada salvo que digan otra cosa.
    (semilla["usuarios"] as? List<*>)?.forEach { e ->
        val j = e as JsonObject
        val u = crearUsuario(j.s("email")!!, j.s("password"), null)
        u.confirmado = j.texto("confirmado") != "false"
        u.saludAceptada = j.texto("saludAceptada") != "false"
        (j["perfil"] as? JsonObject)?.let { u.perfil += it }
    }
    val pases = mutableMapOf<String, Usuario>()

    fun en(p: Peticion, es: String, ing: String) = if (p.en) ing else es
    fun esperar(u: Usuario) = maxOf(0, ESPERA - ((System.currentTimeMillis() - u.enviado) / 1000).toInt())
    fun mandarConfirmacion(u: Usuario) { u.enviado = System.currentTimeMillis(); correos += u.email to "confirmar" }
    fun pendiente(u: Usuario) = ok("pendiente" to "confirmar", "email" to u.email, "esperar" to esperar(u))
    /** Dentro: clave nueva; sin el consentimiento de salud, avisa con saludPendiente. */
    fun dentro(u: Usuario) = ok("clave" to nuevaClave(u), "saludPendiente" to (if (u.saludAceptada) null else true))

    post("api/movil/login", sesion = false) { p ->
        val u = usuario(p.s("email").orEmpty())
        if (u == null || u.password == null || u.password != p.s("password"))
            return@post fallo(401, en(p, "Correo o contraseña incorrectos.", "Wrong email or password."))
        when {
            !u.confirmado -> pendiente(u)
            !u.saludAceptada -> ok("pase" to UUID.randomUUID().toString().also { pases[it] = u }, "faltaSalud" to true)
            else -> dentro(u)
        }
    }

    post("api/movil/registro", sesion = false) { p ->
        val email = p.s("email").orEmpty().trim()
        val clave = p.s("password").orEmpty()
        if (usuario(email) != null)
            return@post fallo(409, en(p, "Ya hay una cuenta con este correo.", "There's already an account with this email."), "codigo" to "existe")
        if (!email.contains('@') || clave.length < 8)
            return@post fallo(400, en(p, "Revisa el correo y la contraseña (mínimo 8 caracteres).", "Check the email and the password (at least 8 characters)."))
        val u = crearUsuario(email, clave, p.r)
        mandarConfirmacion(u)
        ok("pendiente" to "confirmar", "email" to u.email, "esperar" to ESPERA)
    }

    post("api/movil/registro/reenviar", sesion = false) { p ->
        val u = usuario(p.s("email").orEmpty()) ?: return@post fallo(404, en(p, "No hay ninguna cuenta con ese correo.", "There's no account with that email."))
        if (u.confirmado) return@post fallo(409, en(p, "Este correo ya está confirmado.", "This email is already confirmed."))
        val falta = esperar(u)
        if (falta == 0) mandarConfirmacion(u)
        ok("esperar" to falta)
    }

    post("api/movil/registro/cambiar", sesion = false) { p ->
        val u = usuario(p.s("email").orEmpty()) ?: return@post fallo(404, en(p, "No hay ninguna cuenta con ese correo.", "There's no account with that email."))
        if (u.password != p.s("password")) return@post fallo(401, en(p, "La contraseña no coincide.", "The password doesn't match."))
        if (u.confirmado) return@post fallo(409, en(p, "Esta cuenta ya está confirmada.", "This account is already confirmed."))
        val nuevo = p.s("nuevo").orEmpty().trim().lowercase()
        if (usuario(nuevo) != null)
            return@post fallo(409, en(p, "Ya hay una cuenta con este correo.", "There's already an account with this email."), "codigo" to "existe")
        usuarios.remove(u.email)
        u.email = nuevo
        u.perfil["email"] = JsonPrimitive(nuevo)
        usuarios[nuevo] = u
        mandarConfirmacion(u)
        pendiente(u)
    }

    post("api/movil/olvido", sesion = false) { p ->
        // Misma respuesta exista o no la cuenta; el correo solo sale si existe.
        usuario(p.s("email").orEmpty())?.let { correos += it.email to "olvido" }
        ok()
    }

    get("api/movil/google", sesion = false) { _ ->
        val id = (semilla["google"] as? JsonObject)?.s("clientId")
        ok("disponible" to (id != null), "clientId" to id)
    }

    post("api/movil/google", sesion = false) { p ->
        // El pase de Google es un JWT: se lee su carga (email, nonce, name) y el nonce debe coincidir.
        val carga = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(p.s("token")!!.split('.')[1]))).jsonObject
        }.getOrNull()
        val email = carga?.s("email")
        if (email == null || carga.s("nonce") != p.s("nonce"))
            return@post fallo(401, en(p, "Google no ha podido confirmarlo.", "Google couldn't confirm it."))
        val u = usuario(email) ?: crearUsuario(email, null, p.r).also { n ->
            carga.s("name")?.let { n.perfil["nombre"] = JsonPrimitive(it) }
        }
        u.confirmado = true
        dentro(u)
    }

    post("api/movil/salud-consentimiento", sesion = false) { p ->
        val pase = p.s("pase")
        val u = if (pase != null) pases.remove(pase) else p.usuario
        when {
            u == null && pase != null -> fallo(403, en(p, "El pase ha caducado. Vuelve a entrar.", "The pass has expired. Sign in again."))
            u == null -> fallo(401, en(p, "La sesión ha caducado.", "Your session has expired."))
            p.json.texto("acepta") != "true" -> fallo(400, en(p, "Hace falta aceptarlo para seguir.", "You need to accept it to continue."))
            else -> {
                u.saludAceptada = true
                if (pase != null) ok("clave" to nuevaClave(u)) else ok("ok" to true)
            }
        }
    }

    get("api/movil/perfil") { p -> ok(JsonObject(p.yo.perfil)) }

    post("api/movil/push") { p ->
        val ficha = p.s("token")?.takeIf { it.isNotBlank() } ?: return@post fallo(400, "Falta la ficha.")
        p.yo.fichasPush += ficha
        ok("ok" to true)
    }

    post("api/movil/cierres") { p ->
        p.yo.cierres += p.json
        ok()
    }

    // ── Acciones de api/movil/pantalla que tocan la cuenta ──

    accion("idioma.guardar") { p, c ->
        val i = c.s("idioma")?.takeIf { it == "es" || it == "en" } ?: return@accion fallo(400, en(p, "Idioma no válido.", "Invalid language."))
        p.yo.perfil["idiomaApp"] = JsonPrimitive(i)
        if (c.s("voz") == "1") p.yo.perfil["idiomaVoz"] = JsonPrimitive(i)
        ok("ok" to true)
    }

    accion("idiomaVoz.guardar") { p, c ->
        val i = c.s("idioma")?.takeIf { it == "es" || it == "en" || it == "auto" } ?: return@accion fallo(400, en(p, "Idioma no válido.", "Invalid language."))
        p.yo.perfil["idiomaVoz"] = JsonPrimitive(i)
        ok("ok" to true)
    }

    accion("unidades.guardar") { p, c ->
        val antes = p.yo.perfil["unidades"] as? JsonObject ?: JsonObject(emptyMap())
        val peso = c.s("peso")?.takeIf { it == "kg" || it == "lb" } ?: antes.s("peso")
        val dist = c.s("distancia")?.takeIf { it == "km" || it == "mi" } ?: antes.s("distancia")
        p.yo.perfil["unidades"] = obj("peso" to peso, "distancia" to dist)
        ok("ok" to true)
    }

    accion("perfil.guardar") { p, c ->
        val nombre = c.s("name").orEmpty().trim()
        if (nombre.length < 2) return@accion fallo(400, en(p, "El nombre no puede quedarse vacío.", "The name can't be empty."))
        val nacimiento = c.s("birthDate").orEmpty()
        if (nacimiento.isNotEmpty() && !Regex("\\d{4}-\\d{1,2}-\\d{1,2}").matches(nacimiento))
            return@accion fallo(400, en(p, "La fecha de nacimiento no es válida.", "The birth date isn't valid."))
        val cm = c.s("heightCm")?.toDoubleOrNull()
            ?: c.s("alturaPies")?.toDoubleOrNull()?.let { ft -> (ft * 12 + (c.s("alturaPulgadas")?.toDoubleOrNull() ?: 0.0)) * 2.54 }
        val max = (p.yo.perfil["apodoMax"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 30
        p.yo.perfil += obj(
            "nombre" to nombre, "apodo" to c.s("apodo").orEmpty().take(max),
            "instagram" to c.s("instagram").orEmpty().trim().removePrefix("@"),
            "sexo" to c.s("sex")?.takeIf { it == "m" || it == "f" }.orEmpty(), "nacimiento" to nacimiento,
        )
        if (cm != null && cm > 0) p.yo.perfil["alturaCm"] = JsonPrimitive((cm * 10).roundToInt() / 10.0)
        else p.yo.perfil.remove("alturaCm")
        ok("ok" to true)
    }
}
