package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lista de una estación: las pistas por color o por zona, los remontes por tipo y un buscador que
 * mira pistas, remontes y zonas de familia. Al salir hacia una ficha guarda la vista para el atrás.
 */
@Composable
fun EsquiEstacionListaPantalla(ruta: String, nav: Navegador) {
    val ctx = LocalContext.current
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    val p = parametrosRuta(ruta)
    val estacion = p["estacion"] ?: EsquiDirectorioLogica.ESTACION
    val millas = remember { GpsGrabadora.millas(ctx) }
    val memoria = remember { EsquiEstacionDatos.recuerdo<RecuerdoLista>(ruta) }
    var remontes by remember { mutableStateOf(memoria?.remontes ?: (p["pestana"] == "remontes")) }
    var porZona by remember { mutableStateOf(memoria?.porZona ?: false) }
    var q by remember { mutableStateOf(memoria?.q ?: "") }
    val lista = rememberLazyListState(memoria?.indice ?: 0, memoria?.desplazado ?: 0)
    var ficha by remember { mutableStateOf(EsquiEstacionDatos.fichas[estacion]) }
    var fallo by remember { mutableStateOf<String?>(null) }
    val saliendo = remember { booleanArrayOf(false) }

    LaunchedEffect(estacion) {
        val (f, texto) = EsquiEstacionDatos.ficha(ctx, estacion)
        if (f != null) ficha = f
        fallo = texto
    }
    DisposableEffect(Unit) {
        onDispose {
            if (!saliendo[0]) EsquiEstacionDatos.recordar(
                ruta, RecuerdoLista(remontes, porZona, q, lista.firstVisibleItemIndex, lista.firstVisibleItemScrollOffset),
            )
        }
    }
    val atras: () -> Unit = {
        saliendo[0] = true
        EsquiEstacionDatos.olvidar(ruta)
        nav.atras()
    }
    BackHandler(onBack = atras)

    EsquiEstacionEstilo {
        FondoNieve {
            val f = ficha
            LazyColumn(
                Modifier.fillMaxSize().statusBarsPadding(), lista,
                contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { EsquiEstacionCabecera(f?.nombre ?: tEst("Pistas y remontes"), atras, tEst("Lista de pistas y remontes")) }
                if (f == null) {
                    item { EsquiEstacionCargando(fallo) }
                } else {
                    item {
                        Box(Modifier.padding(horizontal = 16.dp)) {
                            BarraSeleccion(
                                listOf(tEst("Pistas (%d)", f.pistasOficiales.size), tEst("Remontes (%d)", f.remontesOficiales.size)),
                                if (remontes) 1 else 0,
                            ) { remontes = it == 1 }
                        }
                    }
                    item { BuscadorEstacion(q, tEst(if (remontes) "Nombre o número de remonte" else "Nombre o número de pista")) { q = it } }
                    when {
                        q.isNotBlank() -> resultados(f, estacion, q, millas, nav)
                        remontes -> for ((tipo, rs) in EsquiEstacionLogica.remontesPorTipo(f.remontesOficiales)) {
                            item(key = "t:$tipo") { TituloGrupo(rs.first().tipoNombre, rs.size.toString(), null) }
                            items(rs, key = { "r:" + it.id }) { FilaRemonte(it, millas) { nav.abrir(EsquiEstacionLogica.rutaFichaRemonte(estacion, it.id)) } }
                        }
                        else -> {
                            item {
                                Box(Modifier.padding(horizontal = 16.dp)) {
                                    BarraSeleccion(listOf(tEst("Por color"), tEst("Por zona")), if (porZona) 1 else 0) { porZona = it == 1 }
                                }
                            }
                            val grupos = if (porZona) EsquiEstacionLogica.porZona(f, f.pistasOficiales, millas)
                                else EsquiEstacionLogica.porColor(f, f.pistasOficiales)
                            for (g in grupos) {
                                item(key = "g:" + g.id) { TituloGrupo(g.titulo, g.detalle, g.hex) }
                                items(g.pistas, key = { g.id + "/" + it.id }) { pista ->
                                    FilaPista(pista, porZona, millas) { nav.abrir(EsquiEstacionLogica.rutaFichaPista(estacion, pista.id)) }
                                }
                            }
                        }
                    }
                    item { EsquiEstacionPie(EsquiEstacionLogica.atribucionCorta(f.atribucion)) }
                }
            }
        }
    }
}

// Lo que casa con la búsqueda: zonas de familia primero, luego pistas y remontes por puntos.
private fun LazyListScope.resultados(f: EsquiEstacionFicha, estacion: String, q: String, millas: Boolean, nav: Navegador) {
    val zonas = EsquiEstacionLogica.buscarZonasFamilia(f, q)
    val hallados = EsquiEstacionLogica.buscar(EsquiEstacionLogica.buscables(f), q)
    if (zonas.isEmpty() && hallados.isEmpty()) {
        item { EsquiEstacionCargando(EsquiEstacionTextos.f("Nada con «%s»", q.trim())) }
        return
    }
    items(zonas, key = { "z:" + it.id }) { z ->
        FilaEstacion({ EsquiEstacionCirculoIcono(Icons.Filled.FamilyRestroom, EsquiEstacionColor.acento, 30.dp) },
            z.nombre, EsquiEstacionLogica.detalleZonaFamilia(z, f)) { nav.abrir(EsquiEstacionLogica.rutaFichaZona(estacion, z.id)) }
    }
    items(hallados, key = { it.categoria + ":" + it.elegido.id }) { b ->
        when (val e = b.elegido) {
            is EsquiEstacionElegido.Pista -> f.pista(e.id)?.let { FilaPista(it, false, millas) { nav.abrir(EsquiEstacionLogica.rutaFichaPista(estacion, e.id)) } }
            is EsquiEstacionElegido.Remonte -> f.remonte(e.id)?.let { FilaRemonte(it, millas) { nav.abrir(EsquiEstacionLogica.rutaFichaRemonte(estacion, e.id)) } }
        }
    }
}

@Composable
private fun BuscadorEstacion(q: String, indicacion: String, alCambiar: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().heightIn(min = 46.dp).cristal(RoundedCornerShape(50)).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Tinta.grisTexto)
        Box(Modifier.weight(1f)) {
            if (q.isEmpty()) Text(indicacion, color = Tinta.gris, fontSize = 16.sp, maxLines = 1)
            BasicTextField(q, alCambiar, Modifier.fillMaxWidth(), singleLine = true, textStyle = TextStyle(color = Tinta.negro, fontSize = 16.sp))
        }
    }
}

@Composable
private fun TituloGrupo(titulo: String, detalle: String?, hex: String?) {
    Row(Modifier.padding(horizontal = 20.dp).padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (hex != null) Box(Modifier.size(12.dp).clip(CircleShape).background(colorEsqui(hex)))
        Text(titulo, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        detalle?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
    }
}

@Composable
private fun FilaEstacion(icono: @Composable () -> Unit, nombre: String, linea: String, onClick: () -> Unit) {
    Row(
        Modifier.padding(horizontal = 16.dp).tarjetaEsqui(16.dp).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        icono()
        Column(Modifier.weight(1f)) {
            Text(nombre, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (linea.isNotEmpty()) Text(linea, color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Tinta.gris)
    }
}

@Composable
private fun FilaPista(p: EsquiEstacionFicha.Pista, porZona: Boolean, millas: Boolean, onClick: () -> Unit) =
    FilaEstacion({ EsquiEstacionPlaca(p.n ?: "·", p.hex) }, p.nombre, EsquiEstacionLogica.lineaPista(p, porZona, millas), onClick)

@Composable
private fun FilaRemonte(r: EsquiEstacionFicha.Remonte, millas: Boolean, onClick: () -> Unit) =
    FilaEstacion({ EsquiEstacionIconoRemonte(r.sf) }, r.nombre, EsquiEstacionLogica.lineaRemonte(r, millas), onClick)
