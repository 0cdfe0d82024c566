/*
 * Builds a callback that opens the "ruta" value unless it is null.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

private fun AbrirRuta(r: JsonObject, nav: Navegador): () -> Unit = { s(r, "ruta")?.let { nav.abrir(it) } }
