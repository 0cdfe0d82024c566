package com.belradex.fitxo

import java.net.URLEncoder

/*
 * Las vistas del muro: amigos, ciudad y comunidad.
 */
enum class VistaMuro(val clave: String, val es: String, val en: String) {
    AMIGOS("amigos", "Amigos", "Friends"),
    CIUDAD("ciudad", "Mi ciudad", "My city"),
    COMUNIDAD("comunidad", "Comunidad", "Community");

    /** Ruta del muro; null para AMIGOS sin [antes]. */
    fun ruta(antes: String?): String? {
        // AMIGOS has no route without a cursor. The other views load without one.
        if (this == AMIGOS && antes.isNullOrEmpty()) return null
        var p = "api/movil/amigos?vista=$clave"
        if (!antes.isNullOrEmpty()) {
            // The cursor is URL-encoded so characters like & or + cannot break the query.
            p += "&antes=" + URLEncoder.encode(antes, "UTF-8")
        }
        return p
    }
}
