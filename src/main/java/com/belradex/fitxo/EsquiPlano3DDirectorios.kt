package com.belradex.fitxo

import androidx.compose.runtime.Composable

// Punto de unión para el contenido de los directorios (restaurantes, hoteles, escuelas y tiendas).
// El contenido que se muestra para cada ficha se puede sustituir desde fuera.
object EsquiPlano3DDirectorios {

    /**
     * Empty by default, so fichas draw nothing until this is replaced.
     */
    var ficha: @Composable (
        ficha: EsquiPlano3DLogica.Ficha,
        irA: (restoTab: String) -> Unit,
    ) -> Unit = { _, _ -> }
}
