package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

/**
 * Hoja de cantidad: elige raciones o gramos/ml, muestra kcal y proteína y permite marcar el
 * alimento como favorito.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CantidadAlimento(
    alimento: JsonObject,
    esLiquido: Boolean,
    dia: String,
    slot: ComidaSlot,
    /** `null` en el asistente: ahí "Añadir" no registra, solo devuelve los gramos. */
    registrar: ((dia: String, slot: ComidaSlot, alimento: JsonObject, gramos: Int) -> Unit)?,
    /** true al cambiar platos: el botón dice "Sustituir". */
    sustituir: Boolean = false,
    onConfirmarGramos: ((Int) -> Unit)? = null,
    onGuardarFavorito: ((JsonObject) -> Unit)? = null,
    /** Recibe la ruta de la foto elegida en el editor. */
    onEditar: ((String) -> Unit)? = null,
    onFavoritoCambiado: () -> Unit = {},
    onOmitir: () -> Unit,
) {
    val contexto = LocalContext.current
    val scope = rememberCoroutineScope()
    val unidad = if (esLiquido) "ml" else "g"
    var alimentoActual by remember { mutableStateOf(alimento) }
    // Nullable on purpose: a null value hides the star button entirely (see favorito?.let below).
    var favorito by remember { mutableStateOf<Boolean?>(esFavorito(alimentoActual)) }
    var mostrarEditor by remember { mutableStateOf(false) }
    // Computed only once, from the food passed in. Swapping alimentoActual through the editor
    // keeps the grams already chosen.
    var gramos by remember { mutableFloatStateOf(defaultGramos(alimentoActual, esLiquido)) }

    // Compares against the original alimento, not alimentoActual, so editing the same food again
    // keeps the favorite mark.
    fun onAlimentoElegido(nuevo: JsonObject) {
        // Si es otro alimento distinto al del menú, se desmarca el favorito.
        if (s(nuevo, "id") != s(alimento, "id")) favorito = false
        alimentoActual = nuevo
        onGuardarFavorito?.invoke(nuevo)
    }

    val textoBoton = if (sustituir) tx(contexto, "Sustituir") else tx(contexto, "Añadir")
    // registrar wins when both callbacks exist. If both are null, confirming does nothing.
    val confirmar: (Int) -> Unit = { g ->
        if (registrar != null) registrar(dia, slot, alimentoActual, g) else onConfirmarGramos?.invoke(g)
    }
    // Snapshot of the current food for this composition. The sheet and the star both use it.
    val actual = alimentoActual
    val k100 = kcalCada100(actual)

    // Dismissing the sheet is treated the same as pressing "Cancelar".
    ModalBottomSheet(onDismissRequest = onOmitir) {
        val nombre = s(actual, "nombre") ?: ""
        val marca = s(actual, "marca")
        val p100 = d(actual, "proteina100") ?: 0.0
        val porciones = objs(actual, "porciones")
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(Modifier.fillMaxWidth()) {
                Text(
                    tx(contexto, "Cancelar"),
                    modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onOmitir),
                    color = ComidaTinta.Medio,
                    fontSize = 17.sp
                )
                Text(
                    tx(contexto, "Cantidad"),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                    // The edit icon appears only when a caller can receive the chosen photo path.
                    if (onEditar != null) {
                        Box(
                            Modifier.size(36.dp).clickable { mostrarEditor = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Edit, tx(contexto, "Editar el nombre y la foto"), tint = ComidaTinta.Medio)
                        }
                    }
                    favorito?.let { esFav ->
                        Box(
                            Modifier.size(36.dp).clickable {
                                // The star flips at once, before the save finishes. A failed save
                                // flips it back. onFavoritoCambiado runs either way.
                                val nuevo = !esFav
                                favorito = nuevo
                                scope.launch {
                                    // Si no se pudo guardar, se deshace el cambio.
                                    if (!guardarFavorito(actual, nuevo, gramos.toInt())) favorito = !nuevo
                                    onFavoritoCambiado()
                                }
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                if (esFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                                tx(contexto, if (esFav) "Quitar de favoritos" else "Añadir a favoritos"),
                                tint = if (esFav) Color(0xFFF59E1A) else SEC
                            )
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ComidaImagen(
                    url = rutaFotoAlimento(s(actual, "id") ?: "", s(actual, "fotoKey")),
                    size = 56.dp
                )
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(nombre, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    if (marca != null) Text(marca, color = SEC, fontSize = 15.sp)
                    // Sin decimales si es entero; si no, con coma decimal.
                    val proteina = if (p100 % 1.0 == 0.0) p100.toInt().toString() else p100.toString().replace('.', ',')
                    Text("$k100 kcal · $proteina g prot. por 100 $unidad", color = SEC, fontSize = 12.sp)
                }
            }

            // The row of portion shortcuts is left out when the food has no portions.
            if (porciones.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    porciones.forEach { porcion ->
                        val etiqueta = s(porcion, "etiqueta") ?: ""
                        Text(
                            etiqueta,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(ComidaTinta.gris(0.92))
                                .clickable { gramos = (i(porcion, "gramos") ?: 0).toFloat() }
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                        )
                    }
                }
            }

            SelectorGramos(
                gramos = gramos,
                unidad = unidad,
                equivalencia = "≈ ${(gramos.toInt() * k100) / 100} kcal",
                alCambiar = { gramos = it }
            )
            // Enabled for any positive value, but the callback receives the truncated integer.
            BotonNegro(textoBoton, enabled = gramos > 0f, accion = { confirmar(gramos.toInt()) })
        }
    }

    // Drawn outside the sheet. Choosing a photo closes the editor and the sheet first, then hands
    // the path to onEditar.
    if (mostrarEditor && onEditar != null) {
        ComidaEditorAlimento(
            alimento = alimentoActual,
            origenRemoto = !esLocal(alimentoActual),
            onGuardar = { nuevo -> onAlimentoElegido(nuevo) },
            onCerrar = { mostrarEditor = false },
            onElegirFoto = { ruta ->
                mostrarEditor = false
                onOmitir()
                onEditar(ruta)
            }
        )
    }
}

/**
 * Starting amount: the grams of the first portion whose label contains "pieza" (case-sensitive)
 * and has a gramos value. Otherwise 200 ml for liquids or 100 g for solids.
 */
private fun defaultGramos(alimento: JsonObject, esLiquido: Boolean): Float {
    val porciones = objs(alimento, "porciones")
    // Portions labelled "pieza" but missing gramos are skipped, and the search moves on to the
    // next one.
    val cacheada = porciones.firstNotNullOfOrNull { porcion ->
        val etiqueta = s(porcion, "etiqueta") ?: ""
        if (etiqueta.contains("pieza")) i(porcion, "gramos")?.toFloat() else null
    }
    return cacheada ?: if (esLiquido) 200f else 100f
}
