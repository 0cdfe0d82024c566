package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cabecera de la ficha: botón atrás, título y subtítulos, botón de favorito
// y un diálogo con el último mensaje recibido de las acciones.
@Composable
fun FichaEjercicioCabeceraFE(
    d: FichaEjercicioDatos,
    nav: Navegador,
    mostrarAtras: Boolean,
    recargar: () -> Unit,
) {
    // A null mensaje means no dialog; any message reported by the actions opens one.
    var mensaje by remember { mutableStateOf<String?>(null) }
    val fe = rememberAccionesFE(nav, recargar) { mensaje = it }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
    // Both side boxes are a fixed 52.dp wide even when empty, so the weighted title column stays
    // centred whether or not the back or favourite button is shown.
    Box(modifier = Modifier.width(52.dp), contentAlignment = Alignment.CenterStart) {
        if (mostrarAtras) IconButton(onClick = nav.atras, modifier = Modifier.background(Color.White.copy(0.8f), CircleShape).size(44.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tFE("Atrás"), tint = Tinta.negro) }
    }
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        // The title may wrap to two lines before ellipsizing, while apellido is cut at one line
        // and subtitulo wraps freely.
        Text(d.titulo, color = Tinta.negro, fontSize = 21.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
        d.apellido?.let { Text(it, color = Tinta.grisTexto, fontSize = 17.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1) }
        d.subtitulo?.let { Text(it, color = Tinta.grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center) }
    }
    Box(modifier = Modifier.width(52.dp), contentAlignment = Alignment.CenterEnd) {
        // Copied to a local so the non-null check also covers the value captured by the click
        // lambda.
        val favoritoAccion = d.favoritoAccion
        if (favoritoAccion != null) {
            // A favourite gets the filled gradient; otherwise an outlined card-coloured circle is
            // drawn.
            val fondoFavorito = if (d.favorito) Modifier.background(degradadoFE, CircleShape) else Modifier.background(Tinta.tarjeta, CircleShape).border(1.5.dp, Cristal2027.turquesa.copy(0.55f), CircleShape)
            // Size comes first so the shadow and circular background are drawn at exactly 46.dp.
            val marcoFavorito = Modifier.size(46.dp).shadow(4.dp, CircleShape).then(fondoFavorito)
            Box(modifier = marcoFavorito.clickable { fe.lanzar(favoritoAccion, emptyMap(), null) }, contentAlignment = Alignment.Center) {
                Icon(if (d.favorito) Icons.Filled.Star else Icons.Filled.StarBorder, tFE(if (d.favorito) "Quitar de favoritos" else "Añadir a favoritos"), Modifier.size(24.dp), tint = if (d.favorito) Color.White else Cristal2027.turquesaHondo)
            }
        }
    }
}
// Dismissing or pressing Aceptar both reset mensaje to null, which closes the dialog.
mensaje?.let { texto -> AlertDialog(onDismissRequest = { mensaje = null }, confirmButton = { TextButton(onClick = { mensaje = null }) { Text(tFE("Aceptar")) } }, text = { Text(text = texto) }) }
}
