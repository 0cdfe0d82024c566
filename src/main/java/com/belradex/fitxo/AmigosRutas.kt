/*
 * Maps a navigation path to its Amigos or Progreso screen: the part before "?" picks the branch,
 * and the decoded query supplies arguments such as "de" and "que", with defaults when they are
 * absent.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composable
import java.net.URLDecoder

/** El router de Amigos/Progreso: reparte cada ruta (sin su consulta) entre las
 *  pantallas de Amigos y las de Progreso; toda ruta sin pantalla propia cae en
 *  la pantalla genérica. */
@Composable
fun PantallaAmigosPorRuta(ruta: String, nav: Navegador) {
    val partes = ruta.substringBefore("?")
    // Pairs without "=" are dropped, and a repeated key keeps its last value, so "a?de=ana%20p&x"
    // gives {de="ana p"}.
    val q = ruta.substringAfter("?", "").split("&").mapNotNull {
        val sp = it.split("=", limit = 2)
        if (sp.size == 2) sp[0] to URLDecoder.decode(sp[1], "UTF-8") else null
    }.toMap()
    // The first matching branch wins, so prefix checks run before the exact ones.
    when {
        partes.startsWith("/amigos/perfil/") ->
            PantallaPerfilPA(partes.removePrefix("/amigos/perfil/"), nav)
        partes.startsWith("/amigos/solicitud/") ->
            PantallaSolicitudPA(partes.removePrefix("/amigos/solicitud/"), nav)
        partes.startsWith("/amigos/records/") ->
            PantallaRecordsAmigoPA(
                partes.removePrefix("/amigos/records/"),
                q["que"] ?: "gym",
                nav
            )
        // Without "de", this route falls through to the generic screen.
        partes == "/progreso/amigos/records" && q["de"] != null ->
            PantallaRecordsAmigoPA(q["de"]!!, q["que"] ?: "gym", nav)
        partes == "/progreso/amigos/comparar" && q["de"] != null ->
            PantallaRecordsAmigoPA(q["de"]!!, q["que"] ?: "gym", nav, true)
        partes == "/amigos/gente" ->
            PantallaGentePA(q["que"] ?: "seguidores", nav)
        partes == "/amigos/buscar" ->
            PantallaBuscarPA(nav)
        // Both spellings pass the same route to the screen.
        partes == "/progreso/retos" || partes == "/retos" ->
            PantallaRetosPA("/progreso/retos", nav)
        else ->
            PantallaGenerica(ruta, nav)
    }
}
