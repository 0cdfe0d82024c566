package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contenido de la lista de eventos: cabecera o buscador, filtros, los tuyos, hoy, próximos
// y los estados vacío, sin pantalla, de error o de carga.
private fun LazyListScope.esquiEventosLista(
    vm: EsquiEventosVM?,
    lista: EsquiDirectorioEstadoLista,
    t: (String) -> String,
    nav: Navegador,
    mapa: MutableState<Boolean>,
    estacion: String,
    enviado: MutableState<Boolean>,
    web: String,
    error: MutableState<String?>,
) {
    // Cabecera o buscador.
    item {
        if (lista.buscando) {
            EsquiDirectorioBuscador(lista.q, { lista.q = it }, t("Evento, lugar, categoría…")) {
                // Closing the search also clears the query, so the lists go back to showing
                // everything.
                lista.q = ""; lista.buscando = false
            }
        } else {
            EsquiDirectorioCabecera(t("Eventos"), t("Buscar eventos"), nav.atras, { lista.buscando = true }, false)
        }
    }
    // A null vm means loading or error. A vm that is not available shows the fallback with the
    // station's website.
    if (vm?.disponible == true) {
        // «Añadir evento» solo si puede proponer.
        if (vm.puedeProponer) {
            item {
                Box(Modifier.padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart) {
                    BotonCristal(t("Añadir evento"), Icons.Filled.Add, onClick = { mostrarAnadir(mapa, true) })
                }
            }
        }
        // Píldoras de categoría.
        val filtros = EsquiEventosLogica.filtros(vm)
        if (filtros.isNotEmpty()) item { filtrosItem(filtros, lista, t) }
        // Los tuyos arriba (en Todo o «mios», sin búsqueda), si los hay.
        if (vm.tuyos.isNotEmpty() && (lista.tipo == null || lista.tipo == "mios") && lista.q.isEmpty()) {
            item { Tuyos(vm.tuyos) }
        }
        // Both lists get the same category and text filter.
        val hoy = EsquiEventosLogica.vistos(vm.deHoy, lista.tipo, lista.q)
        val proximos = EsquiEventosLogica.vistos(vm.proximos, lista.tipo, lista.q)
        // «Hoy», si hay.
        if (hoy.isNotEmpty()) {
            item { TituloSeccion(t("Hoy")) }
            // The "h" and "p" prefixes keep LazyColumn keys unique if an event id appears in both
            // "today" and "upcoming"; duplicate keys would crash.
            items(hoy, key = { "h${it.id}" }) { ev ->
                EventoFila(ev, estacion, enviado)
            }
        }
        // Bloques de «próximos».
        for (s in EsquiEventosLogica.secciones(proximos, t)) {
            // Section headers use an "s" prefix so they never collide with event keys.
            item(key = "s${s.id}") { TituloSeccion(s.titulo) }
            items(s.eventos, key = { "p${it.id}" }) { ev ->
                EventoFila(ev, estacion, enviado)
            }
        }
        // The empty message is skipped when the filter is "mios" and the user has their own
        // events, even if neither list matched.
        if (hoy.isEmpty() && proximos.isEmpty() && !(lista.tipo == "mios" && vm.tuyos.isNotEmpty())) {
            item {
                Text(EsquiEventosLogica.vacio(lista.tipo, lista.q, t), modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp).padding(top = 30.dp),
                    color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
        vm.fuente?.let { item { EsquiDirectorioPie(it, modifier = Modifier.padding(horizontal = 20.dp).padding(top = 6.dp)) } }
    } else if (vm != null) {
        item { EsquiDirectorioSinPantalla(vm.texto ?: t("Aún no tengo los eventos de esta estación."), t("Ver la web de la estación"), web) }
    } else if (error.value != null) {
        item { errorItem(t, web, error) }
    } else {
        // Cargando.
        item { CristalShimmerLista() }
    }
}
