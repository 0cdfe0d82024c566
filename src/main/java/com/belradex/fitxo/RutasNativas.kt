package com.belradex.fitxo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/** Resuelve la ruta en las pantallas NATIVAS. Si la ruta aún no es nativa, cae a
 *  la pantalla genérica. */
@Composable
fun PantallaPorRuta(ruta: String, nav: Navegador) {
    // Branches are tried top to bottom and the first match wins, so a narrower route must sit
    // above any broader prefix that also matches it.
    when {
        // key(ruta) drops remembered state whenever the route string changes, even if only its
        // query differs, so each route starts fresh.
        EsquiPlano3DLogica.esRuta(ruta) -> key(ruta) { EsquiPlano3DRuta(ruta, nav) }                 // plano 2D→3D guiado
        // Checked before the recording screens so this prefix wins even if
        // EsquiGrabacionPantallas.esRuta would also accept it.
        ruta.startsWith("/entrenar/esqui/repeticion") -> key(ruta) { EsquiRepeticionRuta(ruta, nav) } // resumen post-grabación
        EsquiGrabacionPantallas.esRuta(ruta) -> key(ruta) { PantallaEsquiGrabacion(ruta, nav) }       // grabar/subir/calibrar vídeo
        // Comida nativa (Hoy / anotar comida / anotar suplemento / recetas).
        ruta.startsWith("/comida?") -> key(ruta) { val c = parametrosRuta(ruta); PestanaComida(nav, c["fecha"], c["vista"]) }
        ruta.startsWith("/comida/anadir") -> key(ruta) { ComidaAnadir(ruta, nav) }
        ruta.startsWith("/comida/suplementos") -> key(ruta) { ComidaSuplementos(ruta, nav) }
        ruta.startsWith("/comida/recetas/") -> key(ruta) { ComidaReceta(ruta, nav) }
        // A prefix match, so it also catches deeper paths and query variants under /entrenar/gym.
        ruta.startsWith("/entrenar/gym") -> key(ruta) { GymPantalla(ruta, nav) }
        // Detalle nativo de sesión.
        ruta.startsWith("/entrenar/sesion/") -> key(ruta) { SesionPantalla(ruta, nav) }
        // Historial nativo de sesiones.
        ruta == "/entrenar/historial" || ruta.startsWith("/entrenar/historial?") -> key(ruta) { EntrenarHistorial(ruta, nav) }
        // Core, Yoga, Pilates y Estiramientos comparten pantalla; "core" es la variante por defecto.
        ruta.substringBefore('?') in setOf("/entrenar/core", "/entrenar/yoga", "/entrenar/pilates", "/entrenar/estiramientos") ->
            key(ruta) { EntrenarCore(nav, ruta.substringBefore('?').removePrefix("/entrenar/").takeIf { it != "core" }) }
        // Not keyed: the query is ignored here, and changing it keeps this screen's remembered
        // state.
        ruta.substringBefore('?') == "/entrenar/fitness" -> EntrenarFitness(nav)    // Fitness local del teléfono
        // Must come before the /entrenar/gimnasio prefix below, which would otherwise capture any
        // such route that starts with it.
        ProgramasGymLogica.esRuta(ruta) -> key(ruta) { GymProgramas(nav, parametrosRuta(ruta)["objetivo"]) } // biblioteca de programas (Gimnasio)
        ruta.startsWith("/entrenar/gimnasio") -> key(ruta) { GymGimnasio(ruta, nav) }             // Gimnasio con máquinas
        ruta.startsWith("/entrenar/gps/") || ruta.substringBefore('?') in setOf("/entrenar/plan", "/entrenar/tiempos") ->
            key(ruta) { CorrerPantalla(ruta, nav) } // Correr GPS / Mi plan / Tiempos
        ruta.startsWith("/entrenar/meditar") -> key(ruta) { GpsMeditar(nav) }
        ruta.substringBefore('?') == "/entrenar/clase" -> ClaseRegistro(nav)                     // clase dirigida
        esRutaEsquiEstacion(ruta) -> key(ruta) { PantallaEsquiEstacion(ruta, nav) }
        // Salud nativa.
        esRutaSaludPlan(ruta) -> key(ruta) { PantallaSaludPlan(ruta, nav) }
        paginaDeRutaSalud(ruta) != null -> SaludIrAPagina(paginaDeRutaSalud(ruta)!!, nav)
        // Social: amigos, retos, récords y comparar.
        ruta.startsWith("/amigos/") ||
            ruta.substringBefore('?') == "/progreso/amigos/records" ||
            ruta.substringBefore('?') == "/progreso/amigos/comparar" ||
            ruta == "/progreso/retos" || ruta == "/retos" -> key(ruta) { PantallaAmigosPorRuta(ruta, nav) }
        // Finishing onboarding always navigates to the root route.
        ruta.startsWith("/bienvenida") -> key(ruta) { PantallaBienvenida(ruta, { nav.abrir("/") }) }
        // /ajustes/health-connect y /autorizar-salud van a la pantalla nativa de Health Connect.
        ruta == "/ajustes/health-connect" || ruta == "/autorizar-salud" || ruta.startsWith("/ajustes/ia/salud-acceso") ->
            PantallaHealthConnect(nav)
        // Pantallas de "Conectar".
        ruta.startsWith("/conectar/") -> key(ruta) { PantallaConectar(ruta, nav) }
        ruta.startsWith("/entrenar/ia-musculos/local") -> key(ruta) { EntrenoIAMovil(ruta, nav) }
        // Perfil de usuario.
        PerfilModelo.esRuta(ruta) -> key(ruta) { PerfilNativa(nav) }
        // Esquí de fondo, directorio.
        EsquiDirectorioRutas.de(ruta) != null -> key(ruta) { EsquiDirectorioPantalla(ruta, nav) }
        // Ficha de ejercicio.
        FichaEjercicioLectura.esRuta(ruta) -> key(ruta) { FichaEjercicio(ruta, nav) }
        // Lo que aún no es nativo va a la pantalla genérica.
        else -> PantallaGenerica(ruta, nav)
    }
}
