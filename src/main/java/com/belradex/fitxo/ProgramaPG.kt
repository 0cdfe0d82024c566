/*
 * Immutable value holding one program's catalog data: text fields, counts of days, minutes and
 * weeks, an activo flag, and lists of tags, types and material.
 */
package com.belradex.fitxo

/**
 * grupo, fotoClara and fotoClaraAncha default to empty strings, so callers may leave them out.
 */
data class ProgramaPG(
    val id: String,
    val titulo: String,
    val estilo: String,
    val nivel: String,
    val objetivo: String,
    val dias: Int,
    val minutos: Int,
    val semanas: Int,
    val autor: String,
    val detalle: String,
    val texto: String,
    val etiquetas: List<String>,
    val foto: String,
    val fotoAncha: String,
    val ruta: String,
    val activo: Boolean,
    val tipos: List<String>,
    val material: List<String>,
    val grupo: String = "",
    val fotoClara: String = "",
    val fotoClaraAncha: String = ""
)
