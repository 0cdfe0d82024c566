/*
 * A content-type function that gives every item a null content type.
 */
package com.belradex.fitxo

object AmigosPerfilNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
