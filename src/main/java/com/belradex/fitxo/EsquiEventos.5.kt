package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// ── Menú + ficha del evento ──────────────────────────────────────────────

/** Ficha de un evento de la estación; carga los eventos si aún no están (o usa los datos de prueba). */
@Composable
fun EsquiEventosFicha(
    estacion: String,
    id: String,
    nav: Navegador,
    cerrar: () -> Unit,
    datosPrueba: JsonObject? = null,
) {
    val traducir = esquiDirectorioTraductor()
    val contexto = LocalContext.current
    var hilo by remember { mutableStateOf(false) }
    var cargandoCapa by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on the station only, so switching to another event id of the same station does not
    // reload.
    LaunchedEffect(estacion) {
        // Test data is put straight into the store and the load is skipped.
        datosPrueba?.let {
            EsquiEventosAlmacen.poner(estacion, EsquiEventosVM.de(it))
            return@LaunchedEffect
        }
        // A failed load is swallowed; evento then stays null and the loading placeholder keeps
        // showing.
        runCatching { EsquiEventosAlmacen.cargar(estacion) }
    }

    // Read on every recomposition, so the card appears once the store holds this station's event.
    val evento = EsquiEventosLogica.buscar(EsquiEventosAlmacen.pantallas[estacion], id)

    EsquiDirectorioMarcoFicha(
        cerrar = cerrar,
        extra = {
            if (evento != null) {
                EsquiDirectorioAvisoMarca(
                    this,
                    EsquiEventosLogica.sitioAviso(evento.id)
                )
            }
            if (cargandoCapa) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Tinta.turquesa) }
            }
        }
    ) {
        if (evento == null) {
            EsquiDirectorioCargando(80.dp)
        } else FichaEvento(
            ev = evento,
            estacion = estacion,
            verSobreMapa = { x ->
                // Evita lanzar otra carga de la capa mientras la anterior sigue en curso
                if (!cargandoCapa) {
                    // Set before launching so a second tap in the same frame is ignored; only the
                    // completion callback clears it.
                    cargandoCapa = true
                    scope.launch {
                        esquiEventosFichaVerMapa(nav, estacion, x, traducir) { cargandoCapa = false }
                    }
                }
            },
            hilo = hilo,
            alCambiarHilo = { hilo = it },
        )
    }
}

/** Menú del evento: "Añadir a mi calendario" (•••). */
@Composable
private fun MenuCalendario(
    ev: EsquiEventosVM.Evento,
    estacion: String,
    contexto: Context,
) {
    var abierto by remember { mutableStateOf(false) }
    MenuContextualFicha(visible = abierto, cerrar = { abierto = false }) {
        MenuContextualFicha(
            "Añadir a mi calendario",
            first = true,
            last = false
        ) {
            abierto = false
            // The store is told only when the calendar call reports success; true marks the phone
            // calendar.
            if (EsquiEventosCalendario.movil(contexto, ev)) {
                EsquiEventosAlmacen.alCalendario(estacion, ev, true)
            }
        }
        MenuContextualFicha(
            "Añadir a Google Calendar",
            first = false,
            last = true
        ) {
            abierto = false
            // Same rule for Google Calendar, recorded with false.
            if (EsquiEventosCalendario.google(contexto, ev)) {
                EsquiEventosAlmacen.alCalendario(estacion, ev, false)
            }
        }
    }
}
