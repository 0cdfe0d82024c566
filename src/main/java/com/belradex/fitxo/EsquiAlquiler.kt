/*
 * Builds the ski rental-shop directory in Compose: a filterable list, shop cards, and a detail
 * sheet that opens over the list. All three read the shared
 * `EsquiAlquilerAlmacen.pantallas[estacion]` on every recomposition, so any load, vote or mark
 * that updates the store redraws them without local copies. The list starts a forced load keyed on
 * the station and narrows the shops with the per-station list state through
 * `EsquiAlquilerLogica.vistos`. Its `seleccion` id drives the detail overlay. The detail body runs
 * its own load and forces a reload only when the shop is missing, then `FichaTienda` lays out
 * gallery, header, services, location, buttons and votes. Passing `datosPrueba` skips the network
 * by putting the parsed model straight into the store.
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
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Apartment as ApartmentContorno
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// MARK: - Modelos

// Almacén compartido del directorio de alquiler: ruta, API, raíz de la fila
// y las funciones de lectura, búsqueda, voto y marcas de estado.
val EsquiAlquilerAlmacen = EsquiDirectorioAlmacen<EsquiAlquilerVM, EsquiAlquilerVM.Tienda>(
    "alquiler",
    EsquiAlquilerLogica::ruta,
    "api/movil/esqui/alquiler",
    "tienda",
    EsquiAlquilerVM::de,
    { EsquiAlquilerVM.Tienda.de(it)!! },
    { it.id },
    EsquiAlquilerLogica::buscar,
    EsquiAlquilerLogica::poner,
    EsquiAlquilerLogica::conservarGaleria,
    EsquiAlquilerLogica::votar,
    { it.voto },
    { x, he, quiero -> x.copy(heEstado = he ?: x.heEstado, quieroIr = quiero ?: x.quieroIr) },
    EsquiAlquilerLogica::sitioAviso,
)

// MARK: - Pantalla compartida

// Lista + filtros.
@Composable
fun EsquiAlquilerPantalla(
    estacion: String,
    web: String?,
    nav: Navegador,
    idInicial: String? = null,
    datosPrueba: JsonObject? = null,
) {
    // `titulo` is applied to every fixed Spanish label and chip title before display, so new
    // literals must also go through it.
    val titulo = esquiDirectorioTraductor()
    // Estado de la lista (segmento, filtros, búsqueda) por estación.
    val lista = remember(estacion) { EsquiDirectorioEstadoLista.de("alquiler", estacion) }
    // `fallo` is only set when nothing is cached for the station, so a failed refresh over
    // existing data keeps showing the old list instead of an error.
    var fallo by remember { mutableStateOf<String?>(null) }
    // Seeding `seleccion` from `idInicial` lets the screen open directly on a shop's detail;
    // `cerrarFicha` compares against the same value to decide where closing goes.
    var seleccion by remember { mutableStateOf(idInicial) }
    // Only toggles the bottom filter sheet drawn after the Box; the applied filters themselves
    // live in `lista.hoja`.
    var mostrarFiltros by remember { mutableStateOf(false) }

    // Keyed on the station only, so switching station cancels the running load and starts a new
    // one, while filter changes never reload.
    LaunchedEffect(estacion) {
        // With test data the parsed model is stored and the effect returns before any network
        // call, so `fallo` stays null.
        if (datosPrueba != null) {
            EsquiAlquilerAlmacen.poner(estacion, EsquiAlquilerVM.de(datosPrueba))
            return@LaunchedEffect
        }
        try {
            // The `true` flag requests the forced reload also used by the detail when a shop is
            // missing, so the list always refreshes on entry.
            EsquiAlquilerAlmacen.cargar(estacion, true)
            fallo = null
        } catch (e: Exception) {
            // Errors are shown only if no screen was ever stored; e.g. offline after an earlier
            // successful load, the cached list stays and the message is dropped.
            if (EsquiAlquilerAlmacen.pantallas[estacion] == null) fallo = e.message
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // Read from the store on each recomposition; the `datosPrueba` fallback gives the first frame
    // content before the effect has stored anything.
    val vm = EsquiAlquilerAlmacen.pantallas[estacion] ?: datosPrueba?.let { EsquiAlquilerVM.de(it) }
    // A missing model gives an empty list, which makes `vistos` empty and keeps the map toggle
    // without an action.
    val tiendas = vm?.tiendas ?: emptyList()
    // `vistos` applies segment, row chips, sheet filters and query together; the cards, map
    // markers, footer count and the sheet's "Ver %@" label all use this one list so they always
    // agree.
    val vistos = EsquiAlquilerLogica.vistos(tiendas, lista.segmento, lista.fila, lista.hoja, lista.q)

    // Fallback order for the station link: the caller's `web`, then the model's `web`, then the
    // default route for "alquiler"; it is only used by the no-data and error states.
    val webEfectiva: String = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("alquiler")

    Box {
        // The `flotante` slot holds the list/map toggle; everything in the trailing block becomes
        // lazy list items in order.
        EsquiDirectorioLista(
            flotante = {
                // Conmutador lista/mapa: sin tiendas visibles no abre el mapa.
                if (vm != null && vm.disponible) {
                    EsquiDirectorioConmutador(
                        if (vistos.isEmpty()) null
                        else ({ EsquiDirectorioMapa.abrir(nav, estacion, EsquiAlquilerLogica.marcas(vistos, titulo)) }),
                    )
                }
            },
        ) {
            item {
                // `buscando` swaps the header for the search field in the same first item, so the
                // list below keeps its position.
                if (lista.buscando) {
                    EsquiDirectorioBuscador(
                        lista.q,
                        { lista.q = it },
                        titulo("Nombre, edificio, taller, ropa\u2026"),
                        {
                            // Clearing `q` before hiding the field means a closed search never
                            // keeps filtering the list invisibly.
                            lista.q = ""
                            lista.buscando = false
                        },
                    )
                } else {
                    EsquiDirectorioCabecera(
                        titulo("Alquiler de material"),
                        titulo("Buscar tiendas"),
                        nav.atras,
                        { lista.buscando = true },
                    )
                }
            }

            // `disponible` gates the full list; a model that exists but is not available falls to
            // the message branch using its `texto`.
            if (vm != null && vm.disponible) {
                // Segment tabs are derived from the model; with no segments the bar is omitted
                // entirely.
                val segmentos = EsquiAlquilerLogica.segmentos(vm)
                if (segmentos.isNotEmpty()) {
                    item {
                        Box(Modifier.padding(horizontal = 16.dp)) {
                            val nombres = segmentos.map { titulo(it.titulo) }
                            // A stored segment id not among the current segments gives
                            // `indexOfFirst` = -1, which `coerceAtLeast(0)` turns into the first
                            // tab being highlighted.
                            val indice = segmentos.indexOfFirst { it.id == lista.segmento }.coerceAtLeast(0)
                            // The bar reports a tab index; it is mapped back to the segment id
                            // because the list state and `vistos` work with ids, not positions.
                            BarraSeleccion(nombres, indice) { lista.segmento = segmentos[it].id }
                        }
                    }
                }
                item {
                    // Row chips toggle ids in `fila` via `alternar`; tapping an active
                    // sheet-filter chip removes just that id from `hoja`; the last callback opens
                    // the full sheet.
                    EsquiDirectorioFiltros(
                        EsquiAlquilerLogica.chipsFila(vm),
                        lista.fila,
                        EsquiAlquilerLogica.activos(vm, lista.hoja),
                        { id -> lista.fila = EsquiDirectorioLogica.alternar(lista.fila, id) },
                        { id -> lista.hoja = lista.hoja - id },
                        { mostrarFiltros = true },
                    )
                }
                // Keying by shop id keeps each card's state tied to its shop when filtering
                // removes or reorders items.
                items(vistos, key = { it.id }) { tienda ->
                    TarjetaTienda(tienda, estacion, onAbrir = { seleccion = tienda.id })
                }
                // The footer counts only the visible shops, so it changes with every filter, and
                // shows the model's data source.
                item {
                    EsquiDirectorioPieLista(
                        EsquiAlquilerLogica.contador(vistos.size, titulo),
                        titulo("Informaci\u00f3n del alquiler"),
                        vm.fuente,
                    )
                }
            } else if (vm != null) {
                item {
                    EsquiDirectorioSinPantalla(
                        vm.texto ?: titulo("A\u00fan no hay tiendas de alquiler de esta estaci\u00f3n."),
                        titulo("Ver la web de la estaci\u00f3n"),
                        webEfectiva,
                    )
                }
            } else if (fallo != null) {
                // Reached only when no model exists and the load failed, so the user still gets
                // the station link.
                item {
                    EsquiDirectorioSinPantalla(fallo ?: "", titulo("Ver la web de la estaci\u00f3n"), webEfectiva)
                }
            } else {
                // No model and no error means the first load is still running.
                item { EsquiDirectorioCargando(80.dp) }
            }
        }

        // Cerrar la ficha abierta al entrar vuelve atrás; si no, vuelve a la lista.
        val cerrarFicha: () -> Unit = {
            if (seleccion != null && seleccion == idInicial) {
                // Leaving via `nav.atras` applies only while the open shop is the one the screen
                // was entered with; e.g. entering on "a" then closing goes back, while a shop
                // tapped from the list just clears `seleccion`.
                nav.atras()
            } else {
                seleccion = null
            }
        }
        // Drawn after the list inside the same Box so it sits on top; `abierto` follows
        // `seleccion`, and the content is built only while an id is set.
        EsquiDirectorioEncima(abierto = seleccion != null, onCerrar = cerrarFicha) {
            seleccion?.let { id ->
                EsquiAlquilerFicha(estacion, id, nav, cerrarFicha)
            }
        }
    }

    // Placed outside the Box and shown only once a model exists, since the sheet sections come
    // from it.
    if (mostrarFiltros && vm != null) {
        // `onToggle` receives the whole new set and replaces `hoja`; the confirm label formats the
        // live visible count into the "Ver %@" template, so it updates as filters change.
        EsquiDirectorioHojaFiltros(
            secciones = EsquiAlquilerLogica.filtrosHoja(vm),
            aplicados = lista.hoja,
            onToggle = { lista.hoja = it },
            vistas = EsquiDirectorioLogica.formato(titulo("Ver %@"), EsquiAlquilerLogica.contador(vistos.size, titulo)),
            onCerrar = { mostrarFiltros = false },
        )
    }
}

// MARK: - Tarjeta

@Composable
private fun TarjetaTienda(
    tienda: EsquiAlquilerVM.Tienda,
    slug: String,
    onAbrir: () -> Unit,
) {
    // Renders one shop card in the list; tapping the card calls `onAbrir`, while its action row
    // handles booking or directions, votes, the want-to-go mark and phone.
    val titulo = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    Box {
        // Badge and chip titles are translated here before they are handed to the shared card.
        EsquiDirectorioTarjeta(
            insignias = EsquiAlquilerLogica.insignias(tienda).map(titulo),
            titulo = tienda.nombre,
            resumen = EsquiAlquilerLogica.resumenTarjeta(tienda),
            ubicacion = EsquiAlquilerLogica.ubicacion(tienda),
            chips = EsquiAlquilerLogica.chips(tienda).map { it.copy(titulo = titulo(it.titulo)) },
            onAbrir = onAbrir,
            logo = { EsquiDirectorioLogo(EsquiAlquilerLogica.logo(tienda), Icons.Filled.Sell, colorHex("#0F766E")) },
            acciones = {
                // Acción principal: Reservar si hay URL de reserva; si no, Cómo llegar (a pie).
                val urlReserva = EsquiAlquilerLogica.urlReserva(tienda)
                val acciones = if (urlReserva != null) {
                    // The booking action is chosen whenever `urlReserva` is non-null, so shops
                    // with a booking link never show directions on the card.
                    EsquiDirectorioAccionPrincipal(
                        texto = titulo("Reservar"),
                        icono = Icons.Filled.EventAvailable,
                        etiqueta = EsquiDirectorioLogica.formato(titulo("Reservar en %@"), tienda.nombre),
                        tipo = "reserva",
                        accion = { EsquiDirectorioAbrir.url(ctx, urlReserva) },
                    )
                } else {
                    // Directions read `punto[0]` and `punto[1]`, so `punto` must hold at least two
                    // numbers; `aPie` is passed along as the fourth argument.
                    EsquiDirectorioAccionPrincipal(
                        texto = titulo("C\u00f3mo llegar"),
                        icono = Icons.Filled.NearMe,
                        etiqueta = EsquiDirectorioLogica.formato(titulo("C\u00f3mo llegar a %@"), tienda.nombre),
                        tipo = "llegar",
                        accion = {
                            EsquiDirectorioAbrir.comoLlegar(
                                ctx, tienda.punto[0], tienda.punto[1], EsquiAlquilerLogica.aPie(tienda), titulo("C\u00f3mo llegar"),
                            )
                        },
                    )
                }
                EsquiDirectorioAcciones(
                    arriba = tienda.arriba,
                    abajo = tienda.abajo,
                    voto = tienda.voto,
                    quieroIr = tienda.quieroIr,
                    onVotar = { nuevo -> EsquiAlquilerAlmacen.votar(slug, tienda, nuevo) },
                    onQuiero = { EsquiAlquilerAlmacen.marcar(slug, tienda, quieroIr = !tienda.quieroIr) },
                    telefono = EsquiDirectorioLogica.llamar(tienda.telefono),
                    llegar = acciones,
                    onIconoLlegar = { motivo -> EsquiFichas.apuntar("alquiler", slug, tienda.id, motivo, "lista") },
                )
            },
        )
        // The status-mark notice for this shop is layered over the card inside the Box, keyed by
        // the shop's site id.
        EsquiDirectorioAvisoMarca(EsquiAlquilerLogica.sitioAviso(tienda.id))
    }
}

// MARK: - Ficha

@Composable
fun EsquiAlquilerFicha(
    estacion: String,
    id: String,
    nav: Navegador,
    cerrar: () -> Unit,
    datosPrueba: JsonObject? = null,
) {
    // Used only to decide whether "Mejorar esta ficha" is offered; because it is read at
    // composition, the option appears once the content's own load stores the shop.
    val tienda = EsquiAlquilerAlmacen.uno(estacion, id)
    EsquiDirectorioMarcoFicha(
        alCerrar = cerrar,
        marcar = { EsquiDirectorioAvisoMarca(EsquiAlquilerLogica.sitioAviso(id)) },
        // "Mejorar esta ficha": solo cuando la tienda ya está cargada.
        alMejorar = tienda?.let { { EsquiDirectorioMejorarFicha("alquiler", estacion, it.id) } },
    ) {
        // Always non-embedded here, so the map button and map icon are shown; the body loads the
        // data itself.
        EsquiAlquilerFichaContenido(estacion, id, nav, false, datosPrueba)
    }
}

/**
 * Loads and shows one shop's detail body: it logs a view, loads the station, forces a reload if
 * the shop is absent, then picks between the detail, an error, a not-found message or a spinner.
 */
@Composable
fun EsquiAlquilerFichaContenido(
    estacion: String,
    id: String,
    nav: Navegador,
    embebida: Boolean = false,
    datosPrueba: JsonObject? = null,
) {
    val titulo = esquiDirectorioTraductor()
    // `cargado` separates "still loading" from "loaded but shop not found", which `fallo` alone
    // cannot express.
    var fallo by remember { mutableStateOf<String?>(null) }
    var cargado by remember { mutableStateOf(false) }
    // The photo-upload callback runs outside the effect, so it needs its own scope tied to this
    // composition.
    val scope = rememberCoroutineScope()

    // Keyed on station and id; opening a different shop logs again and reloads.
    LaunchedEffect(estacion, id) {
        // The "ver" event is recorded first, so it is logged even with test data or a failed load.
        EsquiFichas.apuntar("alquiler", estacion, id, "ver")
        if (datosPrueba != null) {
            EsquiAlquilerAlmacen.poner(estacion, EsquiAlquilerVM.de(datosPrueba))
            cargado = true
            return@LaunchedEffect
        }
        try {
            // The plain load may reuse what is already stored; only if the shop is absent and the
            // screen is available is a forced reload issued, e.g. a shop added after the cached
            // list was fetched.
            EsquiAlquilerAlmacen.cargar(estacion)
            val fila = EsquiAlquilerAlmacen.uno(estacion, id)
            if (fila == null) {
                // La tienda no está en lo cargado: recarga forzada si la pantalla existe.
                val vm = EsquiAlquilerAlmacen.pantallas[estacion]
                if (vm != null && vm.disponible) EsquiAlquilerAlmacen.cargar(estacion, true)
            }
            fallo = null
        } catch (e: Exception) {
            // As in the list, an error is shown only if the shop is still missing; a failed
            // refresh over a found shop stays silent.
            if (EsquiAlquilerAlmacen.uno(estacion, id) == null) fallo = e.message
        }
        // Set after success and after a caught failure alike, so the spinner always gives way to a
        // result or message.
        cargado = true
    }

    val vm = EsquiAlquilerAlmacen.pantallas[estacion]
    // `buscar` is given the possibly null model and finds the shop by id in it.
    val tienda = EsquiAlquilerLogica.buscar(vm, id)
    if (tienda != null) {
        // The trailing lambda is `alSubirFoto`: after a finished upload it forces a reload so the
        // shop data is refetched; a failed reload is dropped and the shown shop stays.
        FichaTienda(tienda, vm, estacion, nav, embebida) {
            scope.launch { runCatching { EsquiAlquilerAlmacen.cargar(estacion, true) } }
        }
    } else if (fallo != null) {
        // Order of cases: the shop wins over any error, the error wins over not-found, and the
        // spinner shows only before the first load ends.
        Text(fallo ?: "", color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 60.dp))
    } else if (cargado) {
        // A loaded model without this shop shows the model's `texto` if present, otherwise the
        // generic not-found message.
        Text(vm?.texto ?: titulo("No encuentro esta tienda."), color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 60.dp))
    } else {
        EsquiDirectorioCargando(80.dp)
    }
}

/**
 * Lays out a shop's full detail from top to bottom; `embebida` removes both map entries, and
 * `marcar` logs each action with this shop's id.
 */
@Composable
private fun FichaTienda(
    tienda: EsquiAlquilerVM.Tienda,
    vm: EsquiAlquilerVM?,
    slug: String,
    nav: Navegador,
    embebida: Boolean,
    alSubirFoto: () -> Unit,
) {
    val titulo = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    val brand = colorHex("#0F766E") // teal de alquiler

    // Markers are built from this one shop only, so the map centres on it rather than on the
    // filtered list.
    val verEnMapa: () -> Unit = {
        EsquiDirectorioMapa.abrir(nav, slug, EsquiAlquilerLogica.marcas(listOf(tienda), titulo))
    }
    // Every logged action here carries the category, station slug and shop id; only `motivo`
    // varies per action.
    val marcar: (String) -> Unit = { motivo -> EsquiFichas.apuntar("alquiler", slug, tienda.id, motivo) }

    // Galería de fotos y subida de foto.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The carousel is omitted when there are no photos, but the upload row below is always
        // shown so a first photo can be added.
        val galeria = EsquiAlquilerLogica.galeria(tienda)
        if (galeria.isNotEmpty()) {
            EsquiDirectorioCarrusel(galeria, true) { }
        }
        // Choosing a photo logs "foto"; a finished upload calls `alSubirFoto`, which the content
        // turns into a forced reload.
        EsquiDirectorioSubirFoto(
            sitio = EsquiAlquilerLogica.sitioFotos(slug, tienda.id),
            onElegir = { marcar("foto") },
            onSubida = alSubirFoto,
        )
    }

    // Cabecera con insignias, nombre, línea y logo redondo.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // `weight(1f)` gives the text column the remaining width so the 54dp logo keeps its size
        // beside long names.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val insignias = EsquiAlquilerLogica.insignias(tienda)
            if (insignias.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (rotulo in insignias) EsquiDirectorioInsignia(titulo(rotulo))
                }
            }
            EsquiDirectorioNombreFicha(tienda.nombre)
            Text(tienda.linea, color = Tinta.grisTexto, fontSize = 17.sp)
        }
        EsquiDirectorioLogoRedondo(EsquiAlquilerLogica.logo(tienda), Icons.Filled.Sell, brand, 54.dp)
    }

    Text(tienda.nota, color = Tinta.negro, fontSize = 17.sp)

    // Material que alquila.
    val chips = EsquiAlquilerLogica.chips(tienda)
    if (chips.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            EsquiDirectorioRotulo(titulo("Alquila"))
            EsquiDirectorioChipsFicha(chips.map { it.copy(titulo = titulo(it.titulo)) })
        }
    }

    // Servicios: reserva / taller / guardaesquís / venta.
    val reserva = EsquiAlquilerLogica.textoReserva(tienda, titulo)
    // `taller`, `guardaesquis` and `vende` are nullable, so `== true` treats null as absent; the
    // section appears if any of the four applies.
    if (reserva != null || tienda.taller == true || tienda.guardaesquis == true || tienda.vende == true) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EsquiDirectorioRotulo(titulo("Adem\u00e1s"))
            if (reserva != null) {
                val urlReserva = EsquiAlquilerLogica.urlReserva(tienda)
                // The booking line is tappable only with a URL; a booking text without a link is
                // shown as a plain row.
                if (urlReserva != null) {
                    Row(
                        modifier = Modifier
                            .clickable {
                                // The action is logged before the link opens, so it is recorded
                                // even if leaving the app interrupts the screen.
                                marcar("reserva")
                                EsquiDirectorioAbrir.url(ctx, urlReserva)
                            },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Filled.EventAvailable, null, Modifier.size(20.dp), EsquiDirectorioEstilo.azul)
                        Text(reserva, color = EsquiDirectorioEstilo.azul, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(15.dp), EsquiDirectorioEstilo.azul)
                    }
                } else {
                    EsquiDirectorioFilaDato(Icons.Filled.EventAvailable, reserva)
                }
            }
            if (tienda.taller == true) EsquiDirectorioFilaDato(Icons.Filled.Handyman, titulo("Taller: afilado, encerado y reparaciones"))
            if (tienda.guardaesquis == true) EsquiDirectorioFilaDato(Icons.Filled.Lock, titulo("Guardaesqu\u00eds"))
            if (tienda.vende == true) EsquiDirectorioFilaDato(Icons.Filled.ShoppingBag, titulo("Tambi\u00e9n vende material o ropa"))
        }
    }

    // Dónde está: sitio + otra tienda + nota de punto aproximado.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiDirectorioRotulo(titulo("D\u00f3nde est\u00e1"))
        // Shops in the "borreguiles" zone get a terrain icon; any other zone gets a building icon.
        EsquiDirectorioFilaDato(if (tienda.zona == "borreguiles") Icons.Filled.Terrain else Icons.Filled.Apartment, tienda.sitio)
        tienda.otraTienda?.let {
            EsquiDirectorioFilaDato(Icons.Outlined.ApartmentContorno, EsquiDirectorioLogica.formato(titulo("Otra tienda: %@"), it))
        }
        // Shown only when the map point marks the building rather than the exact shop.
        if (tienda.aproximado) EsquiDirectorioFilaDato(Icons.Outlined.Place, titulo("En el mapa, el punto es aproximado (su edificio)"))
    }

    // Botones: Llamar, Web, Reserva, Cómo llegar, Ver en el mapa y escuela.
    val acciones = buildList {
        // Buttons are added in display order: call, web, booking, directions, map, school; each
        // optional one is added only when its value resolves.
        EsquiDirectorioLogica.llamar(tienda.telefono)?.let { tlf ->
            add(
                EsquiDirectorioBoton(
                    id = "llamar",
                    texto = titulo("Llamar"),
                    icono = Icons.Filled.Phone,
                    color = EsquiDirectorioEstilo.verdeLlamar,
                    etiqueta = EsquiDirectorioLogica.formato(titulo("Llamar a %@"), tienda.nombre),
                    accion = { EsquiDirectorioAbrir.url(ctx, tlf) },
                ),
            )
        }
        // The web button appears only when `EsquiDirectorioLogica.web` returns a link for the
        // stored value.
        EsquiDirectorioLogica.web(tienda.web)?.let { webUrl ->
            add(
                EsquiDirectorioBoton(
                    id = "web",
                    texto = titulo("Web"),
                    icono = Icons.Filled.Public,
                    color = EsquiDirectorioEstilo.azulWeb,
                    etiqueta = EsquiDirectorioLogica.formato(titulo("Web de %@"), tienda.nombre),
                    accion = { EsquiDirectorioAbrir.url(ctx, webUrl) },
                ),
            )
        }
        // Reserva solo si su URL difiere de la web.
        val urlReserva = EsquiAlquilerLogica.urlReserva(tienda)?.takeIf { it != tienda.web }
        if (urlReserva != null) {
            // A booking of type "online" switches both the label and the accessibility hint to the
            // online wording.
            val online = tienda.reserva?.tipo == "online"
            add(
                EsquiDirectorioBoton(
                    id = "reserva",
                    texto = titulo(if (online) "Reserva online" else "Reservar"),
                    icono = Icons.Filled.EventAvailable,
                    color = EsquiDirectorioEstilo.reserva,
                    etiqueta = EsquiDirectorioLogica.formato(titulo(if (online) "Reserva online en %@" else "Reservar en %@"), tienda.nombre),
                    accion = { EsquiDirectorioAbrir.url(ctx, urlReserva) },
                ),
            )
        }
        // Directions are always offered, using the same `punto` coordinates as the card.
        add(
            EsquiDirectorioBoton(
                id = "llegar",
                texto = titulo("C\u00f3mo llegar"),
                icono = Icons.AutoMirrored.Filled.DirectionsWalk,
                color = EsquiDirectorioEstilo.moradoLlegar,
                etiqueta = EsquiDirectorioLogica.formato(titulo("C\u00f3mo llegar a %@"), tienda.nombre),
                accion = { EsquiDirectorioAbrir.comoLlegar(ctx, tienda.punto[0], tienda.punto[1], EsquiAlquilerLogica.aPie(tienda), titulo("C\u00f3mo llegar")) },
            ),
        )
        // Omitted when embedded, matching the null `onMapa` in the icon row below.
        if (!embebida) {
            add(
                EsquiDirectorioBoton(
                    id = "mapa",
                    texto = titulo("Ver en el mapa"),
                    icono = Icons.Filled.Map,
                    color = brand,
                    accion = { verEnMapa() },
                ),
            )
        }
        // An empty school id is treated as none; otherwise the button opens that school's detail
        // in the "escuelas" directory for the same station.
        tienda.escuela?.takeIf { it.isNotEmpty() }?.let { escuela ->
            add(
                EsquiDirectorioBoton(
                    id = "escuela",
                    texto = titulo("Su escuela"),
                    icono = Icons.Filled.School,
                    color = colorHex("#7C3AED"),
                    etiqueta = EsquiDirectorioLogica.formato(titulo("La escuela de %@"), tienda.nombre),
                    accion = { nav.abrir(EsquiDirectorioRutas.ficha("escuelas", slug, escuela)) },
                ),
            )
        }
    }
    // The button row gets `marcar` together with the list.
    EsquiDirectorioBotonesFicha(acciones, marcar)

    // Votos y marcas de estado.
    EsquiDirectorioFilaIconos(
        arriba = tienda.arriba,
        abajo = tienda.abajo,
        voto = tienda.voto,
        heEstado = tienda.heEstado,
        quieroIr = tienda.quieroIr,
        onVotar = { nuevo -> EsquiAlquilerAlmacen.votar(slug, tienda, nuevo) },
        onMarcarHe = { EsquiAlquilerAlmacen.marcar(slug, tienda, !tienda.heEstado) },
        onMarcarQuiero = { EsquiAlquilerAlmacen.marcar(slug, tienda, quieroIr = !tienda.quieroIr) },
        onLlamar = EsquiDirectorioLogica.llamar(tienda.telefono)?.let { tlf ->
            {
                // Calling from the icon row logs "llamar" before dialing; this row exists only
                // when a phone link resolved.
                marcar("llamar")
                EsquiDirectorioAbrir.url(ctx, tlf)
            }
        },
        onMapa = if (embebida) null else ({
            // Same as the map button: log "mapa", then open markers for this shop only.
            marcar("mapa")
            verEnMapa()
        }),
    )

    // Pie: fuente.
    vm?.fuente?.let { EsquiDirectorioPie(it) }
}
