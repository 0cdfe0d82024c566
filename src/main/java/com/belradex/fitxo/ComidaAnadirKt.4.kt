package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
private fun EntradaIA(
    json: JsonObject,
    modo: String,
    cargando: Boolean,
    onNavegar: (String) -> Unit,
    onCalcularTexto: (String) -> Unit,
    onCalcularFotos: (List<ComidaFotos.Foto>, String, Int) -> Unit,
    onMensaje: (String) -> Unit,
) {
    val context = LocalContext.current
    // The same text state feeds both branches, so a description written in one mode is still there
    // after switching to the other.
    var texto by remember { mutableStateOf("") }
    var cantidadFoto by remember { mutableStateOf("") }
    val fotos = remember { mutableStateListOf<ComidaFotos.Foto>() }
    // Como mucho 6 fotos: las que sobran se descartan
    val pedir = rememberPedirFotos(onMensaje) { entrantes ->
        val hueco = maxOf(0, 6 - fotos.size)
        fotos.addAll(entrantes.take(hueco))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The banner hides when "hayIA" is set. In text mode, "iaApple" also hides it; photo mode
        // depends on "hayIA" alone.
        if (!json.b("hayIA") && (modo != "texto" || !json.b("iaApple"))) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFFFFAEB))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    tx(
                        context,
                        "La IA no está configurada, así que no puedo identificar la comida por texto ni por foto. Conecta la tuya (Claude o Gemini) o da el permiso para usarla.",
                    ),
                    fontSize = 15.sp,
                    color = Color(0xFF8C590D),
                )
                BotonCristal(
                    tx(context, "Ajustes → IA e integraciones"),
                    Icons.Filled.Settings,
                ) { onNavegar("/ajustes/ia") }
            }
        }

        if (modo == "foto") {
            CajaTexto(
                texto,
                { texto = it },
                tx(
                    context,
                    "Explica la comida (opcional): «bulgur con pollo de HSN, me lo he comido entero», «con dos cucharadas de aceite»…",
                ),
                80,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tx(context, "Cantidad (opcional)"),
                    fontSize = 15.sp,
                    color = ComidaTinta.gris(0.3),
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = cantidadFoto,
                    onValueChange = { nuevo -> cantidadFoto = nuevo.filter { it.isDigit() } },
                    modifier = Modifier.width(90.dp),
                    textStyle = TextStyle(textAlign = TextAlign.End),
                    placeholder = { Text("p. ej. 200") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                    ),
                )
                Text(" g", fontSize = 15.sp)
            }
            Text(
                tx(
                    context,
                    "Fotos: el plato, la tabla nutricional del envase, el peso en la báscula… Si hay etiqueta, se copian sus números tal cual.",
                ),
                fontSize = 12.sp,
                color = SEC,
            )
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                fotos.forEachIndexed { i, f ->
                    Box(Modifier.size(86.dp)) {
                        val bmp = f.miniatura
                        // A photo with no thumbnail still gets a grey 86 dp tile, so it stays
                        // visible and removable.
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.size(86.dp).clip(RoundedCornerShape(14.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Box(Modifier.size(86.dp).clip(RoundedCornerShape(14.dp))
                                .background(ComidaTinta.gris(0.9)))
                        }
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                                .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
                                .clickable { fotos.removeAt(i) },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Close, null, Modifier.size(12.dp), tint = Color.White) }
                    }
                }
                // Both add buttons disappear at 6 photos, so the camera can't exceed the limit
                // either.
                if (fotos.size < 6) {
                    BotonFotoMini(Icons.Filled.CameraAlt, tx(context, "Cámara")) { pedir.camara() }
                    // The gallery is asked only for the remaining slots, so with 2 photos it may
                    // return up to 4.
                    BotonFotoMini(Icons.Filled.PhotoLibrary, tx(context, "Galería")) { pedir.galeria(6 - fotos.size) }
                }
            }
            // Any photo is enough to calculate. Without photos, the description needs at least 3
            // characters once surrounding spaces are trimmed.
            val tieneContenido = fotos.isNotEmpty() || texto.trim().length >= 3
            BotonTurquesa(
                if (fotos.isEmpty()) tx(context, "Calcular")
                else fmt(
                    tx(context, if (fotos.size == 1) "Calcular con %ld foto" else "Calcular con %ld fotos"),
                    fotos.size,
                ),
                tieneContenido && !cargando,
            ) { onCalcularFotos(fotos.toList(), texto.trim(), cantidadFoto.toIntOrNull() ?: 0) }
        } else {
            CajaTexto(
                texto,
                { texto = it },
                tx(
                    context,
                    "Ej.: dos huevos revueltos, una tostada integral con tomate y aceite y un café con leche de avena",
                ),
                110,
            )
            // The text path sends only the trimmed description. The quantity field and photos
            // exist only in photo mode.
            BotonTurquesa(
                tx(context, "Calcular"),
                texto.trim().length >= 3 && !cargando,
            ) { onCalcularTexto(texto.trim()) }
        }
    }
}
