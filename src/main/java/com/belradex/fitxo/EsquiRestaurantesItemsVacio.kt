package com.belradex.fitxo

// Tipo de contenido por defecto de los items: ninguno.
object EsquiRestaurantesItemsVacio : (Any?) -> Nothing? {
  /**
   * Null gives every item the same content type, so their slots are interchangeable.
   */
  override fun invoke(item: Any?): Nothing? = null
}
