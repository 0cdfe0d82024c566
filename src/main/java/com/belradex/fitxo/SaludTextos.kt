/*
 * Translates the Health section's Spanish interface text into English when the app language is
 * English. The Spanish text itself is the lookup key into the `en` map. `trS` checks
 * `Idioma.en(Red.contexto)` on each call, so the result follows the current language. If a key is
 * missing, the Spanish text is returned unchanged. `mayusculaInicial` only hands its work to
 * `CuerpoHoyLogicaCH.mayuscula`.
 */
package com.belradex.fitxo

/**
 * Textos de la sección Salud en español con su traducción al inglés.
 */
object SaludTextos {
    /**
     * Keys must match the Spanish text exactly, including case, which is why both "Enfermo" and
     * "enfermo" are listed. Placeholders such as %s and %d appear in both languages, so callers
     * translate first and format afterwards. For example, "Hoy te sientes %s" becomes "Today
     * you're feeling %s", and only then is the value inserted.
     */
    val en = mapOf(
        "Tu energía de hoy" to "Your energy today",
        "¿Cómo te sientes hoy?" to "How are you feeling today?",
        "Hoy te sientes %s" to "Today you're feeling %s",
        "¿Qué te pasa?" to "What's wrong?",
        "Saltar" to "Skip",
        "Cómo se calcula" to "How it's calculated",
        "Regular" to "So-so", "Normal" to "Okay", "Bien" to "Good",
        "Fatal" to "Awful", "Genial" to "Great",
        // Motivos
        "Enfermo" to "Ill", "Cansado" to "Tired", "Lesionado" to "Injured",
        "enfermo" to "ill", "cansado" to "tired", "lesionado" to "injured",
        "Ver más" to "See more",
        "Aún no hay datos suficientes en este periodo." to "Not enough data for this period yet.",
        // Rangos
        "7 días" to "7 days", "30 días" to "30 days", "6 meses" to "6 months", "12 meses" to "12 months", "Todo" to "All",
        // Estado vacío y de error
        "Aún no hay datos de salud. Conecta tu reloj o la báscula en Ajustes." to "No health data yet. Connect your watch or scale in Settings.",
        "Reintentar" to "Try again",
        "No se ha podido cargar." to "Couldn't load.",
        // Cabeceras de sección
        "TU PRÓXIMO PASO" to "YOUR NEXT STEP",
        "Sueño · detalle" to "Sleep · details",
        "Tu noche" to "Your night",
        "Longevidad" to "Longevity",
        "Analíticas" to "Blood tests",
        "Corazón" to "Heart",
        "Ejercicio de hoy" to "Today's exercise",
        "en su objetivo" to "on target",
        "mejorables" to "could improve",
        "fuera de rango" to "out of range",
        "Sube el PDF de tu laboratorio y aquí verás cada parámetro, si está en su objetivo y cómo evoluciona." to "Upload your lab PDF and you'll see each marker here, whether it's on target and how it changes over time.",
        "pasos" to "steps",
        "pisos" to "floors",
        "ejercicio" to "exercise",
        "vitalidad" to "vitality",
        "horas de sueño" to "hours of sleep",
        "Empezar a correr" to "Start running",
        "Cerrar" to "Close",
        "Sin datos" to "No data",
        "TUS EJES" to "YOUR AREAS",
        "Tu Recuperación combina un 70 % de lo que mide el reloj y un 30 % de cómo te sientes." to "Your Recovery combines 70% of what your watch measures and 30% of how you feel.",
        "de %d" to "of %d",
        // Etiquetas cortas de rango
        "S" to "W", "M" to "M", "6M" to "6M", "A" to "Y",
        // Leyenda de VO2máx
        "Reloj" to "Watch", "Pruebas" to "Tests",
    )
}

/** Texto de Salud en el idioma de la app: la clave es el español. */
fun trS(es: String): String = if (Idioma.en(Red.contexto)) SaludTextos.en[es] ?: es else es

@JvmName("trSDe") fun String.trS(): String = trS(this)

/** Primera letra en mayúscula. */
fun mayusculaInicial(s: String): String = CuerpoHoyLogicaCH.mayuscula(s)
