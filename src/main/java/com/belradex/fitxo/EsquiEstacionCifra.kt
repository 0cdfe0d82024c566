package com.belradex.fitxo

/** Una cifra con su identificador. */
data class EsquiEstacionCifra(val id: String, val valor: String)
