package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * El aviso de las marcas del directorio.
 * Cada acción que CAMBIA algo en pantalla lo tiene: votar, decir que has estado, decir que quieres ir.
 */
object EsquiDirectorioAvisos {

    // un aviso basta: cada clic lo sustituye
    data class Dato(val n: Int, val sitio: String, val aviso: EsquiDirectorioAviso)
    val actual = mutableStateOf<Dato?>(null)
    private var cuenta = 0

    /** un aviso nuevo; n cuenta el último clic */
    fun mostrar(sitio: String, que: String, marcado: Boolean) {
        // n changes on every click, so a repeated identical notice is still a new value and the
        // state still updates.
        cuenta++
        actual.value = Dato(cuenta, sitio, EsquiDirectorioLogica.avisoMarca(que, marcado))
    }

}
