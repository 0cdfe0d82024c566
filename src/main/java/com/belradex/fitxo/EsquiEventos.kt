package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Pantalla de eventos de una estación: carga los eventos de la estación al entrar, muestra la
 * lista y superpone [EsquiEventosFicha] al abrir un evento, además del diálogo de la estación.
 */
@Composable
fun EsquiEventosPantalla(
    estacion: String,
    web: String?,
    nav: Navegador,
    fichaInicial: String? = null,
    datosPrueba: JsonObject? = null,
) {
    val t = esquiDirectorioTraductor()
    // Keyed on the station, so switching stations starts from a fresh list state.
    val estado = remember(estacion) { EsquiDirectorioEstadoLista.de("eventos", estacion) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Identificador del evento abierto en hoja encima de la lista.
    // Se inicializa desde [fichaInicial] para que una ruta directa abra la hoja ya montada.
    var ficha by remember { mutableStateOf(fichaInicial) }
    var dialogoAbierto by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Si hay datos de prueba (vista previa), sembramos el caché con ellos y nunca llamamos a la API.
    LaunchedEffect(estacion) {
        if (datosPrueba != null) {
            EsquiEventosAlmacen.poner(estacion, EsquiEventosVM.de(datosPrueba))
            return@LaunchedEffect
        }
        try {
            EsquiEventosAlmacen.cargar(estacion, true)
            // A later successful load clears any earlier error message.
            fallo = null
        } catch (e: Exception) {
            // Si ya hay caché mostrable, degradamos en silencio; solo reportamos si no queda nada.
            if (EsquiEventosAlmacen.pantallas[estacion] == null) {
                fallo = e.message
            }
        }
    }
    // The cache takes priority over preview data, which is only used while nothing is cached for
    // this station.
    val vm = EsquiEventosAlmacen.pantallas[estacion]
        ?: datosPrueba?.let { EsquiEventosVM.de(it) }
    // Web link priority is the parameter, then the cached screen's value, then the default for
    // "eventos".
    val webApp = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("eventos")
    // Lista debajo y, encima, las hojas de la ficha y del diálogo.
    Box(contentAlignment = Alignment.TopStart) {
        EsquiDirectorioLista(40.dp) {
            EsquiEventosLista(vm, estado, t, webApp, fallo, onAbrirFicha = {
                ficha = it
                // Al abrir una hoja, URL con la etiqueta del evento; al cerrarla (null), la URL plana.
                nav.url(if (it != null) EsquiRutas.evento(estacion, it) else EsquiRutas.app("eventos", estacion))
            }, onAbrirDialogo = { dialogoAbierto = true }, onDeslizarDireccion = { dir ->
                if (dir != 0) {
                    // A direction of 0 never reaches here, and a null neighbour leaves the screen
                    // unchanged.
                    val siguiente = EsquiEstacionesNav.vecina(estacion, dir, EsquiEstacionesNav.Tipo.EVENTOS)
                    if (siguiente != null) {
                        // The open sheet belongs to the current station, so it is cleared before
                        // moving to the neighbouring one.
                        ficha = null
                        nav.url(EsquiRutas.app("eventos", siguiente.primero))
                        nav.a(EsquiEventos(siguiente.primero, siguiente.segundo))
                    }
                }
            }, onDeslizarUmbral = { nav.atras() })
        }
        // Cierra la hoja de la ficha.
        val cerrarFicha = remember(fichaInicial, nav) {
            {
                ficha = null
                // When the screen was entered with a sheet already open, closing the sheet also
                // navigates back instead of only hiding it.
                if (fichaInicial != null) nav.atras()
            }
        }
        EsquiDirectorioEncima(ficha != null, cerrarFicha) {
            ficha?.let { ie ->
                EsquiEventosFicha(estacion, ie, nav, cerrarFicha)
            }
        }
        // Hoja del diálogo de la estación.
        val cerrarDialogo = remember { { dialogoAbierto = false } }
        EsquiDirectorioEncima(dialogoAbierto, cerrarDialogo) {
            EsquiEventosDialogo(estacion, scope) { dialogoAbierto = false }
        }
    }
}
