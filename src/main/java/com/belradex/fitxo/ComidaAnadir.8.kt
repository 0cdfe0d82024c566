package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// The Mios composable draws the "Dar de alta" button, the user's own recipes and foods,
// and the button that opens their editor.
// Declared in other parts of this file: FilaAlimento, FilaPlato, onCreateClick, onEditClick.

private val SEC = Color(0xFF8A8A8E)

/**
 * Order on screen: create button, recipes, own foods, then the editor button. The item callbacks
 * receive the row's JsonObject taken from comida.
 */
@Composable
private fun Mios(comida: JsonObject, onAlimentoClick: (JsonObject) -> Unit, onRecetaClick: (JsonObject) -> Unit,
                 onNavigate: (String) -> Unit, onRecetaDelete: (JsonObject) -> Unit) {
    val ctx = LocalContext.current
    // «Dar de alta»
    Row(cristal(Modifier.fillMaxWidth()).clickable { onCreateClick(onNavigate, comida) }
        .padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Add, null, Modifier.size(20.dp)); Spacer(Modifier.width(6.dp))
        Text(tx(ctx, "Dar de alta"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    // Mis recetas, por encima de Mis alimentos.
    CajaRotulo(tx(ctx, "Recetas"), tx(ctx, "＋ Nueva receta") to { onNavigate("/comida/recetas/nueva") }) {
        val recetas = comida.objs("recetas")
        // When the list is empty, only this hint is shown and the loop below draws no rows.
        if (recetas.isEmpty()) Text(tx(ctx, "Aún no tienes recetas. Crea una con «＋ Nueva receta» o, en Comida, ⋯ de una comida → «Guardar como receta nueva»."), color = SEC, fontSize = 15.sp)
        // The remember call has no key, so each menu flag belongs to the row's position rather
        // than to the recipe. Deleting or reordering recipes hands an open flag to whichever
        // recipe takes that slot.
        recetas.forEach { o ->
            val menu = remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) { // menú kebab
                // A recipe without "nombre" or "detalle" shows an empty string there; "fotoUrl" is
                // passed on possibly null.
                FilaPlato(o.s("nombre") ?: "", o.s("detalle") ?: "", o.s("fotoUrl"), 44, Color.Black,
                    modifier = Modifier.weight(1f), onClick = { onRecetaClick(o) })
                Box(contentAlignment = Alignment.TopStart) {
                    // The tap area is 34 by 44 dp, larger than the 21 dp ring drawn inside it, so
                    // the kebab is easier to hit than it looks.
                    Box(Modifier.size(34.dp, 44.dp).clickable { menu.value = true }, contentAlignment = Alignment.Center) {
                        Box(Modifier.size(21.dp).border(1.5.dp, SEC, androidx.compose.foundation.shape.CircleShape), contentAlignment = Alignment.Center) { Text("···", color = SEC, fontSize = 11.sp) }
                    }
                    MenuNiveles(expanded = menu.value, cerrar = { menu.value = false }, raiz = { listOf(
                        Entrada(tx(ctx, "Editar"), Icons.Filled.Edit, accion = { onEditClick(onNavigate, o) }),
                        Entrada(tx(ctx, "Borrar"), Icons.Filled.Delete, rojo = true, accion = { onRecetaDelete(o) }))
                    })
                }
            }
        }
    }
    CajaRotulo(tx(ctx, "Alimentos")) {
        val mios = comida.objs("misAlimentos")
        // When the list is empty, only this hint is shown and no food rows follow.
        if (mios.isEmpty()) Text(tx(ctx, "Aún no has dado de alta ninguno."), color = SEC, fontSize = 15.sp)
        mios.forEach { o -> FilaAlimento(o, onClick = { onAlimentoClick(o) }) }
    }
    // «Editar mis alimentos y recetas»: botón con degradado al final.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brush.horizontalGradient(listOf(ComidaTinta.medio, ComidaTinta.claro)))
        .clickable { onNavigate("/comida/alimentos") }.padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
        Text(tx(ctx, "✏️ Editar mis alimentos y recetas"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
