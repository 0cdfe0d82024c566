/*
 * Turns a station's information page from a JSON object into an EsquiInfo, dropping malformed
 * entries, and draws it with Compose. EsquiInfoPantalla fetches the JSON for the station and
 * stores a raw copy. It then decodes the JSON with EsquiInfo.de, and on any exception it falls
 * back to the stored copy. Each section is drawn by SeccionInfo. Paragraph links, rows and buttons
 * name actions by id and resolve them through EsquiInfo.accion. Every tap ends in esquiInfoAccion,
 * which checks the action again and dispatches on its tipo.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * La ficha informativa, decodificada de un objeto JSON con [de].
 */
data class EsquiInfo(
    val disponible: Boolean,
    val texto: String?,
    val titulo: String?,
    val nombre: String?,
    val subtitulo: String?,
    val web: String?,
    val revisadaTexto: String?,
    val aviso: String?,
    val fuentes: List<Fuente>,
    val acciones: List<Accion>,
    val secciones: List<Seccion>,
) {
    /**
     * A source link shown at the foot of the page; de drops an entry if titulo or url is missing
     * or is not a JSON string.
     */
    data class Fuente(val titulo: String, val url: String)

    data class Credito(val texto: String, val url: String)
    /**
     * A photo needs both ruta and pie. A credit lacking texto or url becomes null, but the photo
     * is still kept.
     */
    data class Foto(val ruta: String, val pie: String, val credito: Credito?)
    /**
     * Serves both for cifras and for colores; the page only draws valor and texto, so hex is
     * parsed but not shown.
     */
    data class Cifra(val valor: String, val texto: String, val hex: String?)

    /**
     * accion holds an action id resolved at draw time; if no action has that id, the row is drawn
     * but cannot be tapped.
     */
    data class Fila(
        val titulo: String,
        val texto: String?,
        val detalle: String?,
        val accion: String?,
        val sf: String,
        val hex: String,
    )

    data class Seccion(
        val id: String,
        val titulo: String?,
        val foto: Foto?,
        val parrafos: List<String>,
        val cifras: List<Cifra>,
        val colores: List<Cifra>,
        val filas: List<Fila>,
        val botones: List<String>,
    ) {
        /**
         * Ignores id and titulo, so a section with only a title counts as empty, and de removes
         * it.
         */
        val vacia: Boolean
            get() = foto == null && parrafos.isEmpty() && cifras.isEmpty() &&
                colores.isEmpty() && filas.isEmpty() && botones.isEmpty()
    }

    /**
     * Only id, tipo, titulo and sf are required; which of the optional fields matter depends on
     * tipo.
     */
    data class Accion(
        val id: String,
        val tipo: String,
        val titulo: String,
        val sf: String,
        val pantalla: String? = null,
        val web: String? = null,
        val escuela: String? = null,
        val url: String? = null,
        val telefono: String? = null,
        val pistas: List<String> = emptyList(),
        val servicio: String? = null,
        val aparcamiento: String? = null,
        val parque: String? = null,
        val sitio: String? = null,
        val nombre: String? = null,
        val rotulo: String? = null,
        val zona: String? = null,
        val pueblo: Boolean = false,
        val remonte: String? = null,
        val punto: List<Double>? = null,
        val marca: String? = null,
    )

    /**
     * A null id gives null; otherwise it is a linear search, and ids are unique because de removes
     * repeats.
     */
    fun accion(id: String?): Accion? = id?.let { id0 -> acciones.find { it.id == id0 } }

    companion object {

        fun de(o: JsonObject): EsquiInfo {
            // Solo las acciones válidas según EsquiInfoLogica, sin ids repetidos.
            val porId = mutableSetOf<String>()
            // porId.add runs only when vale passes, because && short-circuits, so an invalid
            // action never claims its id. Example: [x invalid, x valid, x valid] keeps only the
            // second entry.
            val acciones = o.objs("acciones").mapNotNull { accion(it) }
                .filter { EsquiInfoLogica.vale(it) && porId.add(it.id) }
            return EsquiInfo(
                disponible = o.b("disponible"),
                texto = o.s("texto"),
                titulo = o.s("titulo"),
                nombre = o.s("nombre"),
                subtitulo = o.s("subtitulo"),
                web = o.s("web"),
                revisadaTexto = o.s("revisadaTexto"),
                aviso = o.s("aviso"),
                fuentes = o.objs("fuentes").mapNotNull { f ->
                    val titulo = f.txt("titulo") ?: return@mapNotNull null
                    // A source whose titulo or url is absent or not a string is skipped rather
                    // than failing the whole page.
                    val url = f.txt("url") ?: return@mapNotNull null
                    Fuente(titulo, url)
                },
                acciones = acciones,
                secciones = o.objs("secciones").mapNotNull { seccion(it) }.filterNot { it.vacia },
            )
        }

        /**
         * Each `?: return null` leaves the whole function, so one missing or non-string required
         * field discards the action.
         */
        private fun accion(o: JsonObject): Accion? { return Accion(
            id = o.txt("id") ?: return null,
            tipo = o.txt("tipo") ?: return null,
            titulo = o.txt("titulo") ?: return null,
            sf = o.txt("sf") ?: return null,
            pantalla = o.txt("pantalla"),
            web = o.txt("web"),
            escuela = o.txt("escuela"),
            url = o.txt("url"),
            telefono = o.txt("telefono"),
            pistas = EsquiEstacionLogica.textos(o["pistas"]),
            servicio = o.txt("servicio"),
            aparcamiento = o.txt("aparcamiento"),
            parque = o.txt("parque"),
            sitio = o.txt("sitio"),
            nombre = o.txt("nombre"),
            rotulo = o.txt("rotulo"),
            zona = o.txt("zona"),
            pueblo = EsquiEstacionLogica.siNo(o["pueblo"]) ?: false,
            remonte = o.txt("remonte"),
            punto = EsquiEstacionLogica.numeros(o["punto"])?.takeIf { it.size == 2 },
            marca = o.txt("marca"),
        ) }

        /**
         * Only id is required. A broken photo or credit is dropped on its own through return@let,
         * and the section survives.
         */
        private fun seccion(o: JsonObject): Seccion? { return Seccion(
            id = o.txt("id") ?: return null,
            titulo = o.txt("titulo"),
            foto = o.o("foto")?.let { f ->
                Foto(
                    ruta = f.txt("ruta") ?: return@let null,
                    pie = f.txt("pie") ?: return@let null,
                    credito = f.o("credito")?.let { c ->
                        Credito(c.txt("texto") ?: return@let null, c.txt("url") ?: return@let null)
                    },
                )
            },
            parrafos = EsquiEstacionLogica.textos(o["parrafos"]),
            cifras = o.objs("cifras").mapNotNull { cifra(it) },
            colores = o.objs("colores").mapNotNull { cifra(it) },
            filas = o.objs("filas").mapNotNull { f ->
                Fila(
                    titulo = f.txt("titulo") ?: return@mapNotNull null,
                    texto = f.txt("texto"),
                    detalle = f.txt("detalle"),
                    accion = f.txt("accion"),
                    sf = f.txt("sf") ?: return@mapNotNull null,
                    hex = f.txt("hex") ?: return@mapNotNull null,
                )
            },
            botones = EsquiEstacionLogica.textos(o["botones"]),
        ) }

        /**
         * valor and texto are required; hex may be absent or non-string and is then null.
         */
        private fun cifra(o: JsonObject): Cifra? { return Cifra(
            valor = o.txt("valor") ?: return null,
            texto = o.txt("texto") ?: return null,
            hex = o.txt("hex"),
        ) }

        // Solo devuelve el valor si es una cadena JSON.
        private fun JsonObject.txt(k: String): String? =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}

/**
 * La página de información de una estación: secciones con fotos, párrafos con enlaces, cifras y
 * filas, y sus acciones (llamar, web, mapa o pantalla). Sin conexión enseña la última copia.
 */
@Composable
fun EsquiInfoPantalla(ruta: String, nav: Navegador) {
    val ctx = LocalContext.current
    // Sets the shared language flag from the context on every recomposition, so a language change
    // takes effect on the next redraw.
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    val p = parametrosRuta(ruta)
    // With no estacion parameter in the route, the default station from EsquiDirectorioLogica is
    // used.
    val estacion = p["estacion"] ?: EsquiDirectorioLogica.ESTACION
    // These are remembered without a key, so after a station change the old page stays visible
    // until the new load ends.
    var info by remember { mutableStateOf<EsquiInfo?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Keyed on estacion, so a change of station cancels the running load and starts a new one.
    LaunchedEffect(estacion) {
        try {
            val json = Red.get(EsquiInfoLogica.ruta(estacion))
            // The raw JSON is saved before decoding, so the copy used offline is whatever the
            // server last sent.
            withContext(Dispatchers.IO) { guardarCopiaEstacion(ctx, estacion, json) }
            info = EsquiInfo.de(json)
        } catch (e: Exception) {
            val copia = withContext(Dispatchers.IO) { leerCopiaEstacion(ctx, estacion) }
            // fallo stays null while the page loads. If the request fails and no copy exists, it
            // becomes the error message, or an empty string when the message is null.
            if (copia != null) info = EsquiInfo.de(copia) else fallo = e.message ?: ""
        }
    }
    // The route's web parameter is passed along as the fallback used by "pantalla" actions that
    // carry no web of their own.
    val alAccion: (EsquiInfo.Accion) -> Unit = { a -> esquiInfoAccion(ctx, nav, estacion, p["web"], a) }
    // A local copy of the delegated state, so the null checks below can smart-cast it.
    val i = info
    EsquiEstacionEstilo {
        FondoNieve {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                EsquiEstacionCabecera(i?.titulo ?: tEst("Información"), nav.atras, i?.subtitulo)
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The order of the cases matters. Nothing decoded yet shows the loading or
                    // error view, an unavailable page shows its text or a default, and only then
                    // is content drawn.
                    when {
                        i == null -> EsquiEstacionCargando(fallo)
                        !i.disponible -> EsquiEstacionCargando(i.texto ?: tEst("Aún no hay página de esta estación."))
                        else -> {
                            i.aviso?.let { Text(it, Modifier.tarjetaEsqui().padding(14.dp), color = Tinta.aviso, fontSize = 15.sp) }
                            // Only these ids may become links inside paragraphs.
                            val ids = i.acciones.map { it.id }.toSet()
                            for (s in i.secciones) SeccionInfo(s, ids, i, alAccion)
                            // Actions are laid out two per row. Five actions give rows of 2, 2 and
                            // 1, and the lone button gets a Spacer so it keeps half the width.
                            for (fila in i.acciones.chunked(2)) {
                                // IntrinsicSize.Min together with fillMaxHeight makes both buttons
                                // in a row as tall as the taller one.
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.height(IntrinsicSize.Min)) {
                                    for (a in fila) {
                                        EsquiEstacionBotonVertical(a.titulo, iconoEsqui(a.sf), EsquiEstacionColor.acento,
                                            Modifier.weight(1f).fillMaxHeight()) { alAccion(a) }
                                    }
                                    if (fila.size < 2) Spacer(Modifier.weight(1f))
                                }
                            }
                            i.revisadaTexto?.let { Text(it, color = Tinta.grisTexto, fontSize = 12.sp) }
                            for (f in i.fuentes) {
                                Text(f.titulo, Modifier.clickable { abrirEsqui(ctx, nav, f.url) }, color = Tinta.turquesa, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeccionInfo(s: EsquiInfo.Seccion, ids: Set<String>, info: EsquiInfo, alAccion: (EsquiInfo.Accion) -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.tarjetaEsqui().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        s.titulo?.let { Text(it, color = Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
        s.foto?.let { f ->
            EsquiEstacionImagen(f.ruta, Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(14.dp)))
            Text(f.pie, color = Tinta.grisTexto, fontSize = 12.sp)
            // The credit opens through EsquiDirectorioAbrir.url, unlike the sources and actions,
            // which go through abrirEsqui.
            f.credito?.let { c -> Text(c.texto, Modifier.clickable { EsquiDirectorioAbrir.url(ctx, c.url) }, color = Tinta.gris, fontSize = 11.sp) }
        }
        for (parrafo in s.parrafos) {
            // Splits the paragraph into pieces; a piece with an accion becomes a link only if its
            // id is in ids.
            val trozos = EsquiInfoLogica.trozos(parrafo, ids)
            val texto = buildAnnotatedString {
                for (t in trozos) {
                    if (t.accion == null) append(t.texto)
                    else withLink(LinkAnnotation.Clickable(t.accion, TextLinkStyles(SpanStyle(color = Tinta.turquesa))) {
                        // The action is looked up again at tap time, and if nothing matches the
                        // tap does nothing.
                        info.accion(t.accion)?.let(alAccion)
                    }) { append(t.texto) }
                }
            }
            Text(texto, color = Tinta.negro, fontSize = 16.sp)
        }
        // Figures and colours share one grid, figures first. Three figures and two colours give
        // rows [c1, c2], [c3, col1] and [col2].
        for (fila in (s.cifras + s.colores).chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (c in fila) EsquiEstacionCifra(c.valor, c.texto, Modifier.weight(1f))
                if (fila.size < 2) Spacer(Modifier.weight(1f))
            }
        }
        for (f in s.filas) {
            val accion = info.accion(f.accion)
            Row(
                Modifier.fillMaxWidth().then(if (accion != null) Modifier.clickable { alAccion(accion) } else Modifier),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon and its colour both come from the row's required sf and hex.
                EsquiEstacionCirculoIcono(iconoEsqui(f.sf), colorEsqui(f.hex), 36.dp)
                Column(Modifier.weight(1f)) {
                    Text(f.titulo, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    f.texto?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
                }
                f.detalle?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
            }
        }
        // Button ids with no matching action are skipped without drawing anything.
        for (id in s.botones) info.accion(id)?.let { a -> BotonCristal(a.titulo, iconoEsqui(a.sf)) { alAccion(a) } }
    }
}

/** Hace una acción de la página: llamar, la web, el plano con su destino o una pantalla del directorio. */
private fun esquiInfoAccion(ctx: Context, nav: Navegador, estacion: String, web: String?, a: EsquiInfo.Accion) {
    // The action is checked again here, since this is the single entry point for every tap.
    if (!EsquiInfoLogica.vale(a)) return
    // An unrecognised tipo matches no branch and does nothing.
    when (a.tipo) {
        "llamar" -> EsquiInfoLogica.telefono(a.telefono)?.let { abrirEsqui(ctx, nav, it) }
        "web" -> EsquiInfoLogica.web(a.url)?.let { abrirEsqui(ctx, nav, it) }
        "mapa" -> {
            // A station missing from EsquiEstacionDatos.fichas, or one for which planoDe returns
            // null, uses a default PlanoInfo, so the map still opens.
            val plano = EsquiEstacionDatos.fichas[estacion]?.let { EsquiInfoLogica.planoDe(it) } ?: EsquiInfoLogica.PlanoInfo()
            EsquiEstacionEnganches.abrirPlanoInfo(nav, estacion, EsquiInfoLogica.destino(a, plano))
        }
        "pantalla" -> nav.abrir(EsquiPortadaLogica.rutaDirectorio(a.pantalla.orEmpty(), estacion, a.web ?: web, a.escuela))
    }
}
