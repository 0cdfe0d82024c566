package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drink search screen; picking a result passes its whole JSON object to onSelect.
 */
@Composable
private fun Bebidas(json: JsonObject, onSelect: (JsonObject) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    var res by remember { mutableStateOf(listOf<JsonObject>()) }
    var cargando by remember { mutableStateOf(false) }
    CajaRotulo(tx(ctx, "Bebidas")) {
        val ciudad = ctx.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getString("usuario_ciudad", "") ?: ""
        CampoBuscar(tx(ctx, "Busca bebidas..."), q, { q = it }, { res = it }, { cargando = it })
        if (cargando) { androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp)); CircularProgressIndicator(color = BurdoClaro, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) }
        // The warning needs both results and a stored city; a missing preference reads as "" and
        // hides it.
        if (res.isNotEmpty() && ciudad.isNotBlank()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
            Text(tx(ctx, "⚠ A menudo los alimentos de la zona de @ no coinciden con la base de datos pública", arrayOf(ciudad)), color = MarronClaro, fontFamily = GrandstanderFamily, fontSize = 11.sp)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        LazyColumn {
            // Each result must carry nombre, kcal100g, p100g, c100g and g100g as numeric text, or
            // building the row throws.
            items(res) { item ->
                FilaSeleccion(ComidaReglas.emojiPorNombre(item["nombre"]!!.jsonPrimitive.content), item["nombre"]!!.jsonPrimitive.content,
                    "${item["kcal100g"]!!.jsonPrimitive.content.toFloat().toInt()} kcal/100ml · P:${String.format("%.1f", item["p100g"]!!.jsonPrimitive.content.toFloat())} C:${String.format("%.1f", item["c100g"]!!.jsonPrimitive.content.toFloat())} G:${String.format("%.1f", item["g100g"]!!.jsonPrimitive.content.toFloat())}") { onSelect(item) }
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
            }
        }
    }
}

@Composable
private fun CampoBuscar(placeholder: String, q: String, onQ: (String) -> Unit, onR: (List<JsonObject>) -> Unit, onC: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions so the next keystroke can cancel the search launched by the
    // previous one.
    var job by remember { mutableStateOf<Job?>(null) }
    BasicTextField(q,
        { n -> onQ(n)
            // Each keystroke cancels the pending search; under two characters the results are cleared
            job?.cancel()
            // Length is counted after trimming, so " a " clears the results, but the untrimmed
            // text is what gets searched.
            if (n.trim().length < 2) {
                onR(emptyList()); onC(false)
            } else {
                onC(true)
                // The 500 ms wait debounces typing; a cancel during the wait means no search runs
                // for that text.
                job = scope.launch { kotlinx.coroutines.delay(500)
                    try {
                        onR(ComidaReglas.buscarAlimentoLocal(n))
                    } finally {
                        onC(false)
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp).clip(RoundedCornerShape(6.dp)).background(Color.White)
            .border(0.6.dp, ComidaTinta.gris(0.86), RoundedCornerShape(6.dp)),
        textStyle = TextStyle(Tinta.negro, 17.sp),
        singleLine = true,
        cursorBrush = SolidColor(ComidaTinta.medio),
        decorationBox = { campo ->
            Box(Modifier.padding(8.dp, 6.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field and only while the text is empty.
                if (q.isEmpty()) Text(placeholder, color = ComidaTinta.gris(0.75), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                campo()
            }
        }
    )
}
