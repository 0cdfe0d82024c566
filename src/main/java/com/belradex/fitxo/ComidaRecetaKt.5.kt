package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recipe header: a tappable photo circle that opens a change-or-remove selector, plus the
 * single-line name field.
 */
@Composable
private fun CabeceraReceta(
    nombre: String,
    fotoBase64: String?,
    onNombreChange: (String) -> Unit,
    fotos: PedirFotos,
    ingredientesConFoto: List<LineaReceta>,
    onUsarFotoDeIngrediente: (LineaReceta) -> Unit,
    onQuitarFoto: () -> Unit
) {
    val context = LocalContext.current
    // Local flag for the photo selector. Tapping the circle sets it, and closing the selector
    // resets it.
    var preguntarFoto by remember { mutableStateOf(false) }
    CajaBlancaComida {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val foto = ComidaFotos.bitmap(fotoBase64)
            Box(
                Modifier
                    .padding(end = 12.dp)
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(ComidaTinta.invGris(10.0))
                    .clickable { preguntarFoto = true },
                contentAlignment = Alignment.Center
            ) {
                // When no bitmap comes back from fotoBase64, including when it is null, a
                // placeholder icon fills the circle instead.
                if (foto != null) {
                    Image(foto, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(
                        Icons.Filled.Photo,
                        null,
                        tint = COMIDA_BRILLANTE,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            BasicTextField(
                value = nombre,
                onValueChange = onNombreChange,
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(
                    color = COMIDA_NEGRO,
                    fontSize = 19.sp
                ),
                cursorBrush = SolidColor(COMIDA_ACENTO),
                decorationBox = { caja ->
                    Box {
                        // The placeholder sits under the field and shows only while the name is
                        // empty.
                        if (nombre.isEmpty()) {
                            Text(
                                tx(context, "Nombre de la receta"),
                                color = COMIDA_SEC,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // caja() draws the real editable text. Without it the field shows only the
                        // placeholder and cannot be typed into.
                        caja()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Text(
            tx(context, "Pulsa la foto de arriba para cambiarla o quitarla."),
            color = ComidaTinta.gris(0.5),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
    if (preguntarFoto) {
        // listOfNotNull drops the nulls below. Using an ingredient's photo is offered only when
        // some ingredient has a photo, and "Quitar la foto" only when a photo is set. Camera and
        // gallery are always offered.
        ComidaUI.SelectorBase(
            titulo = tx(context, "Cambiar la foto"),
            entradas = listOfNotNull(
                Entrada(
                    tx(context, "Hacer una foto"),
                    Icons.Filled.CameraAlt,
                    accion = { fotos.camara() }),
                Entrada(
                    tx(context, "Elegir de la galería"),
                    Icons.Filled.PhotoLibrary,
                    accion = { fotos.galeria(1) }),
                if (ingredientesConFoto.isNotEmpty()) Entrada(
                    tx(context, "Usar la foto de un ingrediente"),
                    Icons.Filled.Restaurant,
                    hijos = {
                        ingredientesConFoto.map { l ->
                            Entrada(
                                l.nombre,
                                Icons.Filled.Photo,
                                accion = { onUsarFotoDeIngrediente(l) })
                        }
                    }) else null,
                if (fotoBase64 != null) Entrada(
                    tx(context, "Quitar la foto"),
                    Icons.Filled.Delete,
                    rojo = true,
                    accion = onQuitarFoto) else null
            ),
            onCerrar = { preguntarFoto = false })
    }
}

/**
 * Tarjeta de los ingredientes con su aporte calculado.
 */
@Composable
private fun IngredientesReceta(
    ingredientes: List<LineaReceta>,
    onEditar: (LineaReceta) -> Unit,
    onCambiarCantidad: (String, Double) -> Unit,
    onQuitar: (String) -> Unit
) {
    val context = LocalContext.current
    CajaBlancaComida {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RotuloComida(tx(context, "INGREDIENTES"))
            // Totals are shown only once there is at least one ingredient. An empty list shows the
            // search hint below instead.
            if (ingredientes.isNotEmpty()) {
                Text(
                    "  " + fmt(
                        tx(context, "· ≈ %lld kcal · %lld g prot."),
                        RecetaLogica.totalKcal(ingredientes),
                        RecetaLogica.totalProt(ingredientes)
                    ),
                    color = ComidaTinta.gris(0.45),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        if (ingredientes.isEmpty()) {
            Text(
                tx(
                    context,
                    "Busca abajo lo que lleva (café, leche…) y tócalo: entra con su cantidad de siempre."
                ),
                color = COMIDA_SEC,
                fontSize = 15.sp
            )
        }
        ingredientes.forEach { l ->
            val onEditarFila = remember(onEditar, l) { { onEditar(l) } }
            // Quantity changes and removal identify the row by foodId, not by the LineaReceta
            // object. Editing passes the whole line.
            val onCantidadFila = remember(onCambiarCantidad, l) { { g: Double -> onCambiarCantidad(l.foodId, g) } }
            val onQuitarFila = remember(onQuitar, l) { { onQuitar(l.foodId) } }
            FilaIngrediente(l, onEditarFila, onCantidadFila, onQuitarFila)
        }
    }
}
