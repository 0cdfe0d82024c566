package com.belradex.fitxo

/**
 * La petición de cambio de perfil: un tipo de acción y sus campos planos.
 */
data class EnvioPerfil(val accion: String, val campos: Map<String, String>)
