package com.belradex.fitxo

/** Periodos de Salud: clave corta y días que abarcan (null = todo). */
enum class PeriodoSalud(val clave: String, val dias: Double?) {
    /**
     * SEIS uses 182 days, which is half of 365 rounded down.
     */
    SEMANA("S", 7.0), MES("M", 30.0), SEIS("6M", 182.0), ANIO("A", 365.0), TODO("Todo", null)
}
