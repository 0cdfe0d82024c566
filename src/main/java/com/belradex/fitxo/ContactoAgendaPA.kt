package com.belradex.fitxo

/** Un contacto de la agenda tal y como lo ve nuestra app. */
data class ContactoAgendaPA(val nombre: String, val emails: List<String>, val telefonos: List<String>)
