package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Alojamientos de una estación: almacén, lista, tarjeta y ficha sobre el marco del directorio. */
val EsquiHotelesAlmacen = EsquiDirectorioAlmacen<EsquiHotelesVM, EsquiHotelesVM.Hotel>(
    "hotel",
    EsquiHotelesLogica::ruta,
    "api/movil/esqui/hoteles",
    "hotel",
    EsquiHotelesVM::de,
    { EsquiHotelesVM.Hotel.de(it)!! },
    { it.id },
    EsquiHotelesLogica::buscar,
    EsquiHotelesLogica::poner,
    EsquiHotelesLogica::conservarGaleria,
    EsquiHotelesLogica::votar,
    { it.voto },
    { h, he, quiero -> h.copy(heEstado = he ?: h.heEstado, quieroIr = quiero ?: h.quieroIr) },
    EsquiHotelesLogica::sitioAviso,
)

@Composable
fun EsquiHotelesPantalla(estacion: String, web: String?, nav: Navegador, idInicial: String? = null, datosPrueba: JsonObject? = null) {
    val t = esquiDirectorioTraductor()
    val lista = remember(estacion) { EsquiDirectorioEstadoLista.de("hoteles", estacion) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var seleccion by remember { mutableStateOf(idInicial) }
    var mostrarFiltros by remember { mutableStateOf(false) }
    LaunchedEffect(estacion) {
        if (datosPrueba != null) {
            EsquiHotelesAlmacen.poner(estacion, EsquiHotelesVM.de(datosPrueba)); return@LaunchedEffect
        }
        try { EsquiHotelesAlmacen.cargar(estacion, true); fallo = null }
        catch (e: Exception) { if (EsquiHotelesAlmacen.pantallas[estacion] == null) fallo = e.message }
    }
    val vm = EsquiHotelesAlmacen.pantallas[estacion] ?: datosPrueba?.let { EsquiHotelesVM.de(it) }
    val vistos = EsquiHotelesLogica.vistos(vm?.hoteles.orEmpty(), lista.tipo, lista.filtro2, lista.hoja, lista.quieroIr, lista.q)
    val webEfectiva = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("hoteles")
    val verEnMapa: (List<EsquiHotelesVM.Hotel>) -> Unit = { hs -> EsquiDirectorioMapa.abrir(nav, estacion, EsquiHotelesLogica.marcas(hs, t)) }
    val cerrarFicha: () -> Unit = { if (seleccion != null && seleccion == idInicial) nav.atras() else seleccion = null }
    Box {
        EsquiDirectorioLista(
            flotante = { if (vm != null && vm.disponible) EsquiDirectorioConmutador(if (vistos.isEmpty()) null else ({ verEnMapa(vistos) })) },
        ) {
            item {
                if (lista.buscando) {
                    EsquiDirectorioBuscador(lista.q, { lista.q = it }, t("Nombre, tipo, calle…")) { lista.q = ""; lista.buscando = false }
                } else {
                    EsquiDirectorioCabecera(vm?.titulo ?: t("Hoteles"), t("Buscar alojamientos"), nav.atras, { lista.buscando = true })
                }
            }
            if (vm != null && vm.disponible) {
                if (vm.tipos.isNotEmpty()) item {
                    EsquiDirectorioFilaUno(vm.tipos.map { it.copy(titulo = t(it.titulo)) }, lista.tipo ?: "todos") { id ->
                        lista.tipo = if (id == "todos") null else EsquiDirectorioLogica.elegirUno(lista.tipo, id)
                    }
                }
                item {
                    EsquiDirectorioFiltros(
                        vm.filtros.filter { it.id != "todos" }.map { it.copy(titulo = t(it.titulo)) }, lista.hoja,
                        vm.filtros2.filter { it.id in lista.hoja },
                        { lista.hoja = EsquiDirectorioLogica.alternar(lista.hoja, it) }, { lista.hoja = lista.hoja - it }, { mostrarFiltros = true },
                    )
                }
                items(vistos, key = { it.id }) { h -> TarjetaHotel(h, estacion, { seleccion = h.id }, { verEnMapa(listOf(h)) }) }
                item { EsquiDirectorioPieLista(EsquiHotelesLogica.contador(vistos.size, t), t("Hoteles"), vm.fuente) }
            } else if (vm != null) {
                item { EsquiDirectorioSinPantalla(vm.texto ?: t("Aún no hay alojamientos de esta estación."), t("Ver la web de la estación"), webEfectiva) }
            } else if (fallo != null) {
                item { EsquiDirectorioSinPantalla(fallo ?: "", t("Ver la web de la estación"), webEfectiva) }
            } else {
                item { EsquiDirectorioCargando(80.dp) }
            }
        }
        EsquiDirectorioEncima(seleccion != null, cerrarFicha) { seleccion?.let { EsquiHotelesFicha(estacion, it, nav, cerrarFicha) } }
    }
    if (mostrarFiltros && vm != null) {
        EsquiDirectorioHojaFiltros(
            vm.filtros2.filter { it.id != "todos" }.map { it.copy(titulo = t(it.titulo)) }, lista.hoja, { lista.hoja = it },
            EsquiDirectorioLogica.formato(t("Ver %@"), EsquiHotelesLogica.contador(vistos.size, t)), { mostrarFiltros = false },
        )
    }
}

/** Tarjeta de un alojamiento: insignias, nombre, su línea, dónde está y la fila de acciones. */
@Composable
fun TarjetaHotel(h: EsquiHotelesVM.Hotel, estacion: String, abrir: () -> Unit, verEnMapa: () -> Unit) {
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    Box {
        EsquiDirectorioTarjeta(
            EsquiHotelesLogica.insignias(h).map(t), h.nombre, h.linea,
            EsquiDirectorioUbicacion(h.zonaTitulo, h.sitio.takeIf { it != h.zonaTitulo }), emptyList(), abrir,
            { EsquiDirectorioLogoRedondo(null, Icons.Filled.Hotel, colorHex(h.hex), 46.dp) },
            {
                val reserva = EsquiDirectorioLogica.web(h.reservaUrl)
                val principal = if (reserva != null) {
                    EsquiDirectorioAccionPrincipal(t("Reservar"), Icons.Filled.EventAvailable,
                        EsquiDirectorioLogica.formato(t("Reservar en %@"), h.nombre), "reserva") { EsquiDirectorioAbrir.url(ctx, reserva) }
                } else {
                    EsquiDirectorioAccionPrincipal(t("Cómo llegar"), Icons.Filled.NearMe, EsquiDirectorioLogica.formato(t("Cómo llegar a %@"), h.nombre), "llegar") {
                        EsquiDirectorioAbrir.comoLlegar(ctx, h.punto[0], h.punto[1], EsquiHotelesLogica.aPie(h), t("Cómo llegar"))
                    }
                }
                EsquiDirectorioAcciones(
                    h.arriba, h.abajo, h.voto, h.quieroIr,
                    { EsquiHotelesAlmacen.votar(estacion, h, it) },
                    { EsquiHotelesAlmacen.marcar(estacion, h, quieroIr = !h.quieroIr) },
                    EsquiDirectorioLogica.llamar(h.telefono), principal,
                    { motivo -> EsquiFichas.apuntar("hotel", estacion, h.id, motivo, "lista") },
                )
            },
        )
        EsquiDirectorioAvisoMarca(EsquiHotelesLogica.sitioAviso(h.id))
    }
}

@Composable
fun EsquiHotelesFicha(estacion: String, id: String, nav: Navegador, cerrar: () -> Unit) {
    val h = EsquiHotelesAlmacen.uno(estacion, id)
    EsquiDirectorioMarcoFicha(
        cerrar,
        { EsquiDirectorioAvisoMarca(EsquiHotelesLogica.sitioAviso(id)) },
        h?.let { { EsquiDirectorioMejorarFicha("hotel", estacion, it.id) } },
    ) { EsquiHotelesFichaContenido(estacion, id, nav) }
}

@Composable
fun EsquiHotelesFichaContenido(estacion: String, id: String, nav: Navegador, embebida: Boolean = false) {
    val t = esquiDirectorioTraductor()
    var cargado by remember { mutableStateOf(false) }
    val tripadvisor = remember(id) { mutableStateOf<EsquiRestaurantesTripadvisor?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(estacion, id) {
        EsquiFichas.apuntar("hotel", estacion, id, "ver")
        runCatching { EsquiHotelesAlmacen.cargar(estacion) }
        if (EsquiHotelesAlmacen.uno(estacion, id) == null) precargarHoteles(estacion)
        cargado = true
        cargarFichaTripadvisor(estacion, id, tripadvisor)
    }
    val vm = EsquiHotelesAlmacen.pantallas[estacion]
    val h = EsquiHotelesLogica.buscar(vm, id)
    when {
        h != null -> FichaHotel(h, vm, estacion, nav, embebida, tripadvisor.value) { scope.launch { precargarHoteles(estacion) } }
        cargado -> AvisoFichaDirectorio(vm?.texto ?: t("No encuentro este alojamiento."))
        else -> EsquiDirectorioCargando(80.dp)
    }
}

@Composable
private fun FichaHotel(
    h: EsquiHotelesVM.Hotel, vm: EsquiHotelesVM?, estacion: String, nav: Navegador, embebida: Boolean,
    ta: EsquiRestaurantesTripadvisor?, alSubirFoto: () -> Unit,
) {
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    val marcar: (String) -> Unit = { motivo -> EsquiFichas.apuntar("hotel", estacion, h.id, motivo) }
    val verEnMapa = { EsquiDirectorioMapa.abrir(nav, estacion, EsquiHotelesLogica.marcas(listOf(h), t)) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val fotos = EsquiDirectorioLogica.fotosCarrusel(h.foto, h.fotos, EsquiRestaurantesLogica.fotosTripadvisor(ta, t))
        if (fotos.isNotEmpty()) EsquiDirectorioCarrusel(fotos, true) { }
        EsquiDirectorioSubirFoto(EsquiRestaurantesLogica.sitioFotos(estacion, EsquiHotelesLogica.idSitio(h.id)), { marcar("foto") }, alSubirFoto)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val insignias = EsquiHotelesLogica.insignias(h)
            if (insignias.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { for (i in insignias) EsquiDirectorioInsignia(t(i), EsquiDirectorioEstilo.moradoHoteles) }
            EsquiDirectorioNombreFicha(h.nombre)
            Text(h.linea, color = Tinta.grisTexto, fontSize = 17.sp)
        }
        Text(h.emoji, fontSize = 40.sp)
    }
    (h.descripcion ?: h.nota)?.let { Text(it, color = Tinta.negro, fontSize = 17.sp) }
    ta?.let { TripadvisorFicha(it, h.nombre, en) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiDirectorioRotulo(t("Dónde está"))
        EsquiDirectorioFilaDato(if (h.zona == "borreguiles") Icons.Filled.Terrain else Icons.Filled.Apartment, h.sitio)
        h.habitaciones?.let { EsquiDirectorioFilaDato(Icons.Filled.MeetingRoom, if (it == 1) t("1 habitación") else EsquiDirectorioLogica.formato(t("%ld habitaciones"), it)) }
        if (h.aproximado) EsquiDirectorioFilaDato(Icons.Outlined.Place, t("En el mapa, el punto es aproximado (su edificio)"))
    }
    val acciones = buildList {
        EsquiDirectorioLogica.llamar(h.telefono)?.let { tlf ->
            add(EsquiDirectorioBoton("llamar", t("Llamar"), Icons.Filled.Phone, EsquiDirectorioEstilo.verdeLlamar,
                EsquiDirectorioLogica.formato(t("Llamar a %@"), h.nombre)) { EsquiDirectorioAbrir.url(ctx, tlf) })
        }
        EsquiDirectorioLogica.web(h.web)?.let { u ->
            add(EsquiDirectorioBoton("web", t("Web"), Icons.Filled.Public, EsquiDirectorioEstilo.azulWeb,
                EsquiDirectorioLogica.formato(t("Web de %@"), h.nombre)) { EsquiDirectorioAbrir.url(ctx, u) })
        }
        EsquiDirectorioLogica.web(h.reservaUrl)?.takeIf { it != h.web }?.let { u ->
            add(EsquiDirectorioBoton("reserva", t("Reservar"), Icons.Filled.EventAvailable, EsquiDirectorioEstilo.rojoReservar,
                EsquiDirectorioLogica.formato(t("Reservar en %@"), h.nombre)) { EsquiDirectorioAbrir.url(ctx, u) })
        }
        add(EsquiDirectorioBoton("llegar", t("Cómo llegar"), Icons.AutoMirrored.Filled.DirectionsWalk, EsquiDirectorioEstilo.moradoLlegar,
            EsquiDirectorioLogica.formato(t("Cómo llegar a %@"), h.nombre)) {
            EsquiDirectorioAbrir.comoLlegar(ctx, h.punto[0], h.punto[1], EsquiHotelesLogica.aPie(h), t("Cómo llegar"))
        })
        if (!embebida) add(EsquiDirectorioBoton("mapa", t("Ver en el mapa"), Icons.Filled.Map, EsquiDirectorioEstilo.moradoHoteles) { verEnMapa() })
    }
    EsquiDirectorioBotonesFicha(acciones, marcar)
    EsquiDirectorioFilaIconos(
        h.arriba, h.abajo, h.voto, h.heEstado, h.quieroIr,
        { EsquiHotelesAlmacen.votar(estacion, h, it) },
        { EsquiHotelesAlmacen.marcar(estacion, h, heEstado = !h.heEstado) },
        { EsquiHotelesAlmacen.marcar(estacion, h, quieroIr = !h.quieroIr) },
        EsquiDirectorioLogica.llamar(h.telefono)?.let { tlf -> { marcar("llamar"); EsquiDirectorioAbrir.url(ctx, tlf) } },
        if (embebida) null else ({ marcar("mapa"); verEnMapa() }),
    )
    vm?.fuente?.let { EsquiDirectorioPie(it) }
}
