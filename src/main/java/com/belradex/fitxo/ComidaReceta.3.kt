package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cabecera de la receta: a la izquierda la foto (con su menú para cambiarla) y a la
 * derecha el campo del nombre, con el aviso de nombre automático o la sugerencia para usar.
 */
@Composable
private fun CabeceraReceta(
    lineas: List<LineaReceta>,
    nombre: String,
    nombreAuto: Boolean,
    nombreSugerido: String,
    foto: ComidaFotos.Foto?,
    fotoRutaGuardada: String?,
    receta: LineaReceta?,
    fotoDestacada: Boolean,
    onNombre: (String) -> Unit,
    onUsarSugerido: () -> Unit,
    onFoto: (ComidaFotos.Foto) -> Unit,
    onFotoDeIngrediente: (LineaReceta) -> Unit,
    onQuitarFoto: () -> Unit,
    onAviso: (String) -> Unit
) {
    val context = LocalContext.current
    // Local menu state; the menu's dismiss callback sets it back to false.
    var mostrarMenu by remember { mutableStateOf(false) }
    // De las fotos elegidas solo se usa la primera
    val pedirFotos = rememberPedirFotos(onAviso, { fotos: List<ComidaFotos.Foto> ->
        fotos.firstOrNull()?.let { onFoto(it) }
    })
    // Ingredientes que tienen foto propia y se pueden usar como foto de la receta
    val conFoto = lineas.filter { it.fotoKey != null }
    Row {
        Box {
            // The route from the line passed as receta wins over the saved route, which is only
            // the fallback when that line is null or has no route. Tapping the box opens the menu
            // below.
            CuadroFotoComida(foto?.miniatura, receta?.fotoRuta ?: fotoRutaGuardada, fotoDestacada) {
                mostrarMenu = true
            }
            MenuNiveles(mostrarMenu, { mostrarMenu = false }) {
                opcionesFotoReceta(context, conFoto, fotoDestacada, pedirFotos, onFotoDeIngrediente, onQuitarFoto)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(tx(context, "Nombre"), color = COMIDA_SEC, fontSize = 12.sp)
            CampoRedondeadoReceta(
                nombre, onNombre, tx(context, "Se pone solo con los ingredientes"),
                Modifier.fillMaxWidth(), 17f, FontWeight.Medium
            )
            // With no lines yet, the note says the name will be filled in later instead of
            // claiming it already follows the ingredients.
            if (nombreAuto) {
                Text(
                    tx(
                        context,
                        if (lineas.isEmpty()) "Se pondr\u00e1 solo con lo que lleve"
                        else "Nombre autom\u00e1tico \u00b7 cambia con los ingredientes"
                    ),
                    color = COMIDA_SEC, fontSize = 12.sp
                )
            } else if (nombreSugerido.isNotEmpty() && nombreSugerido != nombre) {
                // The suggestion is offered only when the name is not automatic, the suggestion is
                // non-empty, and it differs from the current name, so tapping it always changes
                // something.
                Text(
                    fmt(tx(context, "\u21ba Usar \u00ab%@\u00bb"), nombreSugerido),
                    modifier = Modifier.clickable(onClick = onUsarSugerido),
                    color = ComidaTinta.medio, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
