package com.belradex.fitxo

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// Builds the menu entries for a meal and the actions that each entry sends, plus the delete confirmation.
private fun mealMenuEntries(
    context: Context,
    isFavorite: Boolean,
    navigate: (String) -> Unit,
    mealId: String,
    recipes: List<JsonObject>,
    sendOnClick: (Map<String, Any?>) -> Unit,
    slots: List<JsonObject>,
    showDialog: MutableState<Boolean>
): List<Entrada> {
    // Separators split the menu into editing, recipe actions, favorite and move, and delete. The
    // delete entry only opens the confirmation dialog and does not delete anything itself.
    return listOf(
        Entrada(tx(context, "Editar"), Icons.Filled.Edit, accion = { navigate("/comida/editar/$mealId") }),
        Entrada("", null, raya = true),
        Entrada(
            tx(context, "Añadir a una receta"),
            Icons.AutoMirrored.Filled.PlaylistAdd,
            hijos = {
                if (recipes.isEmpty()) {
                    // With no recipes, one disabled entry fills the submenu so it is not left
                    // empty. The slots submenu has no such entry.
                    listOf(Entrada(tx(context, "Aún no tienes recetas"), apagada = true))
                } else {
                    // A recipe without "nombre" shows an empty label. A recipe without "id" sends
                    // a null favId, which the map type allows.
                    recipes.map { recipe ->
                        Entrada(s(recipe, "nombre") ?: "", accion = {
                            sendOnClick(mapOf("accion" to "anadirAReceta", "mealId" to mealId, "favId" to s(recipe, "id")))
                        })
                    }
                }
            }
        ),
        Entrada(
            tx(context, "Guardar como receta nueva"),
            Icons.AutoMirrored.Filled.MenuBook,
            accion = { navigate("/comida/recetas/nueva?meal=$mealId") }
        ),
        Entrada("", null, raya = true),
        if (isFavorite) {
            // Only one favorite entry is shown. "poner" carries the requested new state: false
            // here, true in the other branch.
            Entrada(
                tx(context, "Quitar de favoritos"),
                Icons.Filled.StarBorder,
                accion = { sendOnClick(mapOf("accion" to "favoritos", "mealId" to mealId, "poner" to false)) }
            )
        } else {
            Entrada(
                tx(context, "Añadir a favoritos"),
                Icons.Filled.Star,
                accion = { sendOnClick(mapOf("accion" to "favoritos", "mealId" to mealId, "poner" to true)) }
            )
        },
        Entrada(
            tx(context, "Mover a…"),
            Icons.Filled.SwapHoriz,
            hijos = {
                slots.map { slot ->
                    Entrada(s(slot, "nombre") ?: "", accion = {
                        sendOnClick(mapOf("accion" to "mover", "mealId" to mealId, "slot" to s(slot, "clave")))
                    })
                }
            }
        ),
        Entrada("", null, raya = true),
        Entrada(
            tx(context, "Borrar esta comida"),
            Icons.Filled.Delete,
            rojo = true,
            accion = { setDialogVisible(showDialog, true) }
        )
    )
}

/**
 * Runs when the delete dialog is confirmed. The dialog is hidden before the borrarComida action is
 * sent, so it still closes if sendOnClick throws.
 */
private fun confirmDeleteMeal(sendOnClick: (Map<String, Any?>) -> Unit, mealId: String, showDialog: MutableState<Boolean>) {
    setDialogVisible(showDialog, false)
    sendOnClick(mapOf("accion" to "borrarComida", "mealId" to mealId))
}
