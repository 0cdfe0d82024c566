package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject

/** Menú de más opciones de una fila de comida (Editar · Mover a… · Replicar en… · Crear receta · Copiar a Mis alimentos · [Favorito] · Borrar). */
private fun menuOpcionesComida(
    ctx: Context,
    item: JsonObject,
    slots: List<JsonObject>,
    escribir: (Map<String, Any?>) -> Unit,
    itemId: String,
    dateISO: String,
    /** Comidas (clave/nombre) de los días siguiente y anterior, para «Replicar en…». */
    diasCercanos: List<JsonObject>,
    alEditar: (JsonObject) -> Unit,
): List<Entrada> = buildList {
    // Editar (arriba del todo).
    add(Entrada(tx(ctx, "Editar"), Icons.Filled.Edit, accion = { alEditar(item) }))
    add(Entrada(tx(ctx, "Mover a…"), Icons.Filled.SwapHoriz,
        hijos = {
            slots.map { slot ->
                Entrada(s(slot, "nombre") ?: "", accion = {
                    escribir(mapOf("accion" to "moverItem", "itemId" to itemId, "slot" to s(slot, "clave")))
                })
            }
        }))
    // Same-day targets are the current slots with day offset 0. Next and previous days both list
    // diasCercanos, with offsets 1 and -1.
    add(Entrada(tx(ctx, "Replicar en…"), Icons.Filled.LibraryAdd,
        hijos = {
            buildList {
                // Mismo día: las comidas actuales.
                add(Entrada(tx(ctx, "Este día"), cabecera = true))
                // A slot without "nombre" still gets an entry, just with an empty label. Its
                // "clave" is passed on as is, even when null.
                slots.forEach { slot ->
                    add(Entrada(s(slot, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(slot, "clave"), 0)
                    }))
                }
                // An empty, non-clickable entry separates the current day's meals from the
                // other-day submenus.
                add(Entrada("", raya = true))
                // Día siguiente / anterior: pedimos la comida por nombre.
                add(Entrada(tx(ctx, "Día siguiente"), hijos = {
                    diasCercanos.map { d -> Entrada(s(d, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(d, "clave"), 1)
                    }) }
                }))
                add(Entrada(tx(ctx, "Día anterior"), hijos = {
                    diasCercanos.map { d -> Entrada(s(d, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(d, "clave"), -1)
                    }) }
                }))
            }
        }))
    // Desde una fila ya guardada, la receta se crea en /comida/recetas/nueva.
    add(Entrada(tx(ctx, "Crear receta"), Icons.AutoMirrored.Filled.MenuBook, accion = {
        val g = i(item, "gramos") ?: 0
        escribir(mapOf("__abrir" to "/comida/recetas/nueva?food=${URLEncoder.encode(s(item, "foodId") ?: "", "UTF-8")}" + if (g > 0) "&g=$g" else ""))
    }))
    // Copia el alimento a Mis alimentos.
    add(Entrada(tx(ctx, "Copiar a Mis alimentos"), Icons.Filled.Download, accion = {
        escribir(mapOf("accion" to "copiarAlimento", "itemId" to itemId))
    }))
    // The favourite entry appears only when the item carries a "favorito" key. It sends the
    // opposite of the current value, and the icon shows the state that the press will produce.
    if (item["favorito"] != null) {
        val fav = b(item, "favorito")
        add(Entrada(tx(ctx, if (fav) "Quitar de favoritos" else "Añadir a favoritos"),
            if (fav) Icons.Filled.StarBorder else Icons.Filled.Star,
            accion = { escribir(mapOf("accion" to "favorito", "itemId" to itemId, "poner" to !fav)) }))
    }
    // Borrar goes last and is flagged as dangerous, keeping it apart from the other actions.
    add(Entrada(tx(ctx, "Borrar"), Icons.Filled.Delete, rojo = true, accion = {
        escribir(mapOf("accion" to "borrarItem", "itemId" to itemId))
    }))
}

// Sheet "Cantidad": selector de gramos; al guardar devuelve el valor entero.
@Composable
private fun CambiarGramos(item: JsonObject, onDismiss: () -> Unit, onGramos: (Int) -> Unit) {
    val ctx = LocalContext.current
    // Starts from the item's stored grams, or 0 when it has none. The value is remembered, so it
    // survives recomposition while the sheet stays open.
    var valor by remember { mutableFloatStateOf((i(item, "gramos") ?: 0).toFloat()) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Tinta.papel) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(tx(ctx, "Cantidad"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(s(item, "nombre") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            // The unit falls back to "g" when the item has no "unidad".
            SelectorGramos(valor, s(item, "unidad") ?: "g") { valor = it }
            // toInt() truncates toward zero, so 152.7 is saved as 152.
            BotonNegro(tx(ctx, "Guardar")) { onGramos(valor.toInt()) }
        }
    }
}
