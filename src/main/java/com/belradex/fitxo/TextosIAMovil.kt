/*
 * Each function picks its string by the en flag, with true giving English and false giving
 * Spanish.
 */
package com.belradex.fitxo

/**
 * Textos de Gemini Nano en el móvil, en inglés o en español.
 */
internal object TextosIAMovil {
    fun noLista(en: Boolean) = if (en) "Gemini Nano isn't ready on this phone." else
        "Gemini Nano no está lista en este móvil."
    /**
     * A null or blank reason ends the message with a period; otherwise it follows a colon, as in
     * "Gemini Nano couldn't answer: timeout".
     */
    fun noHaPodido(en: Boolean, por: String?) =
        (if (en) "Gemini Nano couldn't answer" else "Gemini Nano no ha podido responder") +
            (por?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ".")
    fun leyendo(en: Boolean) =
        if (en) "Gemini Nano is reading what you wrote…" else "Gemini Nano está leyendo lo que has escrito…"
    fun montando(en: Boolean) =
        if (en) "Gemini Nano is building your session…" else "Gemini Nano está montando tu sesión…"
    fun disponible(en: Boolean) = if (en) "Available" else "Disponible"
}
