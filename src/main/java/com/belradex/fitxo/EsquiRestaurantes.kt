/*
 * Plugs the restaurants of a ski station into the shared directory framework.
 * EsquiRestaurantesAlmacen is a generic store built from the restaurant parser, the search and
 * vote functions and a copy lambda. The screen loads a station into that store and then reads the
 * store back on each recomposition, filtering the list through the per-station state in `lista`.
 * Tapping a card sets `seleccion`, which opens the ficha in an overlay. The ficha loads the
 * station again if it needs to, shows the restaurant, and fetches the Tripadvisor block only after
 * that. Votes and "he estado" / "quiero ir" marks always go through the store.
 */
package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarHalf
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Restaurantes de una estación sobre el marco del directorio: almacén, lista con tipos, filtros,
 * hoja de filtros y búsqueda, tarjeta y ficha con los datos de Tripadvisor.
 */
val EsquiRestaurantesAlmacen = EsquiDirectorioAlmacen<EsquiRestaurantesVM, EsquiRestaurantesVM.Restaurante>(
    "restaurante",
    EsquiRestaurantesLogica::ruta,
    "api/movil/esqui/restaurantes",
    "restaurante",
    EsquiRestaurantesVM::de,
    { EsquiRestaurantesVM.Restaurante.de(it)!! },
    { it.id },
    EsquiRestaurantesLogica::buscar,
    EsquiRestaurantesLogica::poner,
    EsquiRestaurantesLogica::conservarGaleria,
    EsquiRestaurantesLogica::votar,
    { it.voto },
    { r, he, quiero -> r.copy(heEstado = he ?: r.heEstado, quieroIr = quiero ?: r.quieroIr) },
    EsquiRestaurantesLogica::sitioAviso,
)

/**
 * If `idInicial` is given, the ficha is open on the first frame, before the list has loaded, and
 * closing it leaves the whole screen.
 */
@Composable
fun EsquiRestaurantesPantalla(estacion: String, web: String?, nav: Navegador, idInicial: String? = null, datosPrueba: JsonObject? = null) {
    val t = esquiDirectorioTraductor()
    // Keyed on `estacion`, so switching station gives a new list state (type, second filter,
    // query, sheet filters) instead of carrying over the old one.
    val lista = remember(estacion) { EsquiDirectorioEstadoLista.de("restaurantes", estacion) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so a later change of `idInicial` does not reset the current
    // selection.
    var seleccion by remember { mutableStateOf(idInicial) }
    var mostrarFiltros by remember { mutableStateOf(false) }
    // Reruns only when `estacion` changes. With `datosPrueba` the store is filled directly and no
    // load is attempted.
    LaunchedEffect(estacion) {
        if (datosPrueba != null) {
            EsquiRestaurantesAlmacen.poner(estacion, EsquiRestaurantesVM.de(datosPrueba)); return@LaunchedEffect
        }
        // An error is shown only when the store holds nothing for this station. A failed refresh
        // over earlier data keeps showing that data.
        try { EsquiRestaurantesAlmacen.cargar(estacion, true); fallo = null }
        catch (e: Exception) { if (EsquiRestaurantesAlmacen.pantallas[estacion] == null) fallo = e.message }
    }
    // Falls back to parsing `datosPrueba` so test data is visible on the first composition, before
    // the effect has stored it.
    val vm = EsquiRestaurantesAlmacen.pantallas[estacion] ?: datosPrueba?.let { EsquiRestaurantesVM.de(it) }
    // Builds the two chip rows from the view model's filters and types; a missing view model gives
    // empty lists and so no rows.
    val (tipos, resto) = EsquiRestaurantesLogica.filas(vm?.filtros.orEmpty(), vm?.tipos.orEmpty(), vm?.filtros2.orEmpty(), t)
    // Filters by type, second filter and query first, then applies the sheet filters and the
    // "quiero ir" setting to that result.
    val vistos = EsquiRestaurantesLogica.conHoja(
        EsquiRestaurantesLogica.vistos(vm?.restaurantes.orEmpty(), lista.tipo, lista.filtro2, lista.q), lista.hoja, lista.quieroIr,
    )
    // Prefers the caller's web, then the station's own, then the directory default for
    // "restaurantes".
    val webEfectiva = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("restaurantes")
    // Shared by the floating toggle (every visible restaurant) and each card (a one-item list).
    val verEnMapa: (List<EsquiRestaurantesVM.Restaurante>) -> Unit = { rs ->
        EsquiDirectorioMapa.abrir(nav, estacion, EsquiRestaurantesLogica.marcas(rs, t), EsquiRestaurantesLogica.caja(rs), EsquiRestaurantesLogica.enPueblo(rs))
    }
    // Example: opened with `idInicial` "a", closing "a" calls nav.atras(); after tapping card "b",
    // closing only sets `seleccion` to null and the list shows again.
    val cerrarFicha: () -> Unit = { if (seleccion != null && seleccion == idInicial) nav.atras() else seleccion = null }
    Box {
        // The toggle appears only when the list is available, and gets a null action when no
        // restaurant passes the filters.
        EsquiDirectorioLista(
            flotante = {
                if (vm != null && vm.disponible) EsquiDirectorioConmutador(if (vistos.isEmpty()) null else ({ verEnMapa(vistos) }))
            },
        ) {
            item {
                // Closing the search box clears the query as well, so the full list comes back.
                if (lista.buscando) {
                    EsquiDirectorioBuscador(lista.q, { lista.q = it }, t("Nombre, comida, calle…")) { lista.q = ""; lista.buscando = false }
                } else {
                    EsquiDirectorioCabecera(vm?.titulo ?: t("Restaurantes"), t("Buscar restaurantes"), nav.atras, { lista.buscando = true })
                }
            }
            // Four mutually exclusive states: a usable list, a view model without a list (its own
            // text), a load error, or still loading.
            if (vm != null && vm.disponible) {
                if (tipos.isNotEmpty()) item {
                    EsquiDirectorioFilaUno(tipos.map { it.copy(titulo = t(it.titulo)) }, lista.tipo ?: "todos") { id ->
                        lista.tipo = if (id == "todos") null else EsquiDirectorioLogica.elegirUno(lista.tipo, id)
                    }
                }
                if (resto.isNotEmpty()) item {
                    // Same rule as the type row, applied to the second filter.
                    EsquiDirectorioFilaUno(resto.map { it.copy(titulo = t(it.titulo)) }, lista.filtro2 ?: "todos") { id ->
                        lista.filtro2 = if (id == "todos") null else EsquiDirectorioLogica.elegirUno(lista.filtro2, id)
                    }
                }
                item {
                    // Only sheet filters that are switched on appear as chips. Removing a chip
                    // takes its id out of `lista.hoja`, and the last callback opens the sheet.
                    val hoja = EsquiRestaurantesLogica.filtrosHoja(vm.filtros2).filter { it.id in lista.hoja }
                    EsquiDirectorioFiltros(emptyList(), emptySet(), hoja, {}, { lista.hoja = lista.hoja - it }, { mostrarFiltros = true })
                }
                // Keyed by restaurant id so rows keep their identity while the filters change.
                items(vistos, key = { it.id }) { r ->
                    TarjetaRestaurante(r, estacion, { seleccion = r.id }, { verEnMapa(listOf(r)) })
                }
                item { EsquiDirectorioPieLista(EsquiRestaurantesLogica.contador(vistos.size, t), t("Restaurantes"), vm.fuente) }
            } else if (vm != null) {
                // The station answered but has no restaurant list, so its text or a default
                // message is shown with a link to the web.
                item { EsquiDirectorioSinPantalla(vm.texto ?: t("Aún no hay restaurantes de esta estación."), t("Ver la web de la estación"), webEfectiva) }
            } else if (fallo != null) {
                // `fallo` is a delegated var, so Kotlin cannot smart-cast it after the check and
                // the elvis is still needed.
                item { EsquiDirectorioSinPantalla(fallo ?: "", t("Ver la web de la estación"), webEfectiva) }
            } else {
                item { EsquiDirectorioCargando(80.dp) }
            }
        }
        // The overlay is shown while something is selected, and the same close action serves both
        // the overlay and the ficha.
        EsquiDirectorioEncima(seleccion != null, cerrarFicha) {
            seleccion?.let { EsquiRestaurantesFicha(estacion, it, nav, cerrarFicha) }
        }
    }
    // The sheet sits outside the Box and needs the view model. Its button label shows how many
    // restaurants currently pass the filters.
    if (mostrarFiltros && vm != null) {
        EsquiDirectorioHojaFiltros(
            EsquiRestaurantesLogica.filtrosHoja(vm.filtros2).map { it.copy(titulo = t(it.titulo)) }, lista.hoja, { lista.hoja = it },
            EsquiDirectorioLogica.formato(t("Ver %@"), EsquiRestaurantesLogica.contador(vistos.size, t)), { mostrarFiltros = false },
        )
    }
}

/** Tarjeta de un restaurante: insignias, nombre, tipos, dónde está y la fila de acciones. */
@Composable
fun TarjetaRestaurante(r: EsquiRestaurantesVM.Restaurante, estacion: String, abrir: () -> Unit, verEnMapa: () -> Unit) {
    // The card reads the view model straight from the store to get the filter titles for the line
    // of types.
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    val vm = EsquiRestaurantesAlmacen.pantallas[estacion]
    Box {
        // The location shows `dentroDe` when there is one, otherwise `sitio` only when it differs
        // from the zone title, so the same text never appears twice.
        EsquiDirectorioTarjeta(
            EsquiRestaurantesLogica.insignias(r).map(t), r.nombre,
            EsquiRestaurantesLogica.lineaTipos(r, vm?.filtros.orEmpty()),
            EsquiDirectorioUbicacion(r.zonaTitulo, EsquiRestaurantesLogica.dentroDe(r, t) ?: r.sitio.takeIf { it != r.zonaTitulo }),
            emptyList(), abrir,
            { EsquiDirectorioLogoRedondo(null, Icons.Filled.Restaurant, colorHex(r.hex), 46.dp) },
            {
                // `llegar` only decides whether the directions action exists. The action itself
                // reads `punto[0]` and `punto[1]`, so it needs both coordinates.
                val llegar = EsquiRestaurantesLogica.comoLlegar(r)
                EsquiDirectorioAcciones(
                    r.arriba, r.abajo, r.voto, r.quieroIr,
                    { EsquiRestaurantesAlmacen.votar(estacion, r, it) },
                    { EsquiRestaurantesAlmacen.marcar(estacion, r, quieroIr = !r.quieroIr) },
                    EsquiDirectorioLogica.llamar(r.telefono),
                    EsquiDirectorioAccionPrincipal(
                        t("Cómo llegar"), Icons.Filled.NearMe, EsquiDirectorioLogica.formato(t("Cómo llegar a %@"), r.nombre), "llegar",
                        llegar?.let { u -> { EsquiDirectorioAbrir.comoLlegar(ctx, r.punto[0], r.punto[1], EsquiRestaurantesLogica.aPie(r), t("Cómo llegar")) } },
                    ),
                    { motivo -> EsquiFichas.apuntar("restaurante", estacion, r.id, motivo, "lista") },
                )
            },
        )
        // Overlays the notice mark for this restaurant's key on top of the card.
        EsquiDirectorioAvisoMarca(EsquiRestaurantesLogica.sitioAviso(r.id))
    }
}

/**
 * The "improve ficha" action is offered only once the restaurant is found in the store. The
 * content is always composed in its non-embedded form.
 */
@Composable
fun EsquiRestaurantesFicha(estacion: String, id: String, nav: Navegador, cerrar: () -> Unit, datosPrueba: JsonObject? = null) {
    val r = EsquiRestaurantesAlmacen.uno(estacion, id)
    EsquiDirectorioMarcoFicha(
        cerrar,
        { EsquiDirectorioAvisoMarca(EsquiRestaurantesLogica.sitioAviso(id)) },
        r?.let { { EsquiDirectorioMejorarFicha("restaurante", estacion, it.id) } },
    ) { EsquiRestaurantesFichaContenido(estacion, id, nav, false, datosPrueba) }
}

/** Carga la estación y enseña la ficha de un restaurante, con su Tripadvisor si lo hay. */
@Composable
fun EsquiRestaurantesFichaContenido(estacion: String, id: String, nav: Navegador, embebida: Boolean = false, datosPrueba: JsonObject? = null) {
    val t = esquiDirectorioTraductor()
    var fallo by remember { mutableStateOf<String?>(null) }
    var cargado by remember { mutableStateOf(false) }
    // Keyed on `id`, so the Tripadvisor data of one restaurant is never shown on another.
    val tripadvisor = remember(id) { mutableStateOf<EsquiRestaurantesTripadvisor?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(estacion, id) {
        // A "ver" mark is recorded on every open, even when test data is used.
        EsquiFichas.apuntar("restaurante", estacion, id, "ver")
        if (datosPrueba != null) {
            EsquiRestaurantesAlmacen.poner(estacion, EsquiRestaurantesVM.de(datosPrueba)); cargado = true; return@LaunchedEffect
        }
        try {
            // If the station loads but this restaurant is not in it, a second load through
            // esquiRestaurantesFichaCargar is tried.
            EsquiRestaurantesAlmacen.cargar(estacion)
            if (EsquiRestaurantesAlmacen.uno(estacion, id) == null) esquiRestaurantesFichaCargar(estacion)
            fallo = null
        } catch (e: Exception) {
            // As on the list screen, the error is shown only when the restaurant is still unknown.
            if (EsquiRestaurantesAlmacen.uno(estacion, id) == null) fallo = e.message
        }
        // Set on both paths, so a restaurant that was not found shows a message instead of an
        // endless spinner.
        cargado = true
        // Fetched after the main load, so the ficha can already show without Tripadvisor. If
        // `estacion` or `id` changes, the effect is cancelled with it.
        esquiRestaurantesFichaTripadvisor(estacion, id, tripadvisor)
    }
    val vm = EsquiRestaurantesAlmacen.pantallas[estacion]
    val r = EsquiRestaurantesLogica.buscar(vm, id)
    // A found restaurant wins over an error. Uploading a photo reloads the station in the
    // remembered scope.
    when {
        r != null -> FichaRestaurante(r, vm, estacion, nav, embebida, tripadvisor.value) { scope.launch { esquiRestaurantesFichaCargar(estacion) } }
        fallo != null -> AvisoFichaDirectorio(fallo ?: "")
        cargado -> AvisoFichaDirectorio(vm?.texto ?: t("No encuentro este restaurante."))
        else -> EsquiDirectorioCargando(80.dp)
    }
}

@Composable
internal fun AvisoFichaDirectorio(mensaje: String) {
    Text(mensaje, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 60.dp))
}

@Composable
private fun FichaRestaurante(
    r: EsquiRestaurantesVM.Restaurante, vm: EsquiRestaurantesVM?, estacion: String, nav: Navegador, embebida: Boolean,
    ta: EsquiRestaurantesTripadvisor?, alSubirFoto: () -> Unit,
) {
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    // Records a reason, such as "foto", "llamar" or "mapa", against this restaurant.
    val marcar: (String) -> Unit = { motivo -> EsquiFichas.apuntar("restaurante", estacion, r.id, motivo) }
    val verEnMapa = { EsquiDirectorioMapa.abrir(nav, estacion, EsquiRestaurantesLogica.marcas(listOf(r), t)) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Joins the restaurant's photos with those from Tripadvisor; with no photos at all the
        // carousel is left out.
        val fotos = EsquiRestaurantesLogica.fotosCarrusel(r, EsquiRestaurantesLogica.fotosTripadvisor(ta, t))
        if (fotos.isNotEmpty()) EsquiDirectorioCarrusel(fotos, true) { }
        EsquiDirectorioSubirFoto(EsquiRestaurantesLogica.sitioFotos(estacion, r.id), { marcar("foto") }, alSubirFoto)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val insignias = EsquiRestaurantesLogica.insigniasFicha(r)
            if (insignias.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (i in insignias) EsquiDirectorioInsignia(t(i)) }
            EsquiDirectorioNombreFicha(r.nombre)
            EsquiRestaurantesLogica.lineaTipos(r, vm?.filtros.orEmpty())?.let { Text(it, color = Tinta.grisTexto, fontSize = 17.sp) }
        }
        Text(r.emoji, fontSize = 40.sp)
    }
    r.nota?.let { Text(it, color = Tinta.negro, fontSize = 17.sp) }
    ta?.let { TripadvisorFicha(it, r.nombre, en) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiDirectorioRotulo(t("Dónde está"))
        // "borreguiles" gets the terrain icon; every other zone gets the building icon.
        EsquiDirectorioFilaDato(if (r.zona == "borreguiles") Icons.Filled.Terrain else Icons.Filled.Apartment, r.sitio)
        EsquiRestaurantesLogica.dentroDe(r, t)?.let { EsquiDirectorioFilaDato(Icons.Filled.Apartment, it) }
        if (r.aproximado) EsquiDirectorioFilaDato(Icons.Outlined.Place, t("En el mapa, el punto es aproximado (su edificio)"))
    }
    // Call, web and booking buttons appear only when their link can be built. Directions is always
    // added, and the map button only outside embedded mode.
    val acciones = buildList {
        EsquiDirectorioLogica.llamar(r.telefono)?.let { tlf ->
            add(EsquiDirectorioBoton("llamar", t("Llamar"), Icons.Filled.Phone, EsquiDirectorioEstilo.verdeLlamar,
                EsquiDirectorioLogica.formato(t("Llamar a %@"), r.nombre)) { EsquiDirectorioAbrir.url(ctx, tlf) })
        }
        EsquiDirectorioLogica.web(r.web)?.let { u ->
            add(EsquiDirectorioBoton("web", t("Web"), Icons.Filled.Public, EsquiDirectorioEstilo.azulWeb,
                EsquiDirectorioLogica.formato(t("Web de %@"), r.nombre)) { EsquiDirectorioAbrir.url(ctx, u) })
        }
        // Booking is skipped when its link is the same as the web link, so two buttons never open
        // one page.
        EsquiDirectorioLogica.web(r.reserva)?.takeIf { it != r.web }?.let { u ->
            add(EsquiDirectorioBoton("reserva", t("Reservar"), Icons.Filled.EventAvailable, EsquiDirectorioEstilo.rojoReservar,
                EsquiDirectorioLogica.formato(t("Reservar mesa en %@"), r.nombre)) { EsquiDirectorioAbrir.url(ctx, u) })
        }
        add(EsquiDirectorioBoton("llegar", t("Cómo llegar"), Icons.AutoMirrored.Filled.DirectionsWalk, EsquiDirectorioEstilo.moradoLlegar,
            EsquiDirectorioLogica.formato(t("Cómo llegar a %@"), r.nombre)) {
            EsquiDirectorioAbrir.comoLlegar(ctx, r.punto[0], r.punto[1], EsquiRestaurantesLogica.aPie(r), t("Cómo llegar"))
        })
        if (!embebida) add(EsquiDirectorioBoton("mapa", t("Ver en el mapa"), Icons.Filled.Map, colorHex(EsquiRestaurantesLogica.HEX)) { verEnMapa() })
    }
    EsquiDirectorioBotonesFicha(acciones, marcar)
    // The "he estado" and "quiero ir" toggles send the inverse of the current value. The call icon
    // records "llamar" before dialing.
    EsquiDirectorioFilaIconos(
        r.arriba, r.abajo, r.voto, r.heEstado, r.quieroIr,
        { EsquiRestaurantesAlmacen.votar(estacion, r, it) },
        { EsquiRestaurantesAlmacen.marcar(estacion, r, heEstado = !r.heEstado) },
        { EsquiRestaurantesAlmacen.marcar(estacion, r, quieroIr = !r.quieroIr) },
        EsquiDirectorioLogica.llamar(r.telefono)?.let { tlf -> { marcar("llamar"); EsquiDirectorioAbrir.url(ctx, tlf) } },
        if (embebida) null else ({ marcar("mapa"); verEnMapa() }),
    )
    // The data source footer appears only when the view model has one.
    vm?.fuente?.let { EsquiDirectorioPie(it) }
}

/** La nota de Tripadvisor en burbujas, las opiniones y los enlaces. */
@Composable
internal fun TripadvisorFicha(ta: EsquiRestaurantesTripadvisor, nombre: String, en: Boolean) {
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().esquiDirectorioCristal().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t("Puntuación de los viajeros de Tripadvisor"), color = Tinta.grisTexto, fontSize = 12.sp)
        // Without a rating the whole row is skipped, including the count of opinions.
        ta.nota?.let { nota ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(EsquiRestaurantesLogica.textoNota(nota, en), color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 6.dp))
                // Each bubble value picks its icon: 1 or more gives a full star, above 0 a half
                // star (e.g. 0.5), and 0 or less an outline.
                for (b in EsquiRestaurantesLogica.burbujas(nota)) {
                    Icon(if (b >= 1.0) Icons.Filled.Star else if (b > 0.0) Icons.Filled.StarHalf else Icons.Filled.StarOutline, null,
                        Modifier.size(16.dp), tint = Tinta.bien)
                }
                ta.numOpiniones?.let { Text(EsquiRestaurantesLogica.textoOpiniones(it, t), color = Tinta.grisTexto, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 6.dp)) }
            }
        }
        ta.url?.let { u ->
            Row(Modifier.clickable { EsquiDirectorioAbrir.url(ctx, u) }, verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uses Tripadvisor's own name for the place when it has one, otherwise the
                // restaurant's name.
                Text(EsquiDirectorioLogica.formato(t("%@ en Tripadvisor"), ta.nombre ?: nombre), color = EsquiDirectorioEstilo.azul, fontSize = 15.sp)
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(14.dp), tint = EsquiDirectorioEstilo.azul)
            }
        }
        ta.urlOpinar?.let { u -> Text(t("Escribir una opinión"), Modifier.clickable { EsquiDirectorioAbrir.url(ctx, u) }, color = EsquiDirectorioEstilo.azul, fontSize = 15.sp) }
    }
}
