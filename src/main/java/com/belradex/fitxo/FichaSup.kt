/*
 * Holds the editable fields of a supplement form, built either blank or from a stored JSON object;
 * both paths pass the list of moment objects through unchanged.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * Ficha para añadir o editar un suplemento.
 *
 * [id] "nuevo" = nueva ficha.
 */
data class FichaSup(
  val id: String,
  val nuevo: Boolean,
  val importado: Boolean,
  val momentos: List<JsonObject>,
  val nombre: String = "",
  val marca: String = "",
  val dosis: String = "",
  val dosisRecomendada: String = "",
  val factor: Double = 1.0,
  val momento: String = "manana",
  val repetible: Boolean = false,
  val ingredientes: String = "",
  val notas: String = "",
  val fotoUrl: String? = null,
  val webUrl: String? = null,
  val veces30: Int = 0
) {
  companion object {
    /**
     * A blank form takes the marker id "nuevo" and leaves every other field at its default, such
     * as momento "manana" and factor 1.0.
     */
    fun nueva(m: List<JsonObject>) = FichaSup(id = "nuevo", nuevo = true, importado = false, momentos = m)

    /**
     * Each missing string or number key falls back to the same default the constructor uses;
     * fotoUrl and webUrl stay null when absent.
     */
    fun de(
      s: JsonObject,
      m: List<JsonObject>,
      importado: Boolean = false
    ): FichaSup =
      FichaSup(
        id = s.s("id") ?: "",
        nuevo = false,
        importado = importado,
        momentos = m,
        nombre = s.s("nombre") ?: "",
        marca = s.s("marca") ?: "",
        dosis = s.s("dosis") ?: "",
        dosisRecomendada = s.s("dosisRecomendada") ?: "",
        factor = s.d("factor") ?: 1.0,
        momento = s.s("momento") ?: "manana",
        repetible = s.b("repetible"),
        ingredientes = s.s("ingredientes") ?: "",
        notas = s.s("notas") ?: "",
        fotoUrl = s.s("fotoUrl"),
        webUrl = s.s("webUrl"),
        veces30 = s.i("veces30") ?: 0
      )
  }
}
