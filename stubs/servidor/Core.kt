// Servidor de prueba: lo común de la app (ajustes, avisos, coach, bienvenida, mis datos, seguridad,
// conectar servicios, importar/exportar, foto del perfil y lo compartido), con las claves que leen
// PantallaGenerica, PantallaBienvenida, ConectarFuera, RutasApp, CampoArchivoPA, PerfilNativa y CompartidoA.
package com.belradex.fitxo.servidor

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Los servicios que se pueden conectar desde Ajustes › IA e integraciones. */
private val SERVICIOS = listOf("strava" to "Strava", "fitbit" to "Fitbit", "withings" to "Withings")

private fun filas(vararg f: JsonObject?) = JsonArray(f.filterNotNull())
private fun seccion(rotulo: String?, vararg f: JsonObject?) = obj("rotulo" to rotulo, "filas" to filas(*f))
private fun documento(titulo: String, vararg s: JsonObject, subtitulo: String? = null) =
    ok(obj("titulo" to titulo, "subtitulo" to subtitulo, "secciones" to JsonArray(s.toList())))
private fun linea(t: String, tono: String? = null) = obj("tipo" to "texto", "texto" to t, "tono" to tono)
private fun boton(t: String, ruta: String? = null, accion: Any? = null, sf: String? = null, estilo: String? = null, okTexto: String? = null) =
    obj("tipo" to "boton", "texto" to t, "ruta" to ruta, "accion" to accion, "sf" to sf, "estilo" to estilo, "ok" to okTexto)
private fun accionObj(nombre: String) = obj("nombre" to nombre)

@Suppress("UNCHECKED_CAST")
private fun <T> Usuario.lista(k: String) = datos.getOrPut(k) { mutableListOf<T>() } as MutableList<T>

/** Deja un aviso al usuario (otras áreas también pueden usarlo). */
fun Usuario.avisar(texto: String, ruta: String? = null) {
    lista<JsonObject>("avisos") += obj("texto" to texto, "ruta" to ruta, "leido" to false)
}

internal fun Servidor.core() {
    // Los avisos de la semilla.
    (semilla["usuarios"] as? List<*>)?.forEach { e ->
        val j = e as JsonObject
        (j["avisos"] as? JsonArray)?.forEach { a -> usuario(j.s("email")!!)?.avisar((a as JsonObject).s("texto")!!, a.s("ruta")) }
    }
    fun t(p: Peticion, es: String, en: String) = if (p.en) en else es
    val estados = mutableMapOf<String, Pair<Usuario, String>>()

    pagina("/ajustes") { p, ruta ->
        if (ruta.substringBefore('?') != "/ajustes") return@pagina fallo(404, t(p, "No existe la pantalla $ruta", "There's no screen $ruta"))
        documento(t(p, "Ajustes", "Settings"),
            seccion(null,
                boton(t(p, "Mi perfil", "My profile"), "/ajustes/mi-perfil", sf = "person"),
                boton(t(p, "Mis datos", "My data"), "/ajustes/mis-datos", sf = "square.and.arrow.up"),
                boton(t(p, "Seguridad", "Security"), "/ajustes/seguridad", sf = "gearshape"),
                boton(t(p, "IA e integraciones", "AI and integrations"), "/ajustes/ia", sf = "sparkles"),
                boton("Health Connect", "/ajustes/health-connect", sf = "heart"),
                boton(t(p, "Comunidad", "Community"), "/ajustes/comunidad", sf = "person.2"),
                boton(t(p, "Privacidad", "Privacy"), "/privacidad", sf = "info"),
            ),
            subtitulo = p.yo.email)
    }

    pagina("/ajustes/ia") { p, _ ->
        val conectados = p.yo.lista<String>("conectados")
        val local = p.r.cabecera("X-FitOS-IA-Movil") == "1"
        documento(t(p, "IA e integraciones", "AI and integrations"),
            seccion(t(p, "Servicios", "Services"), *SERVICIOS.map { (k, nombre) ->
                if (k in conectados) linea("$nombre · " + t(p, "conectado ✓", "connected ✓"), "bien")
                else boton(t(p, "Conectar $nombre", "Connect $nombre"), "/conectar/$k", sf = "checkmark")
            }.toTypedArray()),
            seccion(t(p, "En el móvil", "On the phone"),
                if (local) boton(t(p, "Entreno con la IA del móvil", "Workout with the phone's AI"), "/entrenar/ia-musculos/local?minutos=45", sf = "sparkles")
                else linea(t(p, "La IA del móvil no está disponible en este teléfono.", "The phone's AI isn't available on this phone."))),
        )
    }

    pagina("/ajustes/mis-datos") { p, _ ->
        val importados = p.yo.lista<String>("importados")
        documento(t(p, "Mis datos", "My data"),
            seccion(t(p, "Exportar", "Export"), boton(t(p, "Descargar mis datos", "Download my data"), "/api/movil/exportar", sf = "square.and.arrow.up")),
            seccion(t(p, "Importar", "Import"),
                obj("tipo" to "formulario", "id" to "importar", "accion" to accionObj("datos.importar"), "texto" to t(p, "Importar", "Import"),
                    "ok" to t(p, "Importado.", "Imported."),
                    "campos" to JsonArray(listOf(obj("tipo" to "archivo", "nombre" to "archivo", "titulo" to t(p, "Fichero", "File"),
                        "nota" to t(p, "Un export de otra app (ZIP, CSV, GPX, FIT).", "An export from another app (ZIP, CSV, GPX, FIT)."))))),
                *importados.map { linea("✓ $it", "bien") }.toTypedArray()),
            seccion(null, boton(t(p, "Borrar mi cuenta", "Delete my account"), accion = accionObj("cuenta.borrar"), estilo = "peligro")),
        )
    }

    pagina("/ajustes/seguridad") { p, _ ->
        documento(t(p, "Seguridad", "Security"),
            seccion(t(p, "Contraseña", "Password"),
                if (p.yo.password == null) linea(t(p, "Entras con Google: no tienes contraseña.", "You sign in with Google: you have no password."))
                else obj("tipo" to "formulario", "accion" to accionObj("clave.cambiar"), "texto" to t(p, "Cambiar contraseña", "Change password"),
                    "ok" to t(p, "Contraseña cambiada.", "Password changed."),
                    "campos" to JsonArray(listOf(obj("tipo" to "texto", "nombre" to "actual", "titulo" to t(p, "Contraseña actual", "Current password")),
                        obj("tipo" to "texto", "nombre" to "nueva", "titulo" to t(p, "Contraseña nueva", "New password"),
                            "nota" to t(p, "Mínimo 8 caracteres", "At least 8 characters")))))),
        )
    }

    pagina("/avisos") { p, _ ->
        val avisos = p.yo.lista<JsonObject>("avisos")
        documento(t(p, "Avisos", "Notices"),
            seccion(null, *(if (avisos.isEmpty()) listOf(linea(t(p, "No tienes avisos.", "You have no notices.")))
                else avisos.reversed().map { a ->
                    val leido = a.texto("leido") == "true"
                    a.s("ruta")?.let { boton((if (leido) "" else "● ") + a.s("texto"), it) } ?: linea((if (leido) "" else "● ") + a.s("texto"))
                }).toTypedArray()),
            *(if (avisos.any { it.texto("leido") != "true" }) arrayOf(seccion(null, boton(t(p, "Marcar todo como leído", "Mark all as read"), accion = "avisos.leer"))) else emptyArray()),
        )
    }

    pagina("/coach") { p, _ ->
        val preguntas = p.yo.lista<String>("coach")
        val nombre = (p.yo.perfil["nombre"] as? JsonPrimitive)?.content.orEmpty().substringBefore(' ')
        documento("Coach",
            seccion(null, linea(if (nombre.isEmpty()) t(p, "Pregúntame por tu entreno, tu comida o tu descanso.", "Ask me about your training, your food or your rest.")
                else t(p, "Hola, $nombre. Pregúntame por tu entreno, tu comida o tu descanso.", "Hi, $nombre. Ask me about your training, your food or your rest."))),
            *(if (preguntas.isEmpty()) emptyArray() else arrayOf(seccion(t(p, "Tus preguntas", "Your questions"), *preguntas.map { linea(it) }.toTypedArray()))),
            seccion(null, obj("tipo" to "formulario", "accion" to accionObj("coach.preguntar"), "texto" to t(p, "Preguntar", "Ask"),
                "campos" to JsonArray(listOf(obj("tipo" to "texto", "nombre" to "pregunta", "titulo" to t(p, "Tu pregunta", "Your question")))))),
        )
    }

    pagina("/bienvenida") { p, _ ->
        val nombre = (p.yo.perfil["nombre"] as? JsonPrimitive)?.content.orEmpty()
        documento(if (nombre.isEmpty()) t(p, "Bienvenido", "Welcome") else t(p, "Hola, $nombre", "Hi, $nombre"),
            seccion(null,
                linea(t(p, "Salud: tu día, tu sueño y tu corazón.", "Health: your day, your sleep and your heart.")),
                linea(t(p, "Comida: lo que comes, con sus calorías.", "Food: what you eat, with its calories.")),
                linea(t(p, "Entrenar: gimnasio, GPS, clases y esquí.", "Train: gym, GPS, classes and skiing.")),
                linea(t(p, "Progreso y Amigos: tus marcas y tu gente.", "Progress and Friends: your records and your people."))),
        )
    }

    // ── Acciones ──

    accion("avisos.leer") { p, _ ->
        val avisos = p.yo.lista<JsonObject>("avisos")
        avisos.replaceAll { JsonObject(it + ("leido" to JsonPrimitive(true))) }
        ok("ok" to true)
    }
    accion("coach.preguntar") { p, c ->
        val q = c.s("pregunta")?.trim().orEmpty()
        if (q.isEmpty()) return@accion ok("error" to t(p, "Escribe tu pregunta.", "Type your question."))
        p.yo.lista<String>("coach") += q
        ok("ok" to true)
    }
    accion("datos.importar") { p, c ->
        val id = c.s("archivo").orEmpty()
        val nombre = (p.yo.datos["subidas"] as? Map<*, *>)?.get(id) as? String
            ?: return@accion ok("error" to t(p, "Elige antes el fichero.", "Choose the file first."))
        p.yo.lista<String>("importados") += nombre
        ok("ok" to true)
    }
    accion("clave.cambiar") { p, c ->
        when {
            c.s("actual") != p.yo.password -> ok("error" to t(p, "La contraseña actual no es esa.", "That isn't your current password."))
            c.s("nueva").orEmpty().length < 8 -> ok("error" to t(p, "La nueva necesita al menos 8 caracteres.", "The new one needs at least 8 characters."))
            else -> { p.yo.password = c.s("nueva"); ok("ok" to true) }
        }
    }
    accion("cuenta.borrar") { p, _ ->
        usuarios.remove(p.yo.email)
        claves.values.removeAll { it === p.yo }
        ok("abrir" to "/login")
    }
    accion("perfil.foto") { p, c ->
        val bytes = runCatching { Base64.getDecoder().decode(c.s("imagen")!!) }.getOrNull()
            ?: return@accion fallo(400, t(p, "La foto no se puede leer.", "The photo can't be read."))
        if (bytes.size > 25 * 1024 * 1024) return@accion fallo(413, t(p, "Pesa más de 25 MB.", "It's larger than 25 MB."))
        p.yo.datos["foto"] = bytes
        p.yo.perfil["foto"] = JsonPrimitive(true)
        ok("ok" to true)
    }
    accion("perfil.fotoQuitar") { p, _ ->
        p.yo.datos.remove("foto")
        p.yo.perfil["foto"] = JsonPrimitive(false)
        ok("ok" to true)
    }

    // ── Llamadas propias ──

    get("api/movil/perfil/foto") { p ->
        val b = p.yo.datos["foto"] as? ByteArray ?: return@get fallo(404, t(p, "No tienes foto.", "You have no photo."))
        Respuesta(200, b, "image/jpeg")
    }

    get("api/movil/conectar") { p ->
        val s = p.q("p")?.takeIf { k -> SERVICIOS.any { it.first == k } } ?: return@get fallo(404, t(p, "Ese servicio no existe.", "That service doesn't exist."))
        val estado = UUID.randomUUID().toString()
        estados[estado] = p.yo to s
        ok("url" to "$base/oauth/$s?state=$estado")
    }

    post("api/movil/conectar") { p ->
        val s = p.s("p").orEmpty()
        p.s("error")?.let { return@post ok("error" to t(p, "No has dado permiso a ${s.replaceFirstChar { it.uppercase() }}.", "You didn't give ${s.replaceFirstChar { it.uppercase() }} permission.")) }
        val e = estados.remove(p.s("state").orEmpty())
        if (e == null || e.first !== p.yo || e.second != s || p.s("code").isNullOrEmpty())
            return@post ok("error" to t(p, "La conexión ha caducado. Vuelve a intentarlo.", "The connection expired. Try again."))
        p.yo.lista<String>("conectados").let { if (s !in it) it += s }
        ok()
    }

    post("api/importar") { p ->
        if (p.r.cuerpo.isEmpty()) return@post fallo(400, t(p, "El fichero está vacío.", "The file is empty."))
        val nombre = java.net.URLDecoder.decode(p.r.cabecera("X-Nombre") ?: "fichero", "UTF-8")
        val id = UUID.randomUUID().toString()
        @Suppress("UNCHECKED_CAST")
        (p.yo.datos.getOrPut("subidas") { mutableMapOf<String, String>() } as MutableMap<String, String>)[id] = nombre
        ok("id" to id)
    }

    get("api/movil/exportar") { p ->
        val u = p.yo
        val datos = obj("perfil" to JsonObject(u.perfil), "avisos" to JsonArray(u.lista<JsonObject>("avisos")),
            "conectados" to JsonArray(u.lista<String>("conectados").map { JsonPrimitive(it) }),
            "importados" to JsonArray(u.lista<String>("importados").map { JsonPrimitive(it) }),
            "cierres" to JsonArray(u.cierres), "compartido" to JsonArray(u.lista<JsonObject>("compartido")))
        Respuesta(200, datos.toString().toByteArray(), "application/json")
    }

    post("api/movil/compartido") { p ->
        p.yo.lista<JsonObject>("compartido") += obj("destino" to p.s("destino"), "origen" to p.s("origen"), "cuando" to System.currentTimeMillis())
        ok("ok" to true)
    }
}
