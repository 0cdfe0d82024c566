/*
 * Wraps column content as a composable function object holding thirteen captured values. When
 * Compose invokes it with a ColumnScope, it forwards those values unchanged and in constructor
 * order to gymPantallaColumna, with the scope appended as the final argument.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

/** Envoltura del contenido de la columna; reenvía a la función top-level. */
class GymPantallaLambda20(private val navegador: Navegador, private val objeto: JsonObject, private val clave: String, private val alSeleccionar: (String) -> Unit, private val bloque: @Composable ColumnScope.() -> Unit, private val lista: @Composable () -> Unit, private val titulo: String, private val objeto2: JsonObject, private val clave2: String, private val alCambiar: (String) -> Unit, private val etiqueta: String, private val alPulsar: (String) -> Unit, private val alMantener: (String) -> Unit) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope arrives as an ordinary parameter, not a receiver, so it must be passed
        // on explicitly as the last argument.
        gymPantallaColumna(
            navegador,
            objeto, clave, alSeleccionar,
            bloque, lista,
            titulo,
            objeto2, clave2, alCambiar, etiqueta, alPulsar,
            alMantener,
            scope
        )
    }
}
