/*
 * Holds a PersonaAmigo with its state, text and optional full text.
 */
package com.belradex.fitxo

data class PersonaDescubrir(
    val persona: PersonaAmigo,
    val estado: String,
    val texto: String,
    val completo: String?
)
