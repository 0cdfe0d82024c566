package com.belradex.fitxo

/** Una serie del log de un ejercicio. */
data class SerieFE(
    val numero: String,
    val calentamiento: Boolean,
    val reps: String?,
    val tiempo: String?,
    val peso: String?,
)
