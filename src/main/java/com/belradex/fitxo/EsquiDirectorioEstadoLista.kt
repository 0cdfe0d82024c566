/*
 * Holds list filter and search values as Compose snapshot state, so readers recompose on change;
 * de caches one instance per directory and station pair.
 */
package com.belradex.fitxo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Estado de filtros de la lista, uno por cada par directorio/estación.
 */
class EsquiDirectorioEstadoLista {
  var segmento by mutableStateOf("todos")
  var fila by mutableStateOf(setOf<String>())
  var hoja by mutableStateOf(setOf<String>())
  var tipo by mutableStateOf<String?>(null)
  var filtro2 by mutableStateOf<String?>(null)
  var quieroIr by mutableStateOf(false)
  var q by mutableStateOf("")
  var buscando by mutableStateOf(false)

  companion object {
    // Entries are only added, so each cached state lives as long as the process.
    private val todos = mutableMapOf<String, EsquiDirectorioEstadoLista>()
    fun de(directorio: String, estacion: String): EsquiDirectorioEstadoLista =
      todos.getOrPut("$directorio:$estacion") { EsquiDirectorioEstadoLista() }
  }
}
