/*
 * Fetches the station's piste data and then opens the directory map with the event's markers and a
 * view framed around the event and those pistes.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun verMapa(nav: Navegador, estacion: String, x: EsquiEventosVM.Evento, t: (String) -> String, abriendoMapa: MutableState<Boolean>) {
    val pistas = try { EsquiEventosLogica.pistas(Red.get(EsquiRestaurantesLogica.fichaEstacion(estacion))) }
    catch (e: Throwable) { if (e is CancellationException) throw e; emptyList() }
    abriendoMapa.value = false
    EsquiDirectorioMapa.abrir(nav, estacion, EsquiEventosLogica.marcas(x, t), EsquiEventosLogica.encuadre(x, pistas), false)
}
