/*
 * Shows the ski schools of one station as a filterable list with cards and an overlay detail view.
 * All of these read the shared store EsquiEscuelasAlmacen, whose pantallas map is keyed by
 * station. The list and the detail each call cargar before reading from that map, so either one
 * can open first. Votes and marks go through the store's votar and marcar, so later reads of
 * pantallas see the changes. The detail view records user actions through EsquiFichas.apuntar, and
 * each card does the same for its actions.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.outlined.Place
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Escuelas de esquí de una estación: almacén, lista, tarjeta y ficha sobre el marco compartido
 * del directorio.
 */

val EsquiEscuelasAlmacen = EsquiDirectorioAlmacen<EsquiEscuelasVM, EsquiEscuelasVM.Escuela>(
    "escuela",
    EsquiEscuelasLogica::ruta,
    "api/movil/esqui/escuelas",
    "escuela",
    { EsquiEscuelasVM.de(it) },
    { EsquiEscuelasVM.Escuela.de(it)!! },
    { it.id },
    EsquiEscuelasLogica::buscar,
    EsquiEscuelasLogica::poner,
    EsquiEscuelasLogica::conservarGaleria,
    EsquiEscuelasLogica::votar,
    { it.voto },
    { e, he, quiero -> e.copy(heEstado = he ?: e.heEstado, quieroIr = quiero ?: e.quieroIr) },
    EsquiEscuelasLogica::sitioAviso,
)

/**
 * List screen for one station. Its data is pantallas[estacion], or a view model built from
 * datosPrueba until the store holds one. What is shown is recomputed on each recomposition from
 * four filter values kept in lista. idAbierto starts as irAlId, so a deep link opens that school's
 * detail on the first frame.
 */
@Composable
fun EsquiEscuelasPantalla(
    estacion: String,
    web: String?,
    nav: Navegador,
    irAlId: String? = null,
    datosPrueba: JsonObject? = null,
) {
    val tr = esquiDirectorioTraductor()
    // Keyed by estacion, so switching station creates a new filter state instead of reusing the
    // old one.
    val lista = remember(estacion) { EsquiDirectorioEstadoLista.de("escuelas", estacion) }
    var error by remember { mutableStateOf<String?>(null) }
    var idAbierto by remember { mutableStateOf(irAlId) }
    var hojaOculta by remember { mutableStateOf(false) }

    // Runs again only when estacion changes. With datosPrueba the store is filled directly and
    // nothing is loaded. A failure sets error only if nothing is cached for the station, so a
    // failed forced reload keeps stale data on screen instead of the error.
    LaunchedEffect(estacion) {
        if (datosPrueba != null) {
            EsquiEscuelasAlmacen.poner(estacion, EsquiEscuelasVM.de(datosPrueba)); return@LaunchedEffect
        }
        try { EsquiEscuelasAlmacen.cargar(estacion, true); error = null }
        catch (e: Exception) { if (EsquiEscuelasAlmacen.pantallas[estacion] == null) error = e.message }
    }
    DisposableEffect(Unit) { onDispose { } }

    // vm is null until the first load finishes, unless test data is given.
    val vm = EsquiEscuelasAlmacen.pantallas[estacion] ?: datosPrueba?.let { EsquiEscuelasVM.de(it) }
    // vistos is the full school list narrowed by segment, row chips, sheet filters and query. It
    // is an empty list while vm is null.
    val vistos = EsquiEscuelasLogica.vistos(vm?.escuelas ?: emptyList(), lista.segmento, lista.fila, lista.hoja, lista.q)
    // puntos holds only the filtered schools that can go on the map. When it is empty, the switch
    // at 104 gets null instead of an action.
    val puntos = EsquiEscuelasLogica.conMapa(vistos)
    // The link for empty or failed screens is the explicit web argument, then vm.web, then the
    // default for "escuelas".
    val webFinal = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("escuelas")

    // Si la ficha abierta es la que se pidió al entrar, cerrarla vuelve atrás.
    val cerrarFicha: () -> Unit = {
        if (idAbierto != null && idAbierto == irAlId) {
            nav.atras()
        } else {
            // Clearing idAbierto hides the overlay at 173 and leaves the list in place.
            idAbierto = null
        }
    }

    Box {
        // The floating map switch exists only for an available screen. For example, five visible
        // schools, none with a point, leave puntos empty and the switch has no action.
        EsquiDirectorioLista(
            flotante = { if (vm != null && vm.disponible) EsquiDirectorioConmutador(if (puntos.isEmpty()) null else {
                { EsquiDirectorioMapa.abrir(nav, estacion, EsquiEscuelasLogica.marcas(puntos, tr)) }
            }) },
            contenido = {
                item {
                    // In search mode the header is replaced by the search field. Its clear action
                    // resets q to "" and leaves search mode, so the query stops narrowing vistos.
                    if (lista.buscando) {
                        EsquiDirectorioBuscador(
                            lista.q,
                            { lista.q = it },
                            tr("Nombre, snow, niños, idioma…"),
                            { lista.q = ""; lista.buscando = false },
                        )
                    } else {
                        EsquiDirectorioCabecera(
                            tr("Escuelas de esquí"),
                            tr("Buscar escuelas"),
                            nav.atras,
                            { lista.buscando = true },
                        )
                    }
                }
                if (vm != null && vm.disponible) {
                    // The segment bar appears only when the view model has classes.
                    if (vm.clases.isNotEmpty()) {
                        item {
                            Box(Modifier.padding(horizontal = 16.dp)) {
                                // indexOfFirst returns -1 when lista.segmento matches no class id,
                                // and coerceAtLeast turns that into 0. So the first tab is
                                // highlighted even though lista.segmento is unchanged. Tapping a
                                // tab stores that class's id.
                                BarraSeleccion(
                                    vm.clases.map { tr(EsquiEscuelasLogica.tituloClase(it)) },
                                    vm.clases.indexOfFirst { it.id == lista.segmento }.coerceAtLeast(0),
                                ) { lista.segmento = vm.clases[it].id }
                            }
                        }
                    }
                    item {
                        // Tapping a row chip toggles it in lista.fila through alternar. Removing
                        // an active sheet filter subtracts it from lista.hoja. The last action
                        // sets hojaOculta to true, which shows the sheet composed after the Box.
                        EsquiDirectorioFiltros(
                            EsquiEscuelasLogica.chipsFila(vm), lista.fila,
                            EsquiEscuelasLogica.activos(vm, lista.hoja),
                            { lista.fila = EsquiDirectorioLogica.alternar(lista.fila, it) },
                            { lista.hoja = lista.hoja - it },
                            { hojaOculta = true },
                        )
                    }
                    // The school id is the lazy-list key, so ids must be unique within vistos.
                    // Tapping a card opens that school in the overlay.
                    items(vistos, key = { it.id }) { escuela ->
                        TarjetaEscuela(escuela, estacion) { idAbierto = escuela.id }
                    }
                    item {
                        // The counter uses vistos.size, so it reflects the filtered count, not the
                        // total.
                        EsquiDirectorioPieLista(
                            EsquiEscuelasLogica.contador(vistos.size, tr),
                            tr("Información de las escuelas"),
                            vm.fuente,
                        )
                    }
                } else if (vm != null) {
                    // The store has a view model but it is not available. Its own text is shown,
                    // or a default message, with a link to webFinal.
                    item {
                        EsquiDirectorioSinPantalla(
                            vm.texto ?: tr("Aún no hay escuelas de esta estación."),
                            tr("Ver la web de la estación"), webFinal,
                        )
                    }
                } else if (error != null) {
                    // Reached only when the load failed and nothing was cached for the station.
                    item {
                        EsquiDirectorioSinPantalla(error ?: "", tr("Ver la web de la estación"), webFinal)
                    }
                } else {
                    // A spinner shows while there is neither data nor an error.
                    item { EsquiDirectorioCargando() }
                }
            },
        )

        // The overlay shows while idAbierto is set. cerrarFicha goes to both the overlay and the
        // detail, so both ways of closing follow the same back-or-clear rule.
        EsquiDirectorioEncima(idAbierto != null, cerrarFicha) {
            idAbierto?.let { id -> EsquiEscuelasFicha(estacion, id, nav, cerrarFicha) }
        }
    }
    // Hoja con todos los filtros.
    if (hojaOculta && vm != null) {
        // The sheet replaces lista.hoja as a whole, while chip removal at 138 edits it. Its close
        // action sets hojaOculta back to false. It is composed only while vm exists.
        EsquiDirectorioHojaFiltros(
            EsquiEscuelasLogica.filtrosHoja(vm), lista.hoja,
            { lista.hoja = it },
            EsquiDirectorioLogica.formato(tr("Ver %@"), EsquiEscuelasLogica.contador(vistos.size, tr)),
            { hojaOculta = false },
        )
    }
}

/**
 * Card for one school in the list. listOfNotNull keeps only the labels that exist, so the header
 * holds zero, one or two lines.
 */
@Composable
fun TarjetaEscuela(
    escuela: EsquiEscuelasVM.Escuela, estacion: String, abrir: () -> Unit,
) {
    val tr = esquiDirectorioTraductor()
    val contexto = LocalContext.current
    val cabecera = listOfNotNull(
        EsquiEscuelasLogica.etiqueta(escuela)?.let(tr), if (escuela.recomendada) tr("Recomendada por la estación") else null,
    )
    Box {
        EsquiDirectorioTarjeta(
            cabecera, escuela.nombre,
            EsquiEscuelasLogica.resumenTarjeta(escuela), EsquiEscuelasLogica.ubicacion(escuela, tr),
            EsquiEscuelasLogica.chipsTarjeta(escuela), abrir,
            { EsquiDirectorioLogo(EsquiEscuelasLogica.logo(escuela), Icons.Filled.School, colorHex("#7C3AED")) },
            {
                // With no point the directions action is null. punto[0] and punto[1] are read only
                // when conPunto is true.
                val llegar: (() -> Unit)? = if (!escuela.conPunto) null else {
                    { EsquiDirectorioAbrir.comoLlegar(contexto, escuela.punto[0].toDouble(), escuela.punto[1].toDouble(),
                        EsquiEscuelasLogica.aPie(escuela), tr("Cómo llegar")) }
                }
                val principal = EsquiDirectorioAccionPrincipal(tr("Cómo llegar"), Icons.Filled.NearMe,
                    EsquiDirectorioLogica.formato(tr("Cómo llegar a %@"), escuela.nombre), "llegar", llegar)
                // The vote lambda ends in Unit to drop votar's result. The want-to-go toggle sends
                // the opposite of the current value. Each card action is logged with the origin
                // "lista".
                EsquiDirectorioAcciones(
                    escuela.arriba, escuela.abajo, escuela.voto, escuela.quieroIr,
                    { EsquiEscuelasAlmacen.votar(estacion, escuela, it); Unit },
                    { EsquiEscuelasAlmacen.marcar(estacion, escuela, quieroIr = !escuela.quieroIr) },
                    EsquiDirectorioLogica.llamar(escuela.telefono),
                    principal,
                    { accion -> EsquiFichas.apuntar("escuela", estacion, escuela.id, accion, "lista") },
                )
            },
        )
        // The notice key comes from sitioAviso, the same function handed to the store at
        // construction.
        EsquiDirectorioAvisoMarca(EsquiEscuelasLogica.sitioAviso(escuela.id))
    }
}

/**
 * Wraps the detail content in the shared frame. The improvement slot is built only if the store
 * already holds this school when composed, otherwise null is passed.
 */
@Composable
fun EsquiEscuelasFicha(
    estacion: String, id: String, nav: Navegador,
    cerrar: () -> Unit, datosPrueba: JsonObject? = null,
) {
    EsquiDirectorioMarcoFicha(
        cerrar,
        { EsquiDirectorioAvisoMarca(EsquiEscuelasLogica.sitioAviso(id)) },
        EsquiEscuelasAlmacen.uno(estacion, id)?.let { item ->
            { EsquiDirectorioMejorarFicha("escuela", estacion, item.id) }
        },
    ) { EsquiEscuelasFichaContenido(estacion, id, nav, false, datosPrueba) }
}

/**
 * Detail content for one school, used by the overlay and, with embebida set, elsewhere. When
 * embebida is true, the map button and map icon are left out.
 */
@Composable
fun EsquiEscuelasFichaContenido(
    estacion: String, id: String, nav: Navegador, embebida: Boolean = false, datosPrueba: JsonObject? = null,
) {
    val tr = esquiDirectorioTraductor()
    var error by remember { mutableStateOf<String?>(null) }
    var cargado by remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()

    LaunchedEffect(estacion, id) {
        // Logs a "ver" action once per station and id pair, before any loading.
        EsquiFichas.apuntar("escuela", estacion, id, "ver")
        // Test data fills the store and marks it loaded, skipping the network.
        if (datosPrueba != null) { EsquiEscuelasAlmacen.poner(estacion, EsquiEscuelasVM.de(datosPrueba)); cargado = true; return@LaunchedEffect }
        try {
            // A non-forced load may return what is already cached. A forced reload follows only if
            // the school is missing and the screen is available, because an unavailable screen has
            // no schools to refresh.
            EsquiEscuelasAlmacen.cargar(estacion)
            // Si la escuela no está en lo cargado, se fuerza una recarga.
            if (EsquiEscuelasAlmacen.uno(estacion, id) == null) {
                val pantalla = EsquiEscuelasAlmacen.pantallas[estacion]
                if (pantalla != null && pantalla.disponible) EsquiEscuelasAlmacen.cargar(estacion, true)
            }
            error = null
        } catch (e: Exception) {
            // A failure is shown only if the school is still absent, so a cached school stays
            // visible.
            if (EsquiEscuelasAlmacen.uno(estacion, id) == null) error = e.message
        }
        // Set on success and on failure, so the "not found" branch replaces the spinner.
        cargado = true
    }
    val vm = EsquiEscuelasAlmacen.pantallas[estacion]
    val item = EsquiEscuelasLogica.buscar(vm, id)

    // Checked in order: data, error, loaded, loading. For example, a load that succeeds without
    // this id gives item null, error null and cargado true, so the not-found message appears.
    when {
        // After a photo upload, the store is reloaded with force. runCatching swallows a failure,
        // so the current data stays on screen.
        item != null -> FichaEscuela(item, vm, estacion, nav, embebida) { alcance.launch {
            runCatching { EsquiEscuelasAlmacen.cargar(estacion, true) }
        } }
        error != null -> AvisoFicha(error ?: "")
        cargado -> AvisoFicha(vm?.texto ?: tr("No encuentro esta escuela."))
        else -> EsquiDirectorioCargando(80.dp)
    }
}

@Composable
private fun AvisoFicha(mensaje: String) {
    Text(mensaje, color = Tinta.grisTexto, fontSize = 15.sp,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 60.dp))
}

/**
 * Lays out the detail sections in sequence without a container of its own. Each top-level element
 * goes into the layout of the caller.
 */
@Composable
private fun FichaEscuela(
    item: EsquiEscuelasVM.Escuela, vm: EsquiEscuelasVM?, estacion: String,
    nav: Navegador, embebida: Boolean, subidaTerminada: () -> Unit,
) {
    val tr = esquiDirectorioTraductor()
    val contexto = LocalContext.current
    val en = Idioma.en(contexto)
    val morado = colorHex("#7C3AED")
    val abrirMapa: () -> Unit = {
        EsquiDirectorioMapa.abrir(nav, estacion, EsquiEscuelasLogica.marcas(listOf(item), tr))
    }
    val mejorable = EsquiEscuelasLogica.admiteFotos(item)

    // Schools that accept photos get a carousel and an upload control. The carousel is skipped
    // when the gallery is empty, but upload still shows.
    if (mejorable) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val galeria = EsquiEscuelasLogica.galeria(item)
            if (galeria.isNotEmpty()) EsquiDirectorioCarrusel(galeria, true) {}
            EsquiDirectorioSubirFoto(
                EsquiEscuelasLogica.sitioFotos(estacion, item.id),
                { EsquiFichas.apuntar("escuela", estacion, item.id, "foto") },
                subidaTerminada,
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The weight lets the text column take all the width the 54 dp logo leaves.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item.insignia?.let { EsquiDirectorioInsignia(it) }
            if (item.recomendada) EsquiDirectorioInsignia(tr("Recomendada por la estación"))
            EsquiDirectorioNombreFicha(item.nombre)
            Text(item.linea, color = Tinta.grisTexto, fontSize = 17.sp)
        }
        EsquiDirectorioLogoRedondo(EsquiEscuelasLogica.logo(item), Icons.Filled.School, morado, 54.dp)
    }

    Text(item.nota, color = Tinta.negro, fontSize = 17.sp)

    item.enLaEstacion?.let { EsquiDirectorioFilaDato(Icons.Filled.Terrain, it) }
    // disciplinasFicha returns an untranslated key, translated here. tipoClubFicha does its own
    // translation with tr.
    EsquiEscuelasLogica.disciplinasFicha(item)?.let { EsquiDirectorioFilaDato(Icons.Filled.DownhillSkiing, tr(it)) }
    EsquiEscuelasLogica.tipoClubFicha(item, tr)?.let { EsquiDirectorioFilaDato(Icons.Filled.Flag, it) }
    item.edades?.let { EsquiDirectorioFilaDato(Icons.Filled.Groups, it) }

    if (item.chips.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            EsquiDirectorioRotulo(tr("Especialidades"))
            EsquiDirectorioChipsFicha(item.chips)
        }
    }

    // Outside English, the language list is lowercased before it goes into the "Clases en %@"
    // template.
    EsquiEscuelasLogica.idiomas(item, tr)?.let {
        EsquiDirectorioFilaDato(Icons.Filled.Public, EsquiDirectorioLogica.formato(tr("Clases en %@"),
            if (en) it else it.lowercase()))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiDirectorioRotulo(tr("Dónde está"))
        item.oficina?.let { EsquiDirectorioFilaDato(Icons.Filled.Apartment,
            EsquiDirectorioLogica.formato(tr("Oficina en Pradollano: %@"), it)) }
        EsquiEscuelasLogica.textoCaseta(item, tr)?.let { EsquiDirectorioFilaDato(Icons.Filled.Home, it) }
        item.entrena?.let { EsquiDirectorioFilaDato(Icons.Filled.DownhillSkiing, it) }
        item.sede?.let { EsquiDirectorioFilaDato(Icons.Outlined.Place,
            EsquiDirectorioLogica.formato(tr("Sede: %@"), it)) }
        // The fallback line appears only when all four location fields are null.
        if (item.oficina == null && item.caseta == null && item.entrena == null && item.sede == null) {
            EsquiDirectorioFilaDato(Icons.Outlined.Place, tr("Sin oficina conocida"))
        }
    }

    // Botones de acción: llamar, web, reserva, cómo llegar, mapa y correo, cada uno con su color.
    EsquiDirectorioBotonesFicha(buildList {
        // Each button is added only when its field gives a usable link. The order of these add
        // calls is the order of the buttons.
        EsquiDirectorioLogica.llamar(item.telefono)?.let { url ->
            add(EsquiDirectorioBoton("llamar", tr("Llamar"), Icons.Filled.Phone, EsquiDirectorioEstilo.verdeLlamar,
                EsquiDirectorioLogica.formato(tr("Llamar a %@"), item.nombre)) {
                EsquiDirectorioAbrir.url(contexto, url)
            })
        }
        EsquiDirectorioLogica.web(item.web)?.let { url ->
            add(EsquiDirectorioBoton("web", tr("Web"), Icons.Filled.Public, EsquiDirectorioEstilo.azulWeb,
                EsquiDirectorioLogica.formato(tr("Web de %@"), item.nombre)) {
                EsquiDirectorioAbrir.url(contexto, url)
            })
        }
        EsquiDirectorioLogica.web(item.reservaUrl)?.let { url ->
            add(EsquiDirectorioBoton("reserva", tr("Reserva online"), Icons.Filled.EventAvailable, EsquiDirectorioEstilo.reserva,
                EsquiDirectorioLogica.formato(tr("Reserva online en %@"), item.nombre)) {
                EsquiDirectorioAbrir.url(contexto, url)
            })
        }
        // Directions need a stored point. The map button below also needs the view not to be
        // embedded.
        if (item.conPunto) {
            add(EsquiDirectorioBoton("llegar", tr("Cómo llegar"), Icons.AutoMirrored.Filled.DirectionsWalk,
                EsquiDirectorioEstilo.moradoLlegar,
                EsquiDirectorioLogica.formato(tr("Cómo llegar a %@"), item.nombre)) {
                EsquiDirectorioAbrir.comoLlegar(contexto, item.punto[0].toDouble(), item.punto[1].toDouble(),
                    EsquiEscuelasLogica.aPie(item), tr("Cómo llegar"))
            })
        }
        if (item.conPunto && !embebida) {
            add(EsquiDirectorioBoton("mapa", tr("Ver en el mapa"), Icons.Filled.Map, morado) {
                abrirMapa()
            })
        }
        EsquiDirectorioLogica.correo(item.correo)?.let { url ->
            add(EsquiDirectorioBoton("correo", tr("Correo"), Icons.Filled.Email, EsquiDirectorioEstilo.naranjaCorreo,
                EsquiDirectorioLogica.formato(tr("Escribir a %@"), item.nombre)) {
                EsquiDirectorioAbrir.url(contexto, url)
            })
        }
    }) { boton -> EsquiFichas.apuntar("escuela", estacion, item.id, boton) }

    // The call and map icons get null when unavailable. When set, they log the action before
    // opening. heEstado and quieroIr each toggle on their own.
    EsquiDirectorioFilaIconos(
        item.arriba, item.abajo, item.voto,
        item.heEstado, item.quieroIr,
        { EsquiEscuelasAlmacen.votar(estacion, item, it); Unit },
        { EsquiEscuelasAlmacen.marcar(estacion, item, heEstado = !item.heEstado) },
        { EsquiEscuelasAlmacen.marcar(estacion, item, quieroIr = !item.quieroIr) },
        EsquiDirectorioLogica.llamar(item.telefono)?.let { url ->
            {
                EsquiFichas.apuntar("escuela", estacion, item.id, "llamar")
                EsquiDirectorioAbrir.url(contexto, url)
            }
        },
        if (!item.conPunto || embebida) null else {
            {
                EsquiFichas.apuntar("escuela", estacion, item.id, "mapa")
                abrirMapa()
            }
        },
    )

    item.razonSocial?.let {
        // Sin dato explícito, se da por oficial la escuela que tiene caseta.
        val oficial = item.oficial ?: (item.caseta != null)
        // The template depends on oficial. If oficial is null and caseta is set, the first
        // template is used, filled with razonSocial.
        Text(EsquiDirectorioLogica.formato(tr(if (oficial) "En Cetursa: %@" else "Nombre oficial: %@"), it),
            color = Tinta.grisTexto, fontSize = 12.sp)
    }
    // The source footer appears only when the view model has a fuente.
    vm?.fuente?.let { EsquiDirectorioPie(it) }
}
