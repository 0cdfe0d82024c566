/*
 * Translates the app's Spanish interface text into English on request. A caller passes the Spanish
 * text itself as the key, along with a language flag, and gets back either the English entry from
 * the table or the Spanish text unchanged. Placeholders such as %s and %d appear in both the key
 * and the value. A caller must therefore look up the unformatted template, because an already
 * formatted string matches no key.
 */
package com.belradex.fitxo

/**
 * A singleton whose only state is a read-only map built once. The t function reads that map and
 * nothing here writes to it.
 */
object EsquiGrabacionTextos {
    /**
     * When en is false the map is never consulted and es comes back as it is. When en is true the
     * lookup is exact, so t(true, "Pausar") gives "Pause" but t(true, "pausar") gives "pausar". A
     * missing key falls back to the Spanish text instead of null. The object-qualified name is
     * needed because the Boolean parameter en shadows the map property of the same name.
     */
    fun t(en: Boolean, es: String): String = if (en) EsquiGrabacionTextos.en[es] ?: es else es

    /**
     * Keys are matched character for character, so case, spacing and punctuation all matter. For
     * example, " bajada" with a leading space, "bajada" and "Bajadas" are three separate entries,
     * and "Pistas completadas" differs from "Pistas completadas: ". Several keys share one English
     * value: "Pistas" and "Bajadas" both become "Runs", and the two ordinal forms "%d.ª, " and
     * "%d.º, " both become "No. %d, ".
     */
    val en = mapOf(
        "Registrar" to "Record",
        "Tiempo" to "Time",
        "Distancia" to "Distance",
        "Bajadas" to "Runs",
        "bajada" to "run",
        "bajadas" to "runs",
        "Empezar" to "Start",
        "Empezar a grabar el día de esquí" to "Start recording your ski day",
        "Sin permiso de ubicación no se puede grabar. Actívalo en Ajustes → FitXO → Ubicación." to
            "Without location permission it can't record. Turn it on in Settings → FitXO → Location.",
        "Guardando tu día…" to "Saving your day…",
        "Pausar" to "Pause",
        "Seguir" to "Resume",
        "Terminar" to "End",
        "Descartar" to "Discard",
        "Descartar este día de esquí" to "Discard this ski day",
        "¿Descartar este día?" to "Discard this day?",
        "No se guardará." to "It won't be saved.",
        "Cancelar" to "Cancel",
        "EN PAUSA" to "PAUSED",
        "En pausa" to "Paused",
        "Esquí" to "Skiing",
        "Fuera de pista" to "Off-piste",
        "Esperando el GPS…" to "Waiting for GPS…",
        "Buscando las pistas…" to "Looking for runs…",
        "Bajando las pistas de esta estación…" to "Downloading this resort's runs…",
        "Sin pistas en el mapa aquí" to "No runs on the map here",
        "Guardado en FitXO: Esquí." to "Saved in FitXO: Skiing.",
        "No se ha podido guardar: %s" to "Couldn't save: %s",
        "sin conexión" to "offline",
        "sin conexión: se subirá solo cuando haya red" to
            "offline: it'll upload by itself when you're back online",
        "Descartado: no se ha guardado nada." to "Discarded: nothing was saved.",
        // Contexto de uso
        "Tu ubicación" to "Your location",
        "FitXO usa tu ubicación precisa para grabar tu día de esquí (la ruta, las pistas por las que bajas, los km y las bajadas), solo mientras grabas. Sigue grabando con la pantalla apagada, con una notificación para que lo veas." to
            "FitXO uses your precise location to record your ski day (your route, the runs you ski, the distance and your runs), only while you record. It keeps recording with the screen off, with a notification so you can see it.",
        "La notificación" to "Notification",
        "Mientras grabas, FitXO enseña el tiempo, los km y las bajadas en una notificación, con el botón de pausa, también con la pantalla bloqueada." to
            "While you record, FitXO shows the time, distance and runs in a notification, with a pause button, also on the lock screen.",
        "Continuar" to "Continue",
        "Ahora no" to "Not now",
        "Día de esquí en marcha" to "Ski day in progress",
        "El tiempo, los km y las bajadas mientras grabas tu día de esquí." to
            "The time, distance and runs while you record your ski day.",
        // Repetición
        "Volver" to "Back",
        "Ver la repetición" to "Watch the replay",
        "Pistas" to "Runs",
        "Remontes" to "Lifts",
        "%s %s en pistas" to "%s %s skied",
        "No se ha reconocido ninguna pista." to "No runs recognised.",
        "Pistas y remontes: %s" to "Runs and lifts: %s",
        "© colaboradores de OpenStreetMap" to "© OpenStreetMap contributors",
        "verde" to "green",
        "azul" to "blue",
        "roja" to "red",
        "negra" to "black",
        "naranja" to "orange",
        // Cómo llegar
        "Cómo llegar" to "Directions",
        "A %s" to "To %s",
        "tu destino" to "your destination",
        "Por las pistas y los remontes" to "Using runs and lifts",
        "Desde" to "From",
        "Nivel" to "Level",
        "Mi posición" to "My position",
        "Verde y azul" to "Green/blue",
        "Hasta rojas" to "Up to reds",
        "Todas" to "All",
        "Solo verdes y azules" to "Greens and blues only",
        "Todas las pistas" to "All runs",
        "La llegada de los telecabinas a Borreguiles." to "The gondola top station at Borreguiles.",
        "La salida del telecabina Al-Ándalus, en Pradollano." to "The Al-Ándalus gondola base station, in Pradollano.",
        "Buscando dónde estás…" to "Finding where you are…",
        "Donde estás ahora, en la pista o el remonte más cercano." to "Where you are now, on the nearest run or lift.",
        "Cargando el mapa de las pistas…" to "Loading the piste map…",
        "No encuentro cómo llegar por las pistas desde aquí." to "I can't find a way there on the slopes from here.",
        "Con «%s» no hay forma de llegar." to "With \"%s\" there's no way to get there.",
        "Ver la ruta con «%s»" to "See the route with \"%s\"",
        "Estás a %s de la pista o el remonte más cercano: lejos de las pistas. Elige Borreguiles o Pradollano." to
            "You're %s from the nearest run or lift: too far from the slopes. Choose Borreguiles or Pradollano.",
        "Ver en el plano" to "View on the map",
        "Cerrar" to "Close",
        "FitXO no tiene permiso para saber dónde estás. Actívalo en Ajustes → FitXO → Ubicación («Mientras se usa la app»)." to
            "FitXO doesn't have permission to know where you are. Turn it on in Settings → FitXO → Location (\"While using the app\").",
        "No consigo saber dónde estás (sin señal de GPS). Prueba otra vez en un momento o elige Borreguiles." to
            "I can't work out where you are (no GPS signal). Try again in a moment or choose Borreguiles.",
        "Calculado en el móvil con el mapa de la estación (%s): funciona sin cobertura. Los tiempos son aproximados y no saben qué pistas o remontes están cerrados hoy." to
            "Worked out on your phone with the resort map (%s): it works without signal. Times are approximate and don't know which runs or lifts are closed today.",
        "No sé adónde quieres ir." to "I don't know where you want to go.",
        "No tengo la ficha de la estación en el móvil. Ábrela una vez con cobertura." to
            "The resort's details aren't on your phone. Open them once with signal.",
        // Estadísticas y clasificación
        "Estadísticas" to "Stats",
        "Clasificación" to "Leaderboard",
        "Pistas completadas" to "Runs completed",
        "Pistas completadas: " to "Runs completed: ",
        "Pistas completadas: sin datos" to "Runs completed: no data",
        "Aún no hay pistas calculadas." to "No runs worked out yet.",
        "Pistas más esquiadas" to "Most skied runs",
        "Reintentar" to "Try again",
        "No se han podido cargar tus estadísticas." to "Couldn't load your stats.",
        "No se ha podido cargar la clasificación." to "Couldn't load the leaderboard.",
        "Esquí llegará pronto." to "Skiing is coming soon.",
        "Tu clasificación" to "Your ranking",
        "Líderes" to "Leaders",
        "Invita a tus amigos" to "Invite your friends",
        "%d.\u00AA, " to "No. %d, ",
        "%d.\u00BA, " to "No. %d, ",
        " bajada" to " descent",
        " bajadas" to " descents",
        "sin datos" to "no data",
        ". No se puede cambiar" to ". Can't be changed",
    )
}
