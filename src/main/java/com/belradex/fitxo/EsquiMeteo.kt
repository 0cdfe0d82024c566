/*
 * Turns the server's ski-forecast JSON into an immutable EsquiMeteo tree and draws it as a
 * scrollable weather screen for one ski station. The companion's `de` reads the top-level object
 * and hands each nested block to a private builder; the builders drop entries whose required
 * fields read as null instead of failing the whole parse, and each forecast day is also wrapped in
 * runCatching. The composable loads the forecast once per station inside a LaunchedEffect and then
 * shows a loading state, an unavailable message or the full view. The full view combines the
 * chosen day from EsquiMeteoPistas.eleccion, the list of days, the attribution and a web button,
 * and the selected day key lives in remembered state that only the selection bar changes.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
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
import kotlinx.serialization.json.JsonPrimitive

/**
 * Modelo de la previsión de esquí. Se parsea a mano desde JsonObject, con valores por defecto
 * (cadena vacía / false / null) cuando un campo falta o su tipo no encaja.
 */
data class EsquiMeteo(
    val disponible: Boolean,
    val texto: String?,
    val titulo: String?,
    val hoy: String?,
    val sitios: Sitios?,
    val dias: List<Dia>,
    val ahora: Parte?,
    val aemet: String?,
    val aemetMontana: Montana?,
    val fuentes: List<Fuente>,
    val atribucion: String?,
    val web: String?,
    val pistasHoras: PistasServidor?,
    /** Precipitación diaria por sitio. Puede faltar o llegar vacío. */
    val precipDias: Map<String, List<PrecipDiaServidor>> = emptyMap(),
) {
    /**
     * Built only by sitioDe, which needs both a name and a numeric cota; the cota is truncated to
     * Int.
     */
    data class Sitio(val nombre: String, val cota: Int)
    data class Sitios(val pueblo: Sitio, val cumbre: Sitio)
    data class MinMax(val tmin: Double?, val tmax: Double?)
    data class Nieve(val pueblo: Double?, val cumbre: Double?)
    data class Acuerdo(val nivel: String, val texto: String, val fuentes: List<String>)
    data class Dia(
        val fecha: String,
        val titulo: String,
        val cielo: String?,
        val sf: String?,
        val resumen: String,
        val pueblo: MinMax,
        val cumbre: MinMax,
        val viento: Double?,
        val racha: Double?,
        val cierreRemontes: Boolean,
        val vientoFuerte: Boolean,
        val nieve: Nieve,
        val isoterma: Double?,
        val cotaNieve: Double?,
        val visibilidad: Double?,
        val niebla: Boolean,
        val uv: Double?,
        val acuerdo: Acuerdo,
        val avisos: List<String>,
        val estacion: String?,
    )

    /**
     * One live reading in Parte.ahora; entries without sitio or a numeric cota are skipped while
     * parsing.
     */
    data class Ahora(val sitio: String, val cota: Int, val temp: Double?, val viento: Double?, val cielo: String?)
    /**
     * Every field may be null because the parser only requires the "ahora" object itself to exist;
     * the inner list can end up empty.
     */
    data class Parte(
        val fecha: String?,
        val hora: String?,
        val estado: String?,
        val apertura: String?,
        val riesgoAvalancha: Double?,
        val ahora: List<Ahora>,
        val textosDesde: String? = null,
    )

    data class Apartado(val id: String, val titulo: String, val texto: String)
    data class Lugar(
        val nombre: String,
        val altitud: String?,
        val minima: Double?,
        val maxima: Double?,
        val stMinima: Double?,
        val stMaxima: Double?,
    )

    data class DiaAemet(
        val fecha: String,
        val titulo: String,
        val elaborado: String?,
        val prediccion: List<Apartado>,
        val atmosferaLibre: List<Apartado>,
        val lugares: List<Lugar>,
        val otros: List<String>,
    )

    data class Montana(
        val titulo: String,
        val zona: String?,
        val emitido: String?,
        val emitidoTexto: String?,
        val dias: List<DiaAemet>,
        val pasado: List<Apartado>,
        val fuente: String,
        val web: String?,
    )

    /**
     * The parser keeps a source only when its id is a JSON string and it has a nombre; ok comes
     * from the boolean reader.
     */
    data class Fuente(val id: String, val nombre: String, val ok: Boolean, val nota: String?)
    /**
     * Only t is required; an hour without a numeric t is dropped in pistasServidor.
     */
    data class HoraServidor(
        val t: Double,
        val temp: Double? = null,
        val sensacion: Double? = null,
        val viento: Double? = null,
        val racha: Double? = null,
        val visibilidad: Double? = null,
        val nubosidad: Double? = null,
        val nubesBajas: Double? = null,
        val humedad: Double? = null,
        val probPrecip: Double? = null,
        val nieveCm: Double? = null,
        val lluviaMm: Double? = null,
        val uv: Double? = null,
        val precipitacion: String? = null,
        val condicion: String? = null,
    )

    /** Previsión horaria por sitio, ya normalizada. */
    data class PistasServidor(
        val fuente: String,
        val nombre: String,
        val sitios: Map<String, List<HoraServidor>>,
    )

    /** Elemento de `precipDias.sitios[clave]`: la precipitación de un día en un sitio. */
    data class PrecipDiaServidor(
        val dia: String,
        val mm: Double? = null,
        val nieveCm: Double? = null,
        val lluviaMm: Double? = null,
        val prob: Double? = null,
        val modelos: Int = 0,
        val aemet: Boolean? = null,
        val aemetCotaNieve: Double? = null,
    )

    companion object {
        // Sends every numeric field through EsquiEstacionLogica.numero, so all numbers here are
        // read with one shared conversion.
        private fun JsonObject.num(key: String): Double? = EsquiEstacionLogica.numero(this[key])

        // Builds the whole model from the top-level object; each missing block becomes null or an
        // empty collection, so the result never holds half-built nested objects.
        fun de(o: JsonObject): EsquiMeteo {
            val disponible = o.b("disponible")
            val texto = o.s("texto")
            val titulo = o.s("titulo")
            val hoy = o.s("hoy")

            // Sitios is all-or-nothing: if either pueblo or cumbre lacks its name or cota, the
            // whole field is null.
            val sitiosJ = o.o("sitios")
            val sitios = sitiosJ?.let {
                val pueblo = sitioDe(it.o("pueblo"))
                val cumbre = sitioDe(it.o("cumbre"))
                if (pueblo != null && cumbre != null) Sitios(pueblo, cumbre) else null
            }

            // runCatching turns an exception in diaDe into null, and mapNotNull then drops both
            // failed and incomplete days, so one bad day does not remove the others.
            val dias = o.objs("dias").mapNotNull { runCatching { diaDe(it) }.getOrNull() }

            val ahoraJ = o.o("ahora")
            val ahora = ahoraJ?.let {
                val fecha = it.s("fecha")
                val hora = it.s("hora")
                val estado = it.s("estado")
                val apertura = it.s("apertura")
                val riesgoAvalancha = it.num("riesgoAvalancha")
                // A reading needs a sitio and a numeric cota; toInt truncates toward zero, so a
                // cota of 1850.9 becomes 1850.
                val ahoraLista = it.objs("ahora").mapNotNull { a ->
                    val sitio = a.s("sitio") ?: return@mapNotNull null
                    val cota = a.num("cota") ?: return@mapNotNull null
                    Ahora(
                        sitio = sitio,
                        cota = cota.toInt(),
                        temp = a.num("temp"),
                        viento = a.num("viento"),
                        cielo = a.s("cielo"),
                    )
                }
                // The Parte is created as soon as the "ahora" object is present, even when every
                // field in it is null.
                Parte(
                    fecha = fecha,
                    hora = hora,
                    estado = estado,
                    apertura = apertura,
                    riesgoAvalancha = riesgoAvalancha,
                    ahora = ahoraLista,
                    textosDesde = it.s("textosDesde"),
                )
            }

            val aemet = o.s("aemet")
            // A mountain forecast with no days and no past sections is turned into null, so
            // callers only ever see one with content.
            val aemetMontana = o.o("aemetMontana")?.let { montana(it) }
                ?.takeIf { it.dias.isNotEmpty() || it.pasado.isNotEmpty() }

            val fuentes = o.objs("fuentes").mapNotNull { f ->
                // El id solo vale si llega como cadena JSON
                val id = f.s("id")
                    ?.takeIf { (f["id"] as? JsonPrimitive)?.isString == true }
                    ?: return@mapNotNull null
                // After the id check, a source without a nombre is also skipped, so a source entry
                // with a string id but no name is discarded.
                val nombre = f.s("nombre") ?: return@mapNotNull null
                Fuente(id = id, nombre = nombre, ok = f.b("ok"), nota = f.s("nota"))
            }

            return EsquiMeteo(
                disponible = disponible,
                texto = texto,
                titulo = titulo,
                hoy = hoy,
                sitios = sitios,
                dias = dias,
                ahora = ahora,
                aemet = aemet,
                aemetMontana = aemetMontana,
                fuentes = fuentes,
                atribucion = o.s("atribucion"),
                web = o.s("web"),
                pistasHoras = o.o("pistasHoras")?.let { pistasServidor(it) },
                precipDias = o.o("precipDias")?.let { precipDias(it) } ?: emptyMap(),
            )
        }

        // The returns inside the constructor arguments leave the function early, so a missing
        // nombre or non-numeric cota gives null.
        private fun sitioDe(json: JsonObject?): Sitio? {
            if (json == null) return null
            return Sitio(json.s("nombre") ?: return null, json.num("cota")?.toInt() ?: return null)
        }

        // Required: fecha, titulo, resumen and the acuerdo, nieve, pueblo and cumbre objects, plus
        // nivel and texto inside acuerdo. Every other field is optional and may be null or false.
        private fun diaDe(json: JsonObject): Dia? {
            val fecha = json.s("fecha") ?: return null
            val titulo = json.s("titulo") ?: return null
            val acuerdoJ = json.o("acuerdo") ?: return null
            val nieveJ = json.o("nieve") ?: return null
            val cielo = json.s("cielo")
            val sf = json.s("sf")
            val resumen = json.s("resumen") ?: return null
            val pueblo = json.o("pueblo") ?: return null
            val cumbre = json.o("cumbre") ?: return null
            // The two returns in the Acuerdo arguments abandon the whole Dia, not just the
            // agreement, when nivel or texto is missing.
            return Dia(
                fecha = fecha,
                titulo = titulo,
                cielo = cielo,
                sf = sf,
                resumen = resumen,
                pueblo = MinMax(pueblo.num("tmin"), pueblo.num("tmax")),
                cumbre = MinMax(cumbre.num("tmin"), cumbre.num("tmax")),
                viento = json.num("viento"),
                racha = json.num("racha"),
                cierreRemontes = json.b("cierreRemontes"),
                vientoFuerte = json.b("vientoFuerte"),
                nieve = Nieve(pueblo = nieveJ.num("pueblo"), cumbre = nieveJ.num("cumbre")),
                isoterma = json.num("isoterma"),
                cotaNieve = json.num("cotaNieve"),
                visibilidad = json.num("visibilidad"),
                niebla = json.b("niebla"),
                uv = json.num("uv"),
                acuerdo = Acuerdo(
                    nivel = acuerdoJ.s("nivel") ?: return null,
                    texto = acuerdoJ.s("texto") ?: return null,
                    fuentes = EsquiEstacionLogica.textos(acuerdoJ["fuentes"]),
                ),
                avisos = EsquiEstacionLogica.textos(json["avisos"]),
                estacion = json.s("estacion"),
            )
        }

        // Days without fecha are dropped, and a day without titulo reuses its fecha as the title;
        // places without nombre are skipped.
        private fun montana(json: JsonObject): Montana {
            val dias = json.objs("dias").mapNotNull { d ->
                val fecha = d.s("fecha") ?: return@mapNotNull null
                DiaAemet(
                    fecha = fecha,
                    titulo = d.s("titulo") ?: fecha,
                    elaborado = d.s("elaborado"),
                    prediccion = apartados(d["prediccion"] as? JsonArray),
                    atmosferaLibre = apartados(d["atmosferaLibre"] as? JsonArray),
                    lugares = d.objs("lugares").mapNotNull { l ->
                        Lugar(
                            nombre = l.s("nombre") ?: return@mapNotNull null,
                            altitud = l.s("altitud"),
                            minima = l.num("minima"),
                            maxima = l.num("maxima"),
                            stMinima = l.num("stMinima"),
                            stMaxima = l.num("stMaxima"),
                        )
                    },
                    otros = EsquiEstacionLogica.textos(d["otros"]),
                )
            }
            // Fallback texts fill the title and source so both always hold text. For fuente,
            // orEmpty plus ifEmpty means a missing value and an empty string both give the
            // default.
            return Montana(
                titulo = json.s("titulo") ?: "Predicción de montaña · AEMET",
                zona = json.s("zona"),
                emitido = json.s("emitido"),
                emitidoTexto = json.s("emitidoTexto"),
                dias = dias,
                pasado = apartados(json.o("pasado")?.get("apartados") as? JsonArray),
                fuente = json.s("fuente").orEmpty().ifEmpty { "Fuente: AEMET" },
                web = json.s("web"),
            )
        }

        // Each key under "sitios" maps to its day list; a value that is not an array gives an
        // empty list, and sites whose lists end up empty are removed. For example, a: [] and b:
        // [{dia: "x"}] yield only b.
        private fun precipDias(json: JsonObject): Map<String, List<PrecipDiaServidor>> {
            return json.o("sitios")?.mapNotNull { (clave, value) ->
                val lista = (value as? JsonArray)?.mapNotNull { item ->
                    val obj = item as? JsonObject ?: return@mapNotNull null
                    // Like the source id, dia must be a JSON string primitive; a numeric dia drops
                    // the item.
                    val dia = obj.s("dia")
                        ?.takeIf { obj["dia"] is JsonPrimitive && (obj["dia"] as JsonPrimitive).isString }
                        ?: return@mapNotNull null
                    // modelos is truncated to Int and defaults to 0 when absent. aemet is only
                    // read from a non-string primitive whose text is exactly true or false, so the
                    // string "true" or a JSON null both give null.
                    PrecipDiaServidor(
                        dia = dia,
                        mm = obj.num("mm"),
                        nieveCm = obj.num("nieveCm"),
                        lluviaMm = obj.num("lluviaMm"),
                        prob = obj.num("prob"),
                        modelos = obj.num("modelos")?.toInt() ?: 0,
                        aemet = (obj["aemet"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull(),
                        aemetCotaNieve = obj.num("aemetCotaNieve"),
                    )
                } ?: emptyList()
                clave to lista
            }?.filter { it.second.isNotEmpty() }?.toMap() ?: emptyMap()
        }

        // Uses the same per-site pattern as precipDias, but an hour is kept only with a numeric t,
        // and sites left without hours are removed.
        private fun pistasServidor(json: JsonObject): PistasServidor {
            val sitios = json.o("sitios")?.mapNotNull { (clave, value) ->
                val horas = (value as? JsonArray)?.mapNotNull { item ->
                    val obj = item as? JsonObject ?: return@mapNotNull null
                    val t = obj.num("t") ?: return@mapNotNull null
                    HoraServidor(
                        t = t,
                        temp = obj.num("temp"),
                        sensacion = obj.num("sensacion"),
                        viento = obj.num("viento"),
                        racha = obj.num("racha"),
                        visibilidad = obj.num("visibilidad"),
                        nubosidad = obj.num("nubosidad"),
                        nubesBajas = obj.num("nubesBajas"),
                        humedad = obj.num("humedad"),
                        probPrecip = obj.num("probPrecip"),
                        nieveCm = obj.num("nieveCm"),
                        lluviaMm = obj.num("lluviaMm"),
                        uv = obj.num("uv"),
                        precipitacion = obj.s("precipitacion"),
                        condicion = obj.s("condicion"),
                    )
                } ?: emptyList()
                clave to horas
            }?.filter { it.second.isNotEmpty() }?.toMap() ?: emptyMap()
            // The PistasServidor is returned even when sitios ends up empty; only fuente and
            // nombre get fallback texts.
            return PistasServidor(
                fuente = json.s("fuente") ?: "fitxo",
                nombre = json.s("nombre") ?: "Previsión FitXO",
                sitios = sitios,
            )
        }

        // A null array is treated as empty. Each item needs an id and a non-empty texto, while a
        // missing titulo becomes an empty string.
        private fun apartados(arr: JsonArray?): List<Apartado> = (arr ?: JsonArray(emptyList())).mapNotNull { j ->
            val obj = j as? JsonObject ?: return@mapNotNull null
            val id = obj.s("id") ?: return@mapNotNull null
            val texto = obj.s("texto")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Apartado(id = id, titulo = obj.s("titulo").orEmpty(), texto = texto)
        }
    }
}

/**
 * La meteo de la estación: el día elegido (hoy, mañana, pasado) con sus tarjetas de frío, viento y
 * cielo y sus avisos, los días siguientes y las fuentes.
 */
@Composable
fun EsquiMeteoPantalla(ruta: String, nav: Navegador) {
    // The context is read here and also passed to abrirEsqui for the web button.
    val ctx = LocalContext.current
    // A shared mutable flag is set from the context's language on every recomposition.
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    val p = parametrosRuta(ruta)
    // The route parameter wins; without it the screen falls back to the directory's default
    // station.
    val estacion = p["estacion"] ?: EsquiDirectorioLogica.ESTACION
    // meteo stays null until the load finishes. cargado tells "still loading" apart from "loaded
    // but null", and dia holds the selected option key, starting empty.
    var meteo by remember { mutableStateOf<EsquiMeteo?>(null) }
    var cargado by remember { mutableStateOf(false) }
    var dia by remember { mutableStateOf("") }
    // Keyed on estacion, so navigating to another station starts a new load while the same station
    // does not reload on recomposition.
    LaunchedEffect(estacion) {
        meteo = EsquiEstacionDatos.meteo(estacion)
        cargado = true
    }
    // Copying the delegated state into a local val lets the when branches smart-cast m to
    // non-null.
    val m = meteo
    EsquiEstacionEstilo {
        FondoNieve {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                EsquiEstacionCabecera(tEst("Meteorología de la estación"), nav.atras, m?.titulo)
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when {
                        // Three states: nothing loaded yet shows the spinner; a null result or
                        // disponible false shows the server's texto or a fallback message;
                        // otherwise the full forecast is drawn.
                        m == null && !cargado -> EsquiEstacionCargando()
                        m == null || !m.disponible -> EsquiEstacionCargando(m?.texto ?: tEst("Aún no tengo la previsión de esta estación."))
                        else -> {
                            // The current time is passed in epoch seconds together with the hourly
                            // data and the selected key, and eleccion may return null, in which
                            // case only the day list and footer appear.
                            val eleccion = EsquiMeteoPistas.eleccion(m, EsquiEstacionDatos.horas(m), dia, System.currentTimeMillis() / 1000)
                            if (eleccion != null) {
                                val opciones = eleccion.opciones
                                // indexOfFirst returns -1 when the chosen day is not among the
                                // options, and coerceAtLeast(0) then highlights the first option;
                                // tapping stores that option's key in dia, which recomposes and
                                // recomputes eleccion.
                                BarraSeleccion(opciones.map { it.second }, opciones.indexOfFirst { it.first == eleccion.hoy.dia }.coerceAtLeast(0)) {
                                    dia = opciones[it].first
                                }
                                for (t in eleccion.hoy.tarjetas) {
                                    Row(Modifier.tarjetaEsqui().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        EsquiEstacionCirculoIcono(iconoEsqui(t.sf), colorEsqui(t.color.hex), 44.dp)
                                        Column(Modifier.weight(1f)) {
                                            Text(t.titulo, color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                            Text(t.frase, color = Tinta.grisTexto, fontSize = 14.sp)
                                        }
                                    }
                                }
                                for (a in eleccion.hoy.avisos) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        EsquiIconoTiempo(a.sf, 20.dp)
                                        Text(a.texto, color = Tinta.negro, fontSize = 15.sp)
                                    }
                                }
                            }
                            // The day list is drawn whether or not a selection was available,
                            // using the summit temperatures.
                            for (d in m.dias) {
                                Row(Modifier.tarjetaEsqui(16.dp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    EsquiIconoTiempo(EsquiMeteoLogica.sf(d.sf, d.cielo), 28.dp)
                                    Column(Modifier.weight(1f)) {
                                        Text(d.titulo, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                        Text(d.resumen, color = Tinta.grisTexto, fontSize = 13.sp)
                                    }
                                    // The summit maximum is passed before the minimum.
                                    Text(EsquiMeteoLogica.minMax(d.cumbre.tmax, d.cumbre.tmin), color = Tinta.negro, fontSize = 14.sp)
                                }
                            }
                            // The footer appears only when the server sends an attribution.
                            m.atribucion?.let { EsquiEstacionPie(EsquiMeteoLogica.atribucionAndroid(it)) }
                            (p["web"] ?: m.web)?.let { w -> BotonCristal(tEst("Página de la estación"), Icons.Filled.Public) { abrirEsqui(ctx, nav, w) } }
                        }
                    }
                }
            }
        }
    }
}
