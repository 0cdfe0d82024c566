/*
 * Turns a ski station's JSON into EsquiEstacionFicha data classes and draws the detail screen for
 * one of its pistas, remontes or family zones. EsquiEstacionFicha.de reads each section leniently:
 * missing optional values get defaults, and an entry without a required id, name or well-shaped
 * coordinate list is skipped on its own. EsquiEstacionFichaPantalla reads the station and the item
 * key from the route. It starts from any ficha already held in EsquiEstacionDatos.fichas, reloads
 * it, and chooses FichaPista, FichaRemonte or FichaZona by which item the ficha contains. Those
 * share CifrasFicha, BloqueFicha and BotonesFicha, and they hand navigation destinations written
 * as "pista:", "remonte:" or "zona:" plus the id.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Ficha de una estación de esquí: datos generales, pistas, remontes, zonas familia, servicios,
 * aparcamientos, parques, rótulos y pueblo, leídos de JSON con [Companion.de].
 *
 * Cada pista/remonte marca "oficial"; si no hay ninguno oficial, [pistasOficiales] y
 * [remontesOficiales] devuelven la lista entera. */
data class EsquiEstacionFicha(
    val disponible: Boolean,
    val texto: String?,
    val id: String,
    val nombre: String,
    val bbox: List<Double>,
    val mapa: String?,
    val version: String?,
    val atribucion: String,
    val plano: Plano?,
    val cotas: String?,
    val cotasPendientes: Boolean,
    val resumen: Resumen?,
    val pistas: List<Pista>,
    val remontes: List<Remonte>,
    val planoPistas: PlanoImagen?,
    val atribucionPlano: String?,
    val enlaces: List<Enlace>,
    val zonasFamilia: List<ZonaFamilia>,
    val servicios: List<Punto>,
    val aparcamientos: List<Punto>,
    val parques: List<Parque>,
    val rotulos: List<Rotulo>,
    /** El pueblo de la estación: su caja, sus zonas y sus sitios. Puede faltar. */
    val pueblo: Pueblo?,
) {
    /** Enlace web de la estación; solo se aceptan URL https. */
    data class Enlace(val id: String, val titulo: String, val sf: String, val url: String, val nativa: Boolean)

    /** Un parque con su caja. */
    data class Parque(val id: String, val nombre: String, val caja: List<Double>)

    /** Una pista; [oficial] distingue las del catálogo oficial. */
    data class Pista(
        val id: String,
        val n: String?,
        val nombre: String,
        val color: String?,
        val hex: String,
        val colorNombre: String?,
        val dificultad: String?,
        val zona: String?,
        val oficial: Boolean,
        val longitudM: Double?,
        val desnivelM: Double?,
        val medidas: String?,
        val cotaSalida: Double?,
        val cotaLlegada: Double?,
        val pendientePct: Double?,
        val lineas: List<String>,
        val etiqueta: List<Double>?,
        val caja: List<Double>?,
        val llegar: Llegar,
        val clave: String,
        val tuyo: TuyoPista?,
        val imagenPlano: String?,
        val vistaPlano: String?,
        val nota: NotaPista?,
    )

    /** Una nota sobre la pista: el texto y el nombre de su símbolo. */
    data class NotaPista(
        val texto: String,
        val sf: String,
    )

    /** Un remonte y los ids de sus pistas. */
    data class Remonte(
        val id: String,
        val n: String?,
        val nombre: String,
        val clase: String?,
        val tipo: String,
        val tipoNombre: String,
        val sf: String,
        val oficial: Boolean,
        val desnivelM: Double?,
        val longitudM: Double?,
        val cotaBase: Double?,
        val cotaCima: Double?,
        val lineas: List<String>,
        val etiqueta: List<Double>?,
        val caja: List<Double>?,
        val pistas: List<String>,
        val clave: String,
        val veces: Int?,
        val imagenPlano: String?,
        val vistaPlano: String?,
    )

    /** Resumen de la estación: kilómetros de pistas, conteos, reparto por color, cotas y zonas. */
    data class Resumen(
        val kmPistas: Double,
        val pistas: Int,
        val remontes: Int,
        val porColor: List<PorColor>,
        val cotaMax: Double?,
        val cotaMin: Double?,
        val zonas: List<Zona>,
    )

    /** Número de pistas de un color. */
    data class PorColor(
        val color: String,
        val nombre: String,
        val plural: String,
        val dificultad: String,
        val hex: String,
        val n: Int,
    )

    /** Una zona con su número de pistas y sus kilómetros. */
    data class Zona(val nombre: String, val pistas: Int, val km: Double)

    /** La imagen del plano de pistas con su tamaño. */
    data class PlanoImagen(val imagen: String, val ancho: Double, val alto: Double)

    /** El plano de la estación: fuente, fecha y url. */
    data class Plano(val fuente: String, val fecha: String, val url: String)

    /** Tu historial en la pista: veces, días y el mejor descenso en [mejor]. */
    data class TuyoPista(val veces: Int, val dias: Int, val mejor: Mejor?)

    /** El mejor descenso: duración, velocidad, metros, fecha y ruta. */
    data class Mejor(
        val segundos: Double,
        val kmh: Double,
        val metros: Double,
        val fecha: String,
        val ruta: String,
    )

    /** Cómo llegar a la pista: [remontes] y [por]. */
    data class Llegar(
        val remontes: List<String> = emptyList(),
        val por: List<String> = emptyList(),
    )

    /**
     * A named map label at a latitude and longitude, in that order. de builds one only from
     * entries with a nombre and a punto of exactly two numbers.
     */
    data class Rotulo(
        val nombre: String,
        val lat: Double,
        val lon: Double,
    )

    /** Un punto del mapa (servicio, aparcamiento o sitio del pueblo). */
    data class Punto(
        val id: String,
        val clase: String,
        val nombre: String,
        val sf: String,
        val hex: String,
        val lat: Double,
        val lon: Double,
    )

    /**
     * A family area of the station. zonaFamilia guarantees that punto holds exactly two numbers
     * and caja exactly four, so FichaZona can index punto[0] and punto[1] directly; pistas and
     * remontes hold ids that match Pista.id and Remonte.id.
     */
    data class ZonaFamilia(
        val id: String,
        val nombre: String,
        val otrosNombres: List<String>,
        val etiqueta: String,
        val texto: String,
        val acceso: String,
        val pistas: List<String>,
        val remontes: List<String>,
        val punto: List<Double>,
        val caja: List<Double>,
        val clave: String?,
        val web: String?,
    )

    /**
     * The station's village. pueblo only builds it when caja has four numbers with caja[0] <
     * caja[2] and caja[1] < caja[3]. Its zonas and sitios have already been filtered.
     */
    data class Pueblo(
        val nombre: String,
        val caja: List<Double>,
        val zonas: List<ZonaPueblo>,
        val sitios: List<Punto>,
    )

    /** Una zona del pueblo con su contorno (al menos tres puntos). */
    data class ZonaPueblo(
        val nombre: String,
        val contorno: List<List<Double>>,
    )

    /**
     * Recomputed on every read, because it is a getter. Example: with three pistas and none marked
     * oficial, all three come back; if one is oficial, only that one comes back.
     */
    val pistasOficiales: List<Pista> get() = pistas.filter { it.oficial }.ifEmpty { pistas }
    /**
     * Same rule as pistasOficiales, applied to remontes.
     */
    val remontesOficiales: List<Remonte> get() = remontes.filter { it.oficial }.ifEmpty { remontes }

    /**
     * Linear search by id. If two pistas share an id, the first in list order wins; an unknown id
     * gives null, and callers either drop it through mapNotNull or show a missing-item message.
     */
    fun pista(id: String): Pista? = pistas.firstOrNull { it.id == id }
    /**
     * Same lookup over remontes. FichaPista uses it to turn llegar.remontes ids into names.
     */
    fun remonte(id: String): Remonte? = remontes.firstOrNull { it.id == id }
    /**
     * Same lookup over zonasFamilia, used when the route carries a "zona" key.
     */
    fun zonaFamilia(id: String): ZonaFamilia? = zonasFamilia.firstOrNull { it.id == id }

    /**
     * Parsing helpers. The private builders return null to reject an entry, and de drops those
     * nulls with mapNotNull.
     */
    companion object {
        /**
         * Reads every section in one constructor call. Each list is filtered entry by entry, so
         * one malformed pista, remonte, enlace or point does not remove its neighbours. id and
         * nombre become empty strings when missing, bbox becomes an empty list, and atribucion
         * falls back to a translated OpenStreetMap credit.
         */
        fun de(o: JsonObject): EsquiEstacionFicha = EsquiEstacionFicha(
            disponible = b(o, "disponible"),
            texto = s(o, "texto"),
            id = s(o, "id").orEmpty(),
            nombre = s(o, "nombre").orEmpty(),
            bbox = numeros(o["bbox"]) ?: emptyList(),
            mapa = s(o, "mapa"),
            version = s(o, "version"),
            atribucion = s(o, "atribucion") ?: EsquiEstacionTextos.t("© colaboradores de OpenStreetMap"),
            plano = o(o, "plano")?.let { p ->
                val url = s(p, "url") ?: return@let null
                // plano is kept only when it has a url; fuente and fecha default to empty strings.
                // An object with fuente and fecha but no url still yields a null plano.
                Plano(
                    fuente = s(p, "fuente").orEmpty(),
                    fecha = s(p, "fecha").orEmpty(),
                    url = url,
                )
            },
            cotas = o(o, "cotas")?.let { s(it, "fuente") },
            cotasPendientes = b(o, "cotasPendientes"),
            resumen = o(o, "resumen")?.let(::resumen),
            // Las pistas/remontes que fallan al leerse se descartan.
            pistas = objs(o, "pistas").mapNotNull { runCatching { pista(it) }.getOrNull() },
            remontes = objs(o, "remontes").mapNotNull { runCatching { remonte(it) }.getOrNull() },
            planoPistas = o(o, "planoPistas")
                ?.let { pp ->
                    PlanoImagen(
                        imagen = s(pp, "imagen") ?: return@let null,
                        ancho = d(pp, "ancho") ?: 0.0,
                        alto = d(pp, "alto") ?: 0.0,
                    )
                },
            atribucionPlano = s(o, "atribucionPlano"),
            enlaces = objs(o, "enlaces").mapNotNull { e ->
                val id = s(e, "id") ?: return@mapNotNull null
                // An enlace needs id, titulo and url. Missing any of them drops the entry before
                // the https test runs.
                val titulo = s(e, "titulo") ?: return@mapNotNull null
                // Missing url drops the entry.
                val url = s(e, "url") ?: return@mapNotNull null
                if (!url.startsWith("https://")) return@mapNotNull null
                // sf defaults to "link" when absent.
                Enlace(id, titulo, s(e, "sf") ?: "link", url, b(e, "nativa"))
            },
            zonasFamilia = objs(o, "zonasFamilia").mapNotNull { runCatching { zonaFamilia(it) }.getOrNull() },
            servicios = objs(o, "servicios").mapNotNull { punto(it, s(it, "tipo")) },
            aparcamientos = objs(o, "aparcamientos").mapNotNull { a ->
                val p = numeros(a["punto"])?.let { if (it.size == 2) it else null } ?: return@mapNotNull null
                // Coordinates are checked first, then id, so an aparcamiento without either is
                // dropped. The symbol and colour are fixed for every parking spot, whatever the
                // JSON says.
                Punto(
                    id = s(a, "id") ?: return@mapNotNull null,
                    clase = s(a, "clase").orEmpty(),
                    nombre = s(a, "nombre") ?: EsquiEstacionTextos.t("Aparcamiento"),
                    sf = "parkingsign",
                    hex = "#005CBF",
                    lat = p[0], lon = p[1],
                )
            },
            parques = objs(o, "parques").mapNotNull { pq ->
                val caja = numeros(pq["caja"])?.let { if (it.size == 4 && it[0] < it[2] && it[1] < it[3]) it else null }
                    ?: return@mapNotNull null
                // A parque needs a caja of four numbers with caja[0] < caja[2] and caja[1] <
                // caja[3]. Example: [1,2,3,4] passes, [3,2,1,4] is dropped. It also needs an id;
                // nombre defaults to an empty string.
                Parque(s(pq, "id") ?: return@mapNotNull null, s(pq, "nombre").orEmpty(), caja)
            },
            rotulos = objs(o, "rotulos").mapNotNull { r ->
                val p = numeros(r["punto"])?.let { if (it.size == 2) it else null } ?: return@mapNotNull null
                // A rotulo needs a two-number punto and a nombre; punto[0] becomes lat and
                // punto[1] becomes lon.
                Rotulo(s(r, "nombre") ?: return@mapNotNull null, p[0], p[1])
            },
            pueblo = o(o, "pueblo")?.let(::pueblo),
        )

        /**
         * Returns null without kmPistas, so the whole resumen disappears even when the other
         * counts are present.
         */
        private fun resumen(o: JsonObject): Resumen? {
            // kmPistas is the only required field of the summary.
            val kmPistas = d(o, "kmPistas") ?: return null
            // Counts come from doubles truncated by toInt: a pistas value of 12.7 becomes 12, and
            // a missing one becomes 0.
            return Resumen(
                kmPistas = kmPistas,
                pistas = d(o, "pistas")?.toInt() ?: 0,
                remontes = d(o, "remontes")?.toInt() ?: 0,
                porColor = objs(o, "porColor").mapNotNull { c ->
                    val color = s(c, "color") ?: return@mapNotNull null
                    // An entry without color is dropped. nombre and plural fall back to the color
                    // string itself, and hex falls back to hexColor(color) only when the JSON
                    // gives no hex.
                    PorColor(
                        color = color,
                        nombre = s(c, "nombre") ?: color,
                        plural = s(c, "plural") ?: color,
                        dificultad = s(c, "dificultad").orEmpty(),
                        hex = s(c, "hex") ?: hexColor(color),
                        n = d(c, "n")?.toInt() ?: 0,
                    )
                },
                cotaMax = d(o, "cotaMax"),
                cotaMin = d(o, "cotaMin"),
                zonas = objs(o, "zonas").mapNotNull { z ->
                    Zona(
                        nombre = s(z, "nombre") ?: return@mapNotNull null,
                        pistas = d(z, "pistas")?.toInt() ?: 0,
                        km = d(z, "km") ?: 0.0,
                    )
                },
            )
        }

        /**
         * Returns null without id or nombre. de also wraps this call in runCatching, so both a
         * null result and a thrown error remove the pista.
         */
        private fun pista(o: JsonObject): Pista? {
            // Missing id rejects the pista.
            val id = s(o, "id") ?: return null
            // Missing nombre rejects the pista; nombre also feeds the clave fallback below.
            val nombre = s(o, "nombre") ?: return null
            // Read once so that both llegar lists come from the same object. When it is absent,
            // both lists get whatever textos returns for null.
            val llegarObj = o(o, "llegar")
            // Defaults: hex is "#8A8F98", and clave is EsquiEstacionLogica.normalizar(nombre).
            // etiqueta is kept only with exactly two numbers and caja only with exactly four;
            // unlike parques, caja order is not checked. tuyo needs veces, and its mejor needs
            // both segundos and ruta, or that part becomes null. nota needs texto and defaults its
            // symbol to "info.circle".
            return Pista(
                id = id,
                n = s(o, "n"),
                nombre = nombre,
                color = s(o, "color"),
                hex = s(o, "hex") ?: "#8A8F98",
                colorNombre = s(o, "colorNombre"),
                dificultad = s(o, "dificultad"),
                zona = s(o, "zona"),
                oficial = b(o, "oficial"),
                longitudM = numero(o["longitudM"]),
                desnivelM = numero(o["desnivelM"]),
                medidas = s(o, "medidas"),
                cotaSalida = numero(o["cotaSalida"]),
                cotaLlegada = numero(o["cotaLlegada"]),
                pendientePct = numero(o["pendientePct"]),
                lineas = textos(o["lineas"]),
                etiqueta = numeros(o["etiqueta"])?.let { if (it.size == 2) it else null },
                caja = numeros(o["caja"])?.let { if (it.size == 4) it else null },
                llegar = Llegar(
                    remontes = textos(llegarObj?.get("remontes")),
                    por = textos(llegarObj?.get("por")),
                ),
                clave = s(o, "clave") ?: EsquiEstacionLogica.normalizar(nombre),
                tuyo = o(o, "tuyo")?.let { t ->
                    TuyoPista(
                        veces = d(t, "veces")?.toInt() ?: return@let null,
                        dias = d(t, "dias")?.toInt() ?: 0,
                        mejor = o(t, "mejor")?.let { m ->
                            Mejor(
                                segundos = d(m, "segundos") ?: return@let null,
                                kmh = d(m, "kmh") ?: 0.0,
                                metros = d(m, "metros") ?: 0.0,
                                fecha = s(m, "fecha").orEmpty(),
                                ruta = s(m, "ruta") ?: return@let null,
                            )
                        },
                    )
                },
                imagenPlano = s(o, "imagenPlano"),
                vistaPlano = s(o, "vistaPlano"),
                nota = o(o, "nota")?.let { n ->
                    NotaPista(
                        texto = s(n, "texto") ?: return@let null,
                        sf = s(n, "sf") ?: "info.circle",
                    )
                },
            )
        }

        /**
         * Same rejection rule as pista: id and nombre are required, and de also drops the entry on
         * any thrown error.
         */
        private fun remonte(o: JsonObject): Remonte? {
            // Missing id rejects the remonte.
            val id = s(o, "id") ?: return null
            // Missing nombre rejects it and would leave clave without its fallback.
            val nombre = s(o, "nombre") ?: return null
            // Defaults: tipo is "remonte", tipoNombre is a translated "Remonte" and sf is
            // "arrow.up.right". veces is taken from tuyo.veces and truncated to Int, and it stays
            // null when tuyo or veces is missing. The etiqueta and caja size rules are the same as
            // for pista.
            return Remonte(
                id = id,
                n = s(o, "n"),
                nombre = nombre,
                clase = s(o, "clase"),
                tipo = s(o, "tipo") ?: "remonte",
                tipoNombre = s(o, "tipoNombre") ?: EsquiEstacionTextos.t("Remonte"),
                sf = s(o, "sf") ?: "arrow.up.right",
                oficial = b(o, "oficial"),
                desnivelM = numero(o["desnivelM"]),
                longitudM = numero(o["longitudM"]),
                cotaBase = numero(o["cotaBase"]),
                cotaCima = numero(o["cotaCima"]),
                lineas = textos(o["lineas"]),
                etiqueta = numeros(o["etiqueta"])?.let { if (it.size == 2) it else null },
                caja = numeros(o["caja"])?.let { if (it.size == 4) it else null },
                pistas = textos(o["pistas"]),
                clave = s(o, "clave") ?: EsquiEstacionLogica.normalizar(nombre),
                veces = o(o, "tuyo")?.let { d(it, "veces")?.toInt() },
                imagenPlano = s(o, "imagenPlano"),
                vistaPlano = s(o, "vistaPlano"),
            )
        }

        /**
         * Every return null inside the argument list rejects the whole zone. That happens when id
         * or nombre is missing, when punto does not have exactly two numbers, or when caja does
         * not have exactly four; text fields default to empty strings.
         */
        private fun zonaFamilia(o: JsonObject): ZonaFamilia? { return ZonaFamilia(
            id = s(o, "id") ?: return null,
            nombre = s(o, "nombre") ?: return null,
            otrosNombres = textos(o["otrosNombres"]),
            etiqueta = s(o, "etiqueta").orEmpty(),
            texto = s(o, "texto").orEmpty(),
            acceso = s(o, "acceso").orEmpty(),
            pistas = textos(o["pistas"]),
            remontes = textos(o["remontes"]),
            punto = numeros(o["punto"])?.let { if (it.size == 2) it else null } ?: return null,
            caja = numeros(o["caja"])?.let { if (it.size == 4) it else null } ?: return null,
            clave = s(o, "clave"),
            web = s(o, "web"),
        ) }

        /** Un punto etiquetado del mapa; null si no tiene coordenada válida o id.
         *  Sin nombre propio, el nombre cae al título del punto. */
        private fun punto(o: JsonObject, clase: String?): Punto? {
            // Coordinates are checked before id, and any size other than two rejects the point.
            val coords = numeros(o["punto"])?.let { if (it.size == 2) it else null } ?: return null
            // Defaults to an empty string, so a point with neither nombre nor titulo gets an empty
            // nombre.
            val titulo = s(o, "titulo").orEmpty()
            // clase comes from the caller's "tipo" value, or an empty string. Defaults are the
            // "mappin" symbol and "#2563EB" colour.
            return Punto(
                id = s(o, "id") ?: return null,
                clase = clase.orEmpty(),
                nombre = s(o, "nombre") ?: titulo,
                sf = s(o, "sf") ?: "mappin",
                hex = s(o, "hex") ?: "#2563EB",
                lat = coords[0],
                lon = coords[1],
            )
        }

        /** El pueblo de la estación; null sin caja válida. Una zona sin contorno de al menos tres
         *  puntos o sin nombre se omite; un sitio sin coordenada también. */
        private fun pueblo(o: JsonObject): Pueblo? {
            // Same ordered-box rule as parques. A bad caja makes the whole pueblo null, zonas and
            // sitios included.
            val caja = numeros(o["caja"])?.let { if (it.size == 4 && it[0] < it[2] && it[1] < it[3]) it else null }
                ?: return null
            // nombre defaults to an empty string; sitios reuse punto, with their "tipo" as clase.
            return Pueblo(
                nombre = s(o, "nombre").orEmpty(),
                caja = caja,
                zonas = objs(o, "zonas").mapNotNull { z ->
                    val contorno = (z["contorno"] as? JsonArray)?.mapNotNull { el ->
                        numeros(el)?.let { if (it.size == 2) it else null }
                    } ?: return@mapNotNull null
                    // Vertices are filtered one by one before this count. Example: four vertices
                    // with one malformed leave three, so the zone is kept; three vertices with one
                    // malformed leave two, so the zone is dropped.
                    if (contorno.size < 3) return@mapNotNull null
                    // A zone that passes the contour check is still dropped when it has no nombre.
                    ZonaPueblo(s(z, "nombre") ?: return@mapNotNull null, contorno)
                },
                sitios = objs(o, "sitios").mapNotNull { s -> punto(s, s(s, "tipo")) },
            )
        }
    }
}

/**
 * Ficha de una pista, un remonte o una zona de familia de la estación: sus cifras, cómo se llega,
 * cuántas veces la has bajado y de dónde salen los datos, con el plano 3D y «Cómo llegar».
 */
@Composable
fun EsquiEstacionFichaPantalla(ruta: String, nav: Navegador) {
    // The context is used for the language, the unit setting and the data load.
    val ctx = LocalContext.current
    // Sets shared language state on every recomposition, before any tEst or EsquiEstacionTextos
    // text below is produced.
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    // The route parameters decide both the station and which item the screen shows.
    val p = parametrosRuta(ruta)
    // With no estacion parameter, the default station from EsquiDirectorioLogica is used.
    val estacion = p["estacion"] ?: EsquiDirectorioLogica.ESTACION
    // Read once for the life of this composition; remember has no key, so it is not re-read on
    // recomposition.
    val millas = remember { GpsGrabadora.millas(ctx) }
    // Starts from any ficha already held in EsquiEstacionDatos.fichas, so the detail can show
    // before the load finishes.
    var ficha by remember { mutableStateOf(EsquiEstacionDatos.fichas[estacion]) }
    // Failure text passed to the loading view; null means no failure is known.
    var fallo by remember { mutableStateOf<String?>(null) }
    // Keyed on estacion, so the load runs again only when the station changes.
    LaunchedEffect(estacion) {
        // The load returns a ficha, or null, paired with a text.
        val (f, texto) = EsquiEstacionDatos.ficha(ctx, estacion)
        // A null result keeps the earlier ficha, so a failed reload does not blank a screen that
        // was already showing data.
        if (f != null) ficha = f
        // Always overwritten, which clears an old failure when the new text is null.
        fallo = texto
    }
    // A plain local copy of the delegated state, so the null checks below can smart-cast it.
    val f = ficha
    // Looked up only when the route has a "pista" key and the ficha has loaded.
    val pista = p["pista"]?.let { f?.pista(it) }
    // Same for "remonte".
    val remonte = p["remonte"]?.let { f?.remonte(it) }
    // Same for "zona".
    val zona = p["zona"]?.let { f?.zonaFamilia(it) }
    // Priority is pista, then remonte, then zona, then the station name. Before the ficha loads,
    // the title is an empty string.
    val titulo = pista?.nombre ?: remonte?.nombre ?: zona?.nombre ?: f?.nombre.orEmpty()
    EsquiEstacionEstilo {
        FondoNieve {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The subtitle comes from subtituloPista for a pista, or tipoNombre for a remonte;
                // a zone or the station has none.
                EsquiEstacionCabecera(titulo, nav.atras, pista?.let { EsquiEstacionLogica.subtituloPista(it) } ?: remonte?.tipoNombre)
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Order matters. Loading wins over everything, and a pista wins over a remonte
                    // or zone when the route names several. The missing-item text checks the
                    // "remonte" key first, then "zona"; otherwise, even with no item key at all,
                    // it shows the pista message.
                    when {
                        // Shown while no ficha exists yet, carrying any failure text from the
                        // load.
                        f == null -> EsquiEstacionCargando(fallo)
                        // millas selects the units used by cifrasPista.
                        pista != null -> FichaPista(f, pista, estacion, millas, nav)
                        remonte != null -> FichaRemonte(f, remonte, estacion, millas, nav)
                        // Zones show no figures, so millas is not passed.
                        zona != null -> FichaZona(f, zona, estacion, nav)
                        else -> EsquiEstacionCargando(tEst(if (p.containsKey("remonte")) "Este remonte ya no está." else if (p.containsKey("zona")) "Esta zona ya no está." else "Esta pista ya no está."))
                    }
                }
            }
        }
    }
}

/**
 * Lays the figures out two per row, each labelled with the translated text of its id.
 */
@Composable
private fun CifrasFicha(cifras: List<EsquiEstacionCifra>) {
    // Example: five figures give rows of 2, 2 and 1.
    for (fila in cifras.chunked(2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Equal weights give each figure half of the row.
            for (c in fila) EsquiEstacionCifra(c.valor, tEst(c.id), Modifier.weight(1f))
            // A lone last figure gets an empty weighted partner, so it keeps half width instead of
            // stretching across the row.
            if (fila.size < 2) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * A card with a title over body text, used for notes, access routes and related names.
 */
@Composable
private fun BloqueFicha(titulo: String, texto: String) {
    // tarjetaEsqui gives the card style; padding is applied inside it.
    Column(Modifier.tarjetaEsqui().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(titulo, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(texto, color = Tinta.grisTexto, fontSize = 15.sp)
    }
}

/**
 * The two actions shared by pistas and remontes: open the 3D plan with the item selected, or route
 * to it.
 */
@Composable
private fun BotonesFicha(estacion: String, elegido: EsquiEstacionElegido?, destino: String, nombre: String, nav: Navegador) {
    // IntrinsicSize.Min combined with fillMaxHeight on both buttons makes them as tall as the
    // taller label needs.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.height(IntrinsicSize.Min)) {
        EsquiEstacionBotonVertical(tEst("Explorar en 3D"), Icons.Filled.Landscape, EsquiEstacionColor.remonte, Modifier.weight(1f).fillMaxHeight()) {
            // elegido tells the plan route which item to select.
            nav.abrir(EsquiEstacionLogica.rutaPlano(estacion, elegido))
        }
        EsquiEstacionBotonVertical(tEst("Cómo llegar"), Icons.Filled.NearMe, EsquiEstacionColor.acento, Modifier.weight(1f).fillMaxHeight()) {
            // destino is the typed key, such as "pista:42", and nombre is the item's display name.
            nav.abrir(EsquiEstacionLogica.rutaComoLlegar(estacion, destino, nombre))
        }
    }
}

/**
 * Renders one pista: header, figures, optional note, lifts that reach it, the user's history,
 * actions and data sources.
 */
@Composable
private fun FichaPista(f: EsquiEstacionFicha, p: EsquiEstacionFicha.Pista, estacion: String, millas: Boolean, nav: Navegador) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The number plate appears only when the pista has n, drawn in the pista's colour.
        p.n?.let { EsquiEstacionPlaca(it, p.hex, grande = true) }
        Text(p.nombre, color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    // cifrasPista builds the figure list, in miles or metric units.
    CifrasFicha(EsquiEstacionLogica.cifrasPista(p, millas))
    // Only the note text is shown; its sf symbol is not used here.
    p.nota?.let { BloqueFicha(tEst("Información"), it.texto) }
    if (p.llegar.remontes.isNotEmpty()) {
        // Lift ids unknown to this ficha are dropped, and the names are joined with " · ".
        BloqueFicha(tEst("Remontes para llegar"), p.llegar.remontes.mapNotNull { f.remonte(it)?.nombre }.joinToString(" · "))
    }
    // lasHasBajado formats the tuyo history; without tuyo, a fixed "not yet" line is shown.
    Text(p.tuyo?.let { EsquiEstacionLogica.lasHasBajado(it) } ?: tEst("Aún no la has bajado."), color = Tinta.negro, fontSize = 15.sp)
    // The pista id goes both into the plan selection and into the "pista:" destination.
    BotonesFicha(estacion, EsquiEstacionElegido.Pista(p.id), "pista:" + p.id, p.nombre, nav)
    // The flags tell fuentes whether the measures came from the plan and whether elevations exist.
    EsquiEstacionPie(EsquiEstacionLogica.fuentes(f, p.medidas == "plano", p.cotaSalida != null))
}

/**
 * Renders one remonte. Unlike a pista, it works out which pistas lead to it by scanning them all.
 */
@Composable
private fun FichaRemonte(f: EsquiEstacionFicha, r: EsquiEstacionFicha.Remonte, estacion: String, millas: Boolean, nav: Navegador) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        EsquiEstacionIconoRemonte(r.sf, 40.dp)
        // With n present the title reads "n · nombre"; otherwise it is just nombre.
        Text(listOfNotNull(r.n, r.nombre).joinToString(" · "), color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    // cifrasRemonte builds the figure list in the chosen units.
    CifrasFicha(EsquiEstacionLogica.cifrasRemonte(r, millas))
    // Reverse lookup: keeps each pista whose llegar.remontes lists this remonte, labelled by n or
    // nombre. Example: if pistas "3" and "Roca" list it, por is ["3", "Roca"].
    val por = f.pistas.filter { r.id in it.llegar.remontes }.map { it.n ?: it.nombre }
    // Shown even when por is empty; comoSeLlega receives the empty list.
    BloqueFicha(tEst("Cómo se llega"), EsquiEstacionLogica.comoSeLlega(por))
    // Pista ids missing from the ficha are dropped from the names.
    if (r.pistas.isNotEmpty()) BloqueFicha(tEst("Sus pistas"), r.pistas.mapNotNull { f.pista(it)?.nombre }.joinToString(" · "))
    // veces comes from the remonte's tuyo.veces and is formatted by EsquiEstacionLogica.veces.
    Text(r.veces?.let { EsquiEstacionTextos.f("Lo has cogido %s.", EsquiEstacionLogica.veces(it)) } ?: tEst("Aún no lo has cogido."),
        color = Tinta.negro, fontSize = 15.sp)
    // Same actions as a pista, with a "remonte:" destination.
    BotonesFicha(estacion, EsquiEstacionElegido.Remonte(r.id), "remonte:" + r.id, r.nombre, nav)
    // Remontes never report plan-based measures, so only the elevation flag varies.
    EsquiEstacionPie(EsquiEstacionLogica.fuentes(f, false, r.cotaBase != null))
}

/**
 * Renders a family zone with its summary, text, access and two actions.
 */
@Composable
private fun FichaZona(f: EsquiEstacionFicha, z: EsquiEstacionFicha.ZonaFamilia, estacion: String, nav: Navegador) {
    // detalleZonaFamilia also receives the ficha.
    Text(EsquiEstacionLogica.detalleZonaFamilia(z, f), color = Tinta.grisTexto, fontSize = 15.sp)
    // Empty texto and acceso are skipped, because the parser stores missing ones as empty strings.
    if (z.texto.isNotEmpty()) Text(z.texto, color = Tinta.negro, fontSize = 16.sp)
    // Shown only when acceso text exists.
    if (z.acceso.isNotEmpty()) BloqueFicha(tEst("Cómo se llega"), z.acceso)
    // Same equal-height layout as BotonesFicha, but the 3D button marks a point instead of
    // selecting an item.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.height(IntrinsicSize.Min)) {
        EsquiEstacionBotonVertical(tEst("Explorar en 3D"), Icons.Filled.Landscape, EsquiEstacionColor.remonte, Modifier.weight(1f).fillMaxHeight()) {
            // punto always holds two numbers here, because zonaFamilia rejects any other size.
            // punto[0] is passed as the first coordinate and punto[1] as the second, with the zone
            // name as the mark's label.
            nav.abrir(EsquiEstacionLogica.rutaPlanoMarca(estacion, z.punto[0], z.punto[1], z.nombre, null))
        }
        EsquiEstacionBotonVertical(tEst("Cómo llegar"), Icons.Filled.NearMe, EsquiEstacionColor.acento, Modifier.weight(1f).fillMaxHeight()) {
            // The destination key uses the "zona:" prefix followed by the zone id.
            nav.abrir(EsquiEstacionLogica.rutaComoLlegar(estacion, "zona:" + z.id, z.nombre))
        }
    }
}
