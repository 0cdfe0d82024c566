package com.belradex.fitxo

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Contenido de la pantalla de Fitness: búsqueda, pastillas de filtros y las listas de
// entrenos, o su estado vacío, de error o de carga.
@Composable
private fun BoxScope.fitnessContenidoFondo(
    datos: JsonObject?, prefs: SharedPreferences, english: Boolean, navegador: Navegador, mensaje: String?,
    busqueda: MutableState<String>, filtros: MutableState<FiltrosFitness>, mostrarFiltros: MutableState<Boolean>,
    reintentar: () -> Unit,
) {
    val msgtex = mensaje

    // Header, list and states scroll together as one column. The 120dp bottom padding leaves room
    // below the last item.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Cabecera: botón atrás, título y logo a la derecha.
        Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Box(
                Modifier.align(Alignment.CenterStart).size(40.dp).clip(CircleShape)
                    .background(Color.White.copy(0.8f)).clickable(onClick = navegador.atras),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Tinta.negro)
            }
            Text("Fitness", fontSize = 30.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center))
            Box(Modifier.align(Alignment.CenterEnd)) {
                LogoFitXO(30)
            }
        }

        // Búsqueda + botón de filtros
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).cristal().padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, null, modifier = Modifier.size(20.dp), tint = Tinta.gris)
                Box(Modifier.weight(1f)) {
                    // The Box stacks its children, so this placeholder sits under the text field.
                    // It is drawn only while the search text is empty.
                    if (textoBusqueda(busqueda).isEmpty()) {
                        Text(trE("Buscar entrenamientos", "Search workouts"), color = Tinta.gris, fontSize = 16.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    BasicTextField(
                        value = textoBusqueda(busqueda),
                        onValueChange = { fijarTexto(busqueda, it) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp),
                        singleLine = true,
                    )
                }
                // The clear icon appears only while there is text. Tapping it sets the search to
                // "".
                if (textoBusqueda(busqueda).isNotEmpty()) {
                    Icon(Icons.Filled.Cancel, null,
                        modifier = Modifier.size(18.dp).clickable { fijarTexto(busqueda, "") },
                        tint = Color(0x55000000))
                }
            }
            // Botón de filtros: cristal, o tintado en turquesa con el número de filtros activos
            val filtrosActivos = filtros(filtros).cuantos
            val cotillaBase = Modifier.cristal()
            val cotillaActiva = Modifier
                .clip(RoundedCornerShape(50))
                .background(Tinta.turquesa.copy(alpha = 0.25f))
                .border(0.8.dp, Color.White, RoundedCornerShape(50))
            // The turquoise pill is used once at least one filter is active. Tapping only sets
            // mostrarFiltros to true. The filter sheet is shown elsewhere from that flag.
            Row(
                modifier = (if (filtrosActivos > 0) cotillaActiva else cotillaBase)
                    .clickable { fijarBooleano(mostrarFiltros, true) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Tune, null, modifier = Modifier.size(18.dp))
                Text(
                    text = if (filtrosActivos > 0) String.format(if (english) "Filters · %d" else "Filtros · %d", filtrosActivos) else trE("Filtros", "Filters"),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // There are three states: data, then error, then loading. When datos is present, mensaje
        // is ignored.
        if (datos != null) {
            // Pastillas fijas: zonas y tipos
            val zonas = listOf("" to trE("Todo", "All")) +
                objs(datos, "zonas").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") }
            FilaPastillasFit(zonas, filtros(filtros).zona) {
                // copy() changes only zona and keeps every other filter. guardar receives prefs
                // along with the state.
                guardar(prefs, filtros, filtros(filtros).copy(zona = it))
            }
            val tipos = listOf("" to trE("Todo", "All")) +
                objs(datos, "tipos").map { (s(it, "id") ?: "") to (s(it, "label") ?: "") }
            FilaPastillasFit(tipos, filtros(filtros).tipo) {
                guardar(prefs, filtros, filtros(filtros).copy(tipo = it))
            }

            // Resumen de filtros activos. Tocarlo muestra los filtros, como el botón.
            if (filtros(filtros).cuantos > 0) {
                val nombreNivel = objs(datos, "niveles").firstOrNull { s(it, "id") == filtros(filtros).nivel }?.let { s(it, "label") }
                val nombreMaterial = objs(datos, "materiales").firstOrNull { s(it, "id") == filtros(filtros).material }?.let { s(it, "label") }
                val nombreDuracion = objs(datos, "duraciones").firstOrNull { s(it, "id") == filtros(filtros).duracion }?.let { s(it, "label") }
                val sinSaltos = if (filtros(filtros).sinSaltos) trE("Sin saltos", "No jumping") else null
                val partes = listOfNotNull(nombreNivel, nombreMaterial, nombreDuracion, sinSaltos)
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0x14808080))
                        .clickable { fijarBooleano(mostrarFiltros, true) }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Tune, null, modifier = Modifier.size(15.dp), tint = Tinta.grisTexto)
                    Text(partes.joinToString(" · "), fontSize = 15.sp, color = Tinta.grisTexto,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // Lista filtrada + búsqueda
            val lista = FitnessLogica.lista(datos, filtros(filtros), textoBusqueda(busqueda))

            // Vacío: aviso y botón para quitar filtros y búsqueda
            if (lista.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(trE("Ningún entreno con estos filtros.", "No workouts with these filters."), fontSize = 15.sp, color = Tinta.grisTexto)
                    // Both filters and search are reset. Filters go back to FiltrosFitness()
                    // defaults via guardar, and the search text becomes "".
                    TextButton(onClick = {
                        guardar(prefs, filtros, FiltrosFitness())
                        fijarTexto(busqueda, "")
                    }) { Text(trE("Quitar filtros", "Clear filters"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            } else {
                // Hero pensado para ti
                val destacado = FitnessLogica.recomendado(datos, lista)!!
                // The reason text is shown only when the recommendation's zona matches the
                // featured workout's zona. Otherwise motivo is null.
                val motivo = o(datos, "recomendado")
                    ?.takeIf { s(it, "zona") == s(destacado, "zona") }
                    ?.let { s(it, "motivo") }
                PortadaFit(datos, destacado, motivo, english, navegador)

                // Entrenos rápidos por zona, sin el recomendado
                val resto = lista.filter { s(it, "id") != s(destacado, "id") }
                val rapidos = FitnessLogica.rapidosPorZona(datos, resto)
                if (rapidos.isNotEmpty()) {
                    Text(trE("Entrenos rápidos", "Quick workouts"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    RejillaFit(datos, rapidos, navegador)
                }

                // Entrenos completos por zona
                Text(trE("Entrenos completos", "Full workouts"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Sections follow the order of datos["zonas"], and each zone is sorted by titulo.
                // A workout whose zona matches no zone id is not listed in this section. The
                // heading above is drawn even when no zone ends up with items.
                objs(datos, "zonas").forEach { zona ->
                    val delaZona = lista.filter { s(it, "zona") == s(zona, "id") }.sortedBy { s(it, "titulo") }
                    if (delaZona.isNotEmpty()) {
                        Text(s(zona, "label") ?: "", fontSize = 17.sp, color = Tinta.grisTexto, fontWeight = FontWeight.SemiBold)
                        RejillaFit(datos, delaZona, navegador)
                    }
                }
            }

            // Planes: cada uno abre su ruta
            val planes = FitnessLogica.planes(datos, filtros(filtros).zona)
            if (planes.isNotEmpty()) {
                Text(trE("Planes", "Plans"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                planes.forEach { pl ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta)
                            .clickable { s(pl, "ruta")?.let { navegador.abrir(it) } }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FotoArribaE(s(pl, "foto"), Modifier.size(width = 130.dp, height = 88.dp).clip(RoundedCornerShape(14.dp)))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(s(pl, "titulo") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            Text(s(pl, "detalle") ?: "", fontSize = 12.sp, color = Tinta.grisTexto)
                        }
                        Icon(Icons.Filled.ChevronRight, null, tint = Color(0x55000000))
                    }
                }
            }
        } else if (msgtex != null) {
            // Error: mensaje y botón para reintentar
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This is reached only when datos is null and mensaje is non-null. Retrying calls
                // reintentar.
                Text(msgtex, fontSize = 13.sp, color = Tinta.grisTexto)
                TextButton(onClick = reintentar) {
                    Text(trE("Reintentar", "Retry"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Cargando
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                // Shown while datos and mensaje are both null.
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
    }

}
