package com.belradex.fitxo

/*
 * Lo que se muestra del tramo en curso.
 */
data class VistaTramo(
    val tipo: String,
    val rotulo: String,
    val numero: String,
    val unidad: String?,
    val despues: String,
    val n: Int,
    val total: Int,
    val tEnTramo: Int,
    val queda: Int?,
    val dura: Int?,
    val terminado: Boolean,
    val zona: ZonasTramo? = null,
)
