package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La guía para principiantes de una estación: sus capítulos con lo leído marcado, el filtro de
 * leídos y, encima, el capítulo abierto con sus secciones, consejos, términos y acciones.
 */
@Composable
fun EsquiGuiaPantalla(estacion: String, web: String?, nav: Navegador) {
    val t = esquiDirectorioTraductor()
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("fitxo", Context.MODE_PRIVATE) }
    var vm by remember { mutableStateOf<EsquiGuiaVM?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var leidos by remember(estacion) { mutableStateOf(EsquiGuiaLogica.leidos(prefs.getString(EsquiGuiaLogica.claveLeidos(estacion), "").orEmpty())) }
    var filtro by remember { mutableStateOf(EsquiGuiaFiltro.TODOS) }
    var abierto by remember { mutableStateOf<String?>(null) }
    val abriendoMapa = remember { mutableStateOf(false) }
    val falloMapa = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(estacion) {
        try {
            val json = Red.get(EsquiGuiaLogica.ruta(estacion))
            val nuevo = EsquiGuiaVM.de(json)
            withContext(Dispatchers.IO) { EsquiEstacionDatos.guardarCopia(ctx, EsquiGuiaLogica.claveCopia(estacion), json) }
            vm = nuevo
        } catch (e: Exception) {
            val copia = withContext(Dispatchers.IO) { EsquiEstacionDatos.leerCopia(ctx, EsquiGuiaLogica.claveCopia(estacion)) }
            if (copia != null) vm = EsquiGuiaVM.de(copia) else fallo = e.message ?: ""
        }
    }
    val marcar: (String, Boolean) -> Unit = { id, leido ->
        val guardado = EsquiGuiaLogica.marcar(prefs.getString(EsquiGuiaLogica.claveLeidos(estacion), "").orEmpty(), id, leido)
        prefs.edit().putString(EsquiGuiaLogica.claveLeidos(estacion), guardado).apply()
        leidos = EsquiGuiaLogica.leidos(guardado)
    }
    val g = vm
    val webEfectiva = web ?: g?.web ?: EsquiDirectorioRutas.webPorDefecto("guia")
    Box {
        EsquiDirectorioLista {
            item { EsquiDirectorioCabecera(g?.titulo ?: t("Guía para principiantes"), t("Buscar"), nav.atras, {}, false) }
            if (g != null && g.disponible) {
                g.subtitulo?.let { item { Text(it, Modifier.padding(horizontal = 20.dp), color = Tinta.grisTexto, fontSize = 15.sp) } }
                g.portada?.let { p ->
                    item {
                        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            EsquiDirectorioFotoServidor(p.ruta, 200.dp, RoundedCornerShape(18.dp))
                            if (p.pie.isNotEmpty()) Text(p.pie, color = Tinta.grisTexto, fontSize = 12.sp)
                        }
                    }
                }
                g.aviso?.let { item { Text(it, Modifier.padding(horizontal = 20.dp), color = Tinta.aviso, fontSize = 14.sp) } }
                item {
                    Text(EsquiGuiaLogica.contador(EsquiGuiaLogica.cuantosLeidos(g.capitulos, leidos), g.capitulos.size, t),
                        Modifier.padding(horizontal = 20.dp), color = Tinta.grisTexto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                if (EsquiGuiaLogica.hayFiltro(g.capitulos, leidos)) item {
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        BarraSeleccion(EsquiGuiaFiltro.entries.map { t(it.titulo) }, filtro.ordinal) { filtro = EsquiGuiaFiltro.entries[it] }
                    }
                }
                val vistos = EsquiGuiaLogica.vistos(g.capitulos, leidos, if (EsquiGuiaLogica.hayFiltro(g.capitulos, leidos)) filtro else EsquiGuiaFiltro.TODOS)
                items(vistos, key = { it.id }) { cap ->
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        TarjetaCapitulo(cap, g.capitulos.indexOf(cap) + 1, cap.id in leidos) { abierto = cap.id; marcar(cap.id, true) }
                    }
                }
                if (falloMapa.value.isNotEmpty()) item { Text(falloMapa.value, Modifier.padding(horizontal = 20.dp), color = Tinta.mal, fontSize = 14.sp) }
                g.revisadaTexto?.let { item { EsquiDirectorioPie(it, Modifier.padding(horizontal = 20.dp)) } }
                items(g.fuentes) { f ->
                    Text(f.titulo, Modifier.padding(horizontal = 20.dp).clickable { EsquiDirectorioAbrir.url(ctx, f.url) }, color = EsquiDirectorioEstilo.azul, fontSize = 13.sp)
                }
            } else if (g != null) {
                item { EsquiDirectorioSinPantalla(g.texto ?: t("Aún no hay guía de esta estación."), t("Ver la web de la estación"), webEfectiva) }
            } else if (fallo != null) {
                item { EsquiDirectorioSinPantalla(fallo ?: "", t("Ver la web de la estación"), webEfectiva) }
            } else {
                item { EsquiDirectorioCargando(80.dp) }
            }
        }
        val cap = g?.capitulos?.firstOrNull { it.id == abierto }
        EsquiDirectorioEncima(cap != null, { abierto = null }) {
            if (cap != null && g != null) {
                EsquiDirectorioMarcoFicha({ abierto = null }) {
                    CapituloGuia(cap, cap.id in leidos, EsquiGuiaLogica.siguiente(g.capitulos, cap.id),
                        { marcar(cap.id, false); abierto = null },
                        { sig -> abierto = sig.id; marcar(sig.id, true) },
                    ) { a -> procesarAccion(nav, estacion, webEfectiva, scope, abriendoMapa, t, falloMapa, ctx, a) }
                }
            }
        }
    }
}

/** Tarjeta de un capítulo: su número, título, entradilla y si ya está leído. */
@Composable
fun TarjetaCapitulo(cap: EsquiGuiaVM.Capitulo, numero: Int, leido: Boolean, onClick: () -> Unit) {
    val t = esquiDirectorioTraductor()
    Row(
        Modifier.fillMaxWidth().esquiDirectorioCristalLavanda().clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(42.dp).clip(CircleShape).background(colorHex(cap.hex).copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(iconoEsqui(cap.sf), null, Modifier.size(22.dp), tint = colorHex(cap.hex))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("$numero. ${cap.titulo}", color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(cap.entradilla, color = Tinta.grisTexto, fontSize = 14.sp, maxLines = 2)
        }
        if (leido) Icon(Icons.Filled.CheckCircle, t("Leídos"), Modifier.size(20.dp), tint = Tinta.bien)
        else Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = Tinta.gris)
    }
}

@Composable
private fun CapituloGuia(
    cap: EsquiGuiaVM.Capitulo,
    leido: Boolean,
    siguiente: EsquiGuiaVM.Capitulo?,
    noLeido: () -> Unit,
    irA: (EsquiGuiaVM.Capitulo) -> Unit,
    alAccion: (EsquiGuiaVM.Accion) -> Unit,
) {
    val t = esquiDirectorioTraductor()
    EsquiDirectorioNombreFicha(cap.titulo)
    Text(cap.entradilla, color = Tinta.grisTexto, fontSize = 17.sp)
    for (s in cap.secciones) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            s.titulo?.let { Text(it, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
            for (p in s.parrafos) Text(p, color = Tinta.negro, fontSize = 16.sp)
            for (c in s.consejos) EsquiDirectorioFilaDato(Icons.Filled.CheckCircle, c)
            for (x in s.terminos) {
                Column {
                    Text(x.termino, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(x.definicion, color = Tinta.grisTexto, fontSize = 14.sp)
                }
            }
            for (a in s.acciones) BotonCristal(a.titulo, iconoEsqui(a.sf)) { alAccion(a) }
        }
    }
    siguiente?.let { sig -> BotonCristal(EsquiDirectorioLogica.formato(t("Siguiente: %@"), sig.titulo), Icons.Filled.ChevronRight) { irA(sig) } }
    if (leido) Text(t("Marcar como no leído"), Modifier.fillMaxWidth().clickable(onClick = noLeido).padding(vertical = 10.dp),
        color = Tinta.grisTexto, fontSize = 15.sp)
}

/** Hace una acción de la guía: llamar, la web, el plano en su destino o una pantalla del directorio. */
internal fun procesarAccion(
    nav: Navegador, estacion: String, web: String, scope: CoroutineScope, abriendoMapa: MutableState<Boolean>,
    t: (String) -> String, fallo: MutableState<String>, ctx: Context, a: EsquiGuiaVM.Accion,
) {
    when (a.tipo) {
        "llamar" -> EsquiGuiaLogica.telefono(a.telefono)?.let { EsquiDirectorioAbrir.url(ctx, it) }
        "web" -> EsquiGuiaLogica.web(a.url)?.let { EsquiDirectorioAbrir.url(ctx, it) }
        "pantalla" -> a.pantalla?.let { nav.abrir(EsquiDirectorioRutas.pantalla(it, estacion, a.web ?: web)) }
        "mapa" -> if (!abriendoMapa.value) {
            abriendoMapa.value = true
            fallo.value = ""
            scope.launch { esquiGuiaPantallaHacer(t, a, nav, estacion, abriendoMapa, fallo) }
        }
    }
}
