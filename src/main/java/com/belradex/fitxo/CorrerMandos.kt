/*
 * Compose controls for a map screen: a row of round buttons (layers menu, 3D toggle, centre, full
 * view, street view), a search pill that shows the current destination, and a search bar that
 * looks up places as the user types. The layer and 3D choices are read and written directly on
 * CapasGps, so they are shared with any other code that reads that object; the centre, full-view
 * and street-view actions are callbacks passed in by the caller. Typing in the bar updates q,
 * which restarts a coroutine that waits 400 ms and then runs buscarSitios on the IO dispatcher.
 * The bar hands the chosen SitioGps back through elegir. abrirVistaCalle opens street view at a
 * coordinate and falls back to the web when the intent cannot be started.
 */
package com.belradex.fitxo

import android.content.Context
import android.location.Geocoder
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Boton de CONMUTADOR (vista 3D): circulo con texto centrado; se rellena
 * con el color dado mientras la vista 3D esta activa.
 */
@Composable
fun Boton3DGps(color: Color) {
    // The value is read once per composition, and the click handler flips that captured value
    // rather than reading CapasGps again.
    val tresD = CapasGps.tresD
    // The border turns transparent instead of being removed, so the circle keeps the same 0.8 dp
    // outline width in both states.
    Box(
        modifier = Modifier
            .size(44.dp)
            .shadow(3.dp, CircleShape, ambientColor = Color(0x22000000), spotColor = Color(0x22000000))
            .clip(CircleShape)
            .background(if (tresD) color else Color.White.copy(alpha = 0.85f))
            .border(0.8.dp, if (tresD) Color.Transparent else Color.White, CircleShape)
            .clickable { CapasGps.tresD = !tresD },
        contentAlignment = Alignment.Center,
    ) {
        // The label colour is the inverse of the fill: white on the filled circle, Tinta.negro on
        // translucent white.
        Text(
            "3D",
            color = if (tresD) Color.White else Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/** Fila de mandos del mapa: capas, 3D, centrar, vista completa y vista de calle. */
@Composable
fun MandosMapaGps(
    color: Color,
    activo: Boolean,
    centrar: () -> Unit,
    completo: () -> Unit,
    calle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of the children sets the left-to-right order of the buttons.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        modifier = modifier) {
        BotonCapasGps()  // capas del mapa
        Boton3DGps(color)  // conmutador 3D/2D
        // activo only switches the icon between outlined and filled; centrar is called on every
        // tap either way.
        CirculoGps(if (activo) Icons.Filled.NearMe else Icons.Outlined.NearMe, onClick = centrar)
        CirculoGps(Icons.Filled.Fullscreen, onClick = completo)
        // Prismaticos = vista de calle.
        CirculoGps(IconosPropios.prismaticos, onClick = calle)
    }
}

/** Capas del mapa: icono que despliega las opciones. */
@Composable
fun BotonCapasGps() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val ing = Idioma.en(ctx)
    // The open flag is remembered per composition, so the menu starts closed again if this button
    // leaves and re-enters composition.
    var abierto by remember { mutableStateOf(false) }
    // The Box lets the dropdown anchor to the circle it opens from.
    Box {
        CirculoGps(Icons.Filled.Layers, onClick = { abierto = true })
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Capa base (unica activa a la vez).
            OpcionCapa(if (ing) "Standard" else "Estándar", CapasGps.capa == "estandar") {
                // Each base layer writes one of three string keys and closes the menu; the check
                // mark compares against the same literals, so a capa value outside them shows no
                // check.
                CapasGps.capa = "estandar"; abierto = false
            }
            OpcionCapa(if (ing) "Satellite" else "Satélite", CapasGps.capa == "satelite") {
                CapasGps.capa = "satelite"; abierto = false
            }
            OpcionCapa(if (ing) "Hybrid" else "Híbrido", CapasGps.capa == "hibrido") {
                CapasGps.capa = "hibrido"; abierto = false
            }
            HorizontalDivider()
            Text(if (ing) "On the map" else "Encima del mapa",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = Tinta.grisTexto, fontSize = 12.sp)
            // Superposiciones, independientes de la base (se pueden combinar).
            OpcionCapa(if (ing) "Trails and paths" else "Caminos y senderos", CapasGps.caminos) {
                // Overlays only toggle and leave the menu open, so both can be changed in one
                // visit.
                CapasGps.caminos = !CapasGps.caminos
            }
            OpcionCapa(if (ing) "Bike lanes" else "Carriles bici", CapasGps.carriles) {
                CapasGps.carriles = !CapasGps.carriles
            }
        }
    }
}

/** Opcion del desplegable de capas; una marca senala la opcion activa. */
@Composable
private fun OpcionCapa(etiqueta: String, seleccionado: Boolean, onClick: () -> Unit) {
    // When the option is not selected the trailing slot stays empty; the check icon has no content
    // description.
    DropdownMenuItem(
        text = { Text(etiqueta, fontSize = 15.sp) },
        onClick = onClick,
        trailingIcon = {
            if (seleccionado) Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp))
        },
    )
}

// Boton de busqueda con dos estados: si hay destino muestra su nombre y una X
// para quitarlo; si no, invita a buscar. Pulsar en cualquier estado abre la
// busqueda.
@Composable
fun BotonBuscarSitioGps(
    titulo: String?, subtitulo: String?, color: Color,
    abrir: () -> Unit, quitar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val ing = Idioma.en(ctx)
    // A 50 percent corner radius makes the ends fully round at the 46 dp height.
    val shape = RoundedCornerShape(50)
    // The whole pill calls abrir, but the inner clickable on the X consumes its own tap, so
    // tapping the X runs quitar instead.
    Row(
        modifier
            .fillMaxWidth().height(46.dp)
            .shadow(6.dp, shape, ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
            .clip(shape).background(Color.White.copy(alpha = 0.92f))
            .clickable(onClick = abrir)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Lupa sin destino; bandera del color dado con destino.
        Icon(
            if (titulo == null) Icons.Filled.Search else Icons.Filled.Flag,
            null, Modifier.size(20.dp),
            if (titulo == null) Tinta.grisTexto else color,
        )
        // With no titulo the empty state is shown and subtitulo is ignored even when it is set.
        if (titulo == null) {
            Text(if (ing) "Search address or place" else "Buscar dirección o sitio",
                Modifier.weight(1f), color = Tinta.grisTexto, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        } else {
            Column(Modifier.weight(1f)) {
                Text(titulo, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitulo != null) {
                    // The subtitle is cut at one line without an ellipsis, unlike the title.
                    Text(subtitulo, color = Tinta.grisTexto, fontSize = 12.sp, maxLines = 1)
                }
            }
            Icon(Icons.Filled.Close, if (ing) "Remove destination" else "Quitar el destino",
                Modifier.size(28.dp).clip(CircleShape).clickable(onClick = quitar)
                    .padding(4.dp), Tinta.grisTexto)
        }
    }
}

/**
 * Buscador de direcciones y sitios: al teclear aparecen coincidencias (con
 * espera) para elegir.
 */
@Composable
fun BarraBuscarSitioGps(
    enfocar: Boolean, // true: pide el foco al abrirse
    cerca: Pair<Double, Double>?, // posicion con la que se sesga la busqueda
    elegir: (SitioGps) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val ing = Idioma.en(ctx)
    var q by remember { mutableStateOf("") }
    var sitios by remember { mutableStateOf<List<SitioGps>>(emptyList()) }
    // This is kept separate from an empty sitios so the message appears only after a finished
    // search, not for queries too short to search.
    var sinResultados by remember { mutableStateOf(false) }
    val foco = remember { FocusRequester() }
    // Pide el foco solo si enfocar.
    LaunchedEffect(Unit) { if (enfocar) runCatching { foco.requestFocus() } }
    // Instantaneo con espera: cada tecla relanza tras 400 ms sin teclear.
    LaunchedEffect(q) {
        // Clearing the flag first hides a stale message as soon as the text changes.
        sinResultados = false
        // Short queries clear the list at once, with no wait: "  ab " trims to "ab", length 2, so
        // no lookup is made.
        if (q.trim().length < 3) { sitios = emptyList(); return@LaunchedEffect }
        // A new q cancels this effect and starts another, so typing "madr" and then "madri" within
        // 400 ms drops the first search; a lookup already running still finishes, but its result
        // is discarded because withContext resumes into a cancelled coroutine.
        delay(400)
        // The untrimmed q is what reaches the geocoder.
        val r = withContext(Dispatchers.IO) { buscarSitios(ctx, q, cerca) }
        sitios = r
        sinResultados = r.isEmpty()
    }
    // Applied after the caller's modifier through then, so the caller's size and padding are set
    // first and the shadow, clip and background follow them.
    val cuerpo = Modifier
        .shadow(6.dp, RoundedCornerShape(23.dp), ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
        .clip(RoundedCornerShape(23.dp))
        .background(Color.White.copy(alpha = 0.96f))
    Column(modifier.then(cuerpo)) {
        Row(Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Search, null, Modifier.size(20.dp), Tinta.grisTexto)
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the text field in the same Box and shows only while q
                // is empty.
                if (q.isEmpty()) {
                    Text(if (ing) "Search address or place" else "Buscar dirección o sitio",
                        color = Tinta.grisTexto, fontSize = 16.sp, maxLines = 1)
                }
                BasicTextField(value = q, onValueChange = { q = it },
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = Tinta.negro, fontSize = 16.sp),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(foco))
            }
            if (q.isNotEmpty()) {
                // Clearing q relaunches the effect, and the length rule then empties the results.
                Icon(Icons.Filled.Close, null, Modifier.size(28.dp).clip(CircleShape)
                    .clickable { q = "" }.padding(4.dp), Tinta.grisTexto)
            }
        }
        // Una linea separa cada coincidencia.
        for (sitio in sitios) {
            HorizontalDivider(color = Color(0x14000000))
            // Choosing clears q and the list before calling elegir; the cleared q also restarts
            // the effect, which resets sinResultados.
            Column(Modifier.fillMaxWidth()
                .clickable { q = ""; sitios = emptyList(); elegir(sitio) }
                .padding(horizontal = 16.dp, vertical = 9.dp)) {
                Text(sitio.nombre, color = Tinta.negro, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty detalle leaves a one-line row.
                if (sitio.detalle.isNotEmpty()) {
                    Text(sitio.detalle, color = Tinta.grisTexto, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // This is set only when a completed search returned nothing, which also covers devices
        // with no geocoder.
        if (sinResultados) {
            Text(if (ing) "Nothing found." else "No se ha encontrado nada.",
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Tinta.grisTexto, fontSize = 13.sp)
        }
    }
}

// Busca sitios con el Geocoder de Android. Con `cerca` prefiere las
// coincidencias en un recuadro de 0.6 grados alrededor y, si no hay,
// cualquiera. Quita los duplicados por coordenadas.
private fun buscarSitios(c: Context, q: String, cerca: Pair<Double, Double>?): List<SitioGps> {
    // Without a geocoder backend the result is an empty list, and the bar then shows its
    // nothing-found text.
    if (!Geocoder.isPresent()) return emptyList()
    val geocoder = Geocoder(c, Locale.getDefault())
    // The order of the arguments below treats first as latitude and second as longitude: cerca
    // (40.4, -3.7) gives latitudes 39.8 to 41.0 and longitudes -4.3 to -3.1.
    val rect = cerca
    // Any exception from either lookup, such as a network failure, becomes an empty list through
    // getOrNull.
    val lista = runCatching {
        // These are the blocking overloads, which is why the whole search runs on the IO
        // dispatcher.
        @Suppress("DEPRECATION")
        if (rect != null) {
            // Both calls ask for at most 6 results; a null or empty answer inside the box falls
            // through to the same query with no box.
            geocoder.getFromLocationName(q, 6,
                rect.first - 0.6, rect.second - 0.6, rect.first + 0.6, rect.second + 0.6)
                ?.takeIf { it.isNotEmpty() } ?: geocoder.getFromLocationName(q, 6)
        } else {
            geocoder.getFromLocationName(q, 6)
        }
    }.getOrNull() ?: emptyList()
    // The name is featureName unless it is empty or all digits, such as a bare house number "12";
    // otherwise it is the address line up to the first comma, so "Calle Mayor 5, Madrid" gives
    // "Calle Mayor 5". Results with the exact same latitude and longitude collapse to the first.
    return lista.map { a ->
        val linea = a.getAddressLine(0) ?: ""
        val nombre = a.featureName?.takeIf { it.isNotEmpty() && !it.all(Char::isDigit) }
            ?: linea.substringBefore(",")
        SitioGps(nombre, linea, a.latitude, a.longitude)
    }.distinctBy { it.lat to it.lon }
}

/** Street View de Google Maps; sin la app instalada abre el enlace web. */
fun abrirVistaCalle(c: Context, lat: Double, lon: Double) {
    // The package pin sends the intent only to the Google Maps app; without that app,
    // startActivity throws and the fallback runs.
    val vista = android.content.Intent(android.content.Intent.ACTION_VIEW,
        Uri.parse("google.streetview:cbll=$lat,$lon")).setPackage("com.google.android.apps.maps")
    // The fallback runs only when the first start fails, and its own failure, for example with no
    // app able to open the web link, is swallowed.
    runCatching { c.startActivity(vista) }.onFailure {
        runCatching {
            // The web link opens a panorama at the same coordinates in whatever app handles it.
            c.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=$lat,$lon")))
        }
    }
}
