package com.belradex.fitxo

// Datos armados para la pantalla.
data class PantallaPG(
    val estilos: List<OpcionPG>,
    val niveles: List<OpcionPG>,
    val objetivos: List<OpcionPG>,
    val tipos: List<OpcionPG>,
    val nivelUsuario: String?,
    val programas: List<ProgramaPG>,
    val recomendado: Pair<String, String>?,
    val programaActivo: ActivoPG?,
    val mias: List<RutinaPG>,
    val compartidas: List<RutinaPG>,
    val nuevaRuta: String,
    val todasRuta: String,
    val gimnasio: GimnasioPG?,
    val grupos: List<GrupoPG> = emptyList()
)
