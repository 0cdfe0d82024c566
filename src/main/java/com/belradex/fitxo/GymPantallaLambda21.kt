/*
 * Holds seventeen captured values as a parameterless composable function object and, each time it
 * is composed, passes all of them unchanged and in constructor order to gymPantallaCuerpo.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

/** Envoltura composable; reenvía a la función top-level. */
class GymPantallaLambda21(private val objeto: JsonObject, private val objeto2: JsonObject, private val clave: String, private val alCambiar: (String) -> Unit, private val etiqueta: String, private val alPulsarA: (String) -> Unit, private val clave2: String, private val alPulsarB: (String) -> Unit, private val clave3: String, private val activo: Boolean, private val navegador: Navegador, private val bloque: @Composable (String) -> Unit, private val contenido: @Composable () -> Unit, private val alEliminar: (String) -> Unit, private val indice: Int, private val total: Int, private val pagina: Int) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Argument order must match the top-level signature exactly. Neighbouring parameters share
        // types (String keys, (String) -> Unit callbacks, three Ints), so a swap would still
        // compile.
        gymPantallaCuerpo(
            objeto, objeto2, clave, alCambiar, etiqueta, alPulsarA, clave2, alPulsarB, clave3, activo, navegador, bloque, contenido, alEliminar, indice, total, pagina
        )
    }
}
