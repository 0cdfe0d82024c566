package com.belradex.fitxo

import android.content.Context
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.max
import kotlin.math.min
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/** Estilo base de vectores (OpenFreeMap). */
const val ESTILO_MAPA = "https://tiles.openfreemap.org/styles/liberty"

/** Ortofoto de España (PNOA, IGN). */
private const val FOTO_ESPANA =
    "https://www.ign.es/wmts/pnoa-ma?request=GetTile&service=WMTS&version=1.0.0" +
        "&layer=OI.OrthoimageCoverage&style=default&tilematrixset=GoogleMapsCompatible" +
        "&format=image/jpeg&tilematrix={z}&tilerow={y}&tilecol={x}"

/** Satélite del mundo (Sentinel-2 cloudless de EOX). */
private const val FOTO_MUNDO =
    "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/{z}/{y}/{x}.jpg"

/** True si estamos corriendo bajo Robolectric (las pruebas unitarias). En ese caso se
 *  muestra la versión dibujada; en el móvil de verdad se usa el mapa de MapLibre. */
private val enRobolectric: Boolean
    get() = Build.FINGERPRINT == "robolectric"

/** Vista del mapa de un recorrido sobre MapLibre (bajo Robolectric, la versión dibujada).
 *
 *  @param lineas Trazos, en ese orden, cada uno con su color y grosor.
 *  @param marcas Puntos sueltos sobre el mapa.
 *  @param seguir Si no es null, el mapa SIGUE ese punto en vez de encuadrar la ruta.
 *  @param encuadre Qué puntos deben verse enteros al encuadrar.
 *  @param clave Solo se vuelve a encuadrar cuando cambia; por defecto, el tamaño de
 *               `encuadre`, para no re-encuadrar en cada recomposición.
 *  @param margenInferior Espacio que el área inferior tapa (p. ej. una tarjeta).
 *  @param fotos Añade las ortofotos (Sentinel-2 en el mundo, PNOA solo en España) y las
 *               capas de caminos y carriles bici, y aplica las capas elegidas en CapasGps.
 */
@Composable
fun MapaGps(
    modifier: Modifier,
    lineas: List<LineaMapa>,
    marcas: List<MarcaMapa> = emptyList(),
    seguir: Pair<Double, Double>? = null,
    encuadre: List<Pair<Double, Double>> = emptyList(),
    clave: Any = encuadre.size,
    margenInferior: Int = 40,
    completo: Boolean = true,
    alTocar: ((lat: Double, lon: Double) -> Unit)? = null,
    fotos: Boolean = false,
    centrar: Int = 0,
    alParar: ((lat: Double, lon: Double) -> Unit)? = null,
    alArrastrar: (() -> Unit)? = null,
) {
    if (enRobolectric) {
        MapaDibujado(modifier, lineas, marcas,
            encuadre.ifEmpty { lineas.flatMap { it.puntos } }.ifEmpty { listOfNotNull(seguir) },
            margenInferior)
        return
    }
    val contexto = LocalContext.current
    val vivo = remember { MapaVivo() }

    val vista = remember {
        MapLibre.getInstance(contexto.applicationContext)
        // Render por textura. Atribución y logo quedan por encima del margen inferior;
        // la brújula, por debajo de la botonera de arriba.
        val opciones = MapLibreMapOptions.createFromAttributes(contexto)
            .textureMode(true)
            .attributionMargins(intArrayOf(12, 0, 0, margenInferior + 12))
            .logoMargins(intArrayOf(12, 0, 0, margenInferior + 12))
            .compassMargins(intArrayOf(0, 140, 16, 0))
        MapView(contexto, opciones).apply {
            // The view lives outside any Activity, so it is created here with no saved state. The
            // other lifecycle calls are forwarded by the effect below.
            onCreate(null)
            getMapAsync { mapa ->
                vivo.mapa = mapa
                // These settings and the margins above are read only when the view is first
                // remembered, so later changes to `completo`, `margenInferior` or `fotos` have no
                // effect.
                mapa.uiSettings.isRotateGesturesEnabled = completo
                // El gesto de inclinar empieza desactivado; pintarCapas lo activa con el 3D.
                mapa.uiSettings.isTiltGesturesEnabled = false
                mapa.uiSettings.isScrollGesturesEnabled = completo
                mapa.uiSettings.isZoomGesturesEnabled = completo
                // The click is consumed only when a callback is set. The callback is read from
                // `vivo` at click time, so the latest one passed in is used.
                mapa.addOnMapClickListener { p ->
                    vivo.alTocar?.invoke(p.latitude, p.longitude) != null
                }
                // Se dispara con la cámara ya parada: avisa del punto central.
                mapa.addOnCameraIdleListener {
                    mapa.cameraPosition.target?.let { t ->
                        vivo.alParar?.invoke(t.latitude, t.longitude)
                    }
                }
                // Un gesto manual del usuario empieza por REASON_API_GESTURE.
                mapa.addOnCameraMoveStartedListener { razon ->
                    if (razon == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE
                    ) vivo.alArrastrar?.invoke()
                }
                mapa.setStyle(
                    Style.Builder().fromUri(ESTILO_MAPA)
                ) { estilo ->
                    estilo.addSource(GeoJsonSource("fitxo-lineas"))
                    estilo.addLayer(
                        LineLayer("fitxo-lineas", "fitxo-lineas")
                            .withProperties(
                                PropertyFactory.lineColor(Expression.get("color")),
                                PropertyFactory.lineWidth(Expression.get("ancho")),
                                PropertyFactory.lineOpacity(Expression.get("opacidad")),
                                PropertyFactory.lineCap("round"),
                                PropertyFactory.lineJoin("round"),
                            )
                    )
                    estilo.addSource(GeoJsonSource("fitxo-marcas"))
                    estilo.addLayer(
                        CircleLayer("fitxo-marcas", "fitxo-marcas")
                            .withProperties(
                                PropertyFactory.circleColor(Expression.get("color")),
                                PropertyFactory.circleRadius(Expression.get("radio")),
                                PropertyFactory.circleStrokeColor("#FFFFFF"),
                                PropertyFactory.circleStrokeWidth(2.5f),
                            )
                    )
                    // A failure here doesn't stop setup: the style is still stored and painted,
                    // possibly with only part of the photo layers.
                    if (fotos) runCatching { ponerFotosYEncima(estilo) }
                    // `update` calls `pintar` before the style exists, and those calls return
                    // early, so this call applies the latest state they stored.
                    vivo.estilo = estilo
                    pintar(contexto, vivo)
                }
            }
        }
    }

    val ciclo = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(ciclo) {
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> vista.onStart()
                Lifecycle.Event.ON_RESUME -> vista.onResume()
                Lifecycle.Event.ON_PAUSE -> vista.onPause()
                Lifecycle.Event.ON_STOP -> vista.onStop()
                else -> Unit
            }
        }
        ciclo.addObserver(observador)
        if (ciclo.currentState.isAtLeast(Lifecycle.State.STARTED)) vista.onStart()
        if (ciclo.currentState.isAtLeast(Lifecycle.State.RESUMED)) vista.onResume()
        onDispose {
            ciclo.removeObserver(observador)
            // Teardown always runs pause, stop and destroy in that order, whatever state the
            // lifecycle is in.
            vista.onPause()
            vista.onStop()
            vista.onDestroy()
        }
    }

    AndroidView(
        factory = { vista },
        modifier = modifier,
        update = {
            vivo.lineas = lineas
            vivo.marcas = marcas
            vivo.seguir = seguir
            vivo.alTocar = alTocar
            vivo.alParar = alParar
            vivo.alArrastrar = alArrastrar
            vivo.centrar = centrar
            vivo.margenInferior = margenInferior
            // Las capas elegidas (CapasGps) solo se aplican con las fotos activas.
            if (fotos) {
                // Without photos these keep their values in `vivo` and no layer selection is
                // applied.
                vivo.capa = CapasGps.capa
                vivo.caminos = CapasGps.caminos
                vivo.carriles = CapasGps.carriles
                vivo.tresD = CapasGps.tresD
            }
            vivo.claveEncuadre = if (seguir == null && encuadre.size > 1) clave to encuadre else null
            pintar(contexto, vivo)
        },
    )
}

/** Añade las capas de las ortofotos (ocultas) y, por encima, las de caminos y carriles
 *  bici (reconstruidas con los filtros del estilo de vectores, también ocultas). */
private fun ponerFotosYEncima(estilo: Style) {
    // Mundo: Sentinel-2 cloudless (EOX), hasta z14.
    estilo.addSource(RasterSource("fitxo-foto-mundo",
        TileSet("2.2.0", FOTO_MUNDO).apply {
            attribution = "Sentinel-2 cloudless 2016 © EOX, Copernicus"
            maxZoom = 14f
        }, 256))
    // España: PNOA del IGN, de z6 a z19 y solo dentro de sus límites.
    estilo.addSource(RasterSource("fitxo-foto-espana",
        TileSet("2.2.0", FOTO_ESPANA).apply {
            attribution = "PNOA © IGN"
            maxZoom = 19f
            minZoom = 6f
            setBounds(-19.0f, 27.0f, 5.0f, 44.0f)
        }, 256))
    // The rasters go just above the style's first layer, so every other base layer draws over
    // them. If the style has no layers, nothing is added, and later `getLayer` lookups return
    // null.
    val debajo = estilo.layers.firstOrNull()?.id ?: return
    estilo.addLayerAbove(RasterLayer(
        "fitxo-foto-mundo", "fitxo-foto-mundo")
        .withProperties(PropertyFactory.visibility("none")),
        debajo)
    // The Spain layer sits above the world layer, so PNOA covers Sentinel-2 wherever both have
    // tiles.
    estilo.addLayerAbove(RasterLayer(
        "fitxo-foto-espana", "fitxo-foto-espana")
        .withProperties(PropertyFactory.visibility("none")),
        "fitxo-foto-mundo")
    // Caminos y carriles por encima del satélite y debajo de las líneas de la ruta.
    val estiloCam = arrayOf<PropertyValue<*>>(
        PropertyFactory.lineCap("round"),
        PropertyFactory.lineJoin("round"),
        PropertyFactory.visibility("none"),
    )
    // Ids `fitxo-*`: ponerCapa los excluye para que la capa ESTÁNDAR no los pise.
    estilo.addLayerBelow(
        LineLayer("fitxo-caminos", "openmaptiles")
            .withSourceLayer("transportation")
            .withFilter(Expression.all(
                Expression.any(
                    Expression.eq(Expression.get("class"), "path"),
                    Expression.eq(Expression.get("class"), "track")),
                Expression.neq(Expression.get("subclass"), "cycleway")))
            .withProperties(
                PropertyFactory.lineColor("#8C6138"),
                PropertyFactory.lineWidth(2.5f),
                PropertyFactory.lineOpacity(0.8f),
                *estiloCam),
        "fitxo-lineas")
    // Both layers are inserted directly below `fitxo-lineas`, so this one ends up above the paths.
    // The paths filter excludes `cycleway`, so no segment is drawn twice.
    estilo.addLayerBelow(
        LineLayer("fitxo-carriles", "openmaptiles")
            .withSourceLayer("transportation")
            .withFilter(Expression.eq(Expression.get("subclass"), "cycleway"))
            .withProperties(
                PropertyFactory.lineColor("#21CC45"),
                PropertyFactory.lineWidth(3.5f),
                *estiloCam),
        "fitxo-lineas")
}

/** Aplica el mapa elegido en el selector. Las ortofotos `fitxo-foto-*` se ven salvo en
 *  "estandar"; el resto de capas del estilo se ven todas ("estandar"), solo símbolos y
 *  líneas ("hibrido") o ninguna. Las demás `fitxo-*` y el fondo no se tocan. */
private fun ponerCapa(estilo: Style, capa: String) {
    fun ver(si: Boolean): PropertyValue<String> = PropertyFactory.visibility(if (si) "visible" else "none")
    val fotosVisibles = capa != "estandar"
    for (capaEstilo in estilo.layers) {
        if (capaEstilo.id == "fitxo-foto-mundo" || capaEstilo.id == "fitxo-foto-espana") {
            capaEstilo.setProperties(ver(fotosVisibles))
            continue
        }
        // The route, mark, path and cycleway layers and the background keep their visibility
        // whatever map is chosen.
        if (capaEstilo.id.startsWith("fitxo-") || capaEstilo.id == "background") continue
        when (capa) {
            "estandar" -> capaEstilo.setProperties(ver(true))
            "hibrido" -> capaEstilo.setProperties(ver(capaEstilo is SymbolLayer || capaEstilo is LineLayer))
            else -> capaEstilo.setProperties(ver(false))
        }
    }
}

/** Aplica capa, caminos/carriles y vista 3D solo cuando cambian respecto a lo ya puesto. */
private fun pintarCapas(estilo: Style, mapa: MapLibreMap, v: MapaVivo) {
    fun ver(si: Boolean): PropertyValue<String> = PropertyFactory.visibility(if (si) "visible" else "none")
    // The base style already shows every layer, so a first "estandar" is recorded as applied
    // without walking all the layers.
    if (v.capaPuesta == null && v.capa == "estandar") {
        v.capaPuesta = "estandar"
    }
    if (v.capa != v.capaPuesta) {
        v.capaPuesta = v.capa
        runCatching { ponerCapa(estilo, v.capa) }
    }
    // Compared as a pair, so changing either toggle reapplies both layers.
    val encima = v.caminos to v.carriles
    if (encima != v.encimaPuesto) {
        v.encimaPuesto = encima
        estilo.getLayer("fitxo-caminos")?.setProperties(ver(v.caminos))
        estilo.getLayer("fitxo-carriles")?.setProperties(ver(v.carriles))
    }
    if (v.tresD != v.tresDPuesto) {
        v.tresDPuesto = v.tresD
        mapa.uiSettings.isTiltGesturesEnabled = v.tresD
        // Turning 3D on raises the zoom to at least 15.5. Turning it off keeps the zoom and only
        // sets the tilt back to 0.
        val zoom = if (v.tresD) max(mapa.cameraPosition.zoom, 15.5) else mapa.cameraPosition.zoom
        mapa.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(mapa.cameraPosition)
                    .tilt(if (v.tresD) 60.0 else 0.0)
                    .zoom(zoom)
                    .build()
            ),
            700,
        )
    }
}

/** Vuelca líneas y marcas en sus fuentes y mueve la cámara: sigue `seguir` o, si no,
 *  encuadra una sola vez por cada clave de encuadre. */
private fun pintar(c: Context, v: MapaVivo) {
    val estilo = v.estilo ?: return
    val mapa = v.mapa ?: return
    pintarCapas(estilo, mapa, v)
    val densidad = c.resources.displayMetrics.density
    (estilo.getSource("fitxo-lineas") as? GeoJsonSource)?.let { fuente ->
        val rasgos = v.lineas.filter { it.puntos.size > 1 }.map { linea ->
            Feature.fromGeometry(
                LineString.fromLngLats(linea.puntos.map { Point.fromLngLat(it.second, it.first) })
            ).apply {
                // The colour is sent without alpha; transparency goes in `opacidad`.
                addStringProperty("color", hex(linea.color))
                addNumberProperty("ancho", linea.ancho)
                addNumberProperty("opacidad", linea.opacidad)
            }
        }
        fuente.setGeoJson(FeatureCollection.fromFeatures(rasgos))
    }
    (estilo.getSource("fitxo-marcas") as? GeoJsonSource)?.let { fuente ->
        val rasgos = v.marcas.map { marca ->
            Feature.fromGeometry(Point.fromLngLat(marca.lon, marca.lat)).apply {
                addStringProperty("color", hex(marca.color))
                addNumberProperty("radio", marca.radio)
            }
        }
        fuente.setGeoJson(FeatureCollection.fromFeatures(rasgos))
    }
    val seguir = v.seguir
    if (seguir != null) {
        // Returns before animating when neither the followed point nor `centrar` has changed, so
        // recompositions don't restart the animation. Bumping `centrar` with the same point forces
        // a re-center.
        if (seguir == v.seguido && v.centrar == v.centrado) return
        v.seguido = seguir
        v.centrado = v.centrar
        // Below zoom 13 it jumps to 16. Otherwise it keeps the zoom the user chose.
        val zoom = if (mapa.cameraPosition.zoom < 13.0) 16.0 else mapa.cameraPosition.zoom
        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(seguir.first, seguir.second), zoom), 700)
        return
    }
    // Forgets the followed point, so going back to following the same position animates again.
    v.seguido = null
    val claveEncuadre = v.claveEncuadre ?: return
    // `claveEncuadre` is a pair of the key and the points, so it reframes when either the key or
    // the list contents change, and never twice for an equal pair.
    if (claveEncuadre == v.encuadrado) return
    val puntos = claveEncuadre.second
    v.encuadrado = claveEncuadre
    val limites = LatLngBounds.Builder()
    for (punto in puntos) {
        limites.include(LatLng(punto.first, punto.second))
    }
    // A failure building the bounds or moving the camera is swallowed and leaves the camera where
    // it was.
    runCatching {
        val caja = limites.build()
        val margen = (48 * densidad).toInt()
        // Padding is left, top, right, bottom: 48dp on the sides, 110dp on top and, below, 48dp or
        // the covered bottom area if that is taller. At density 2.75 that is 132px and 302px.
        mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(caja, margen, (110 * densidad).toInt(), margen, maxOf(margen, (v.margenInferior * densidad).toInt())))
    }
}

/** Color a "#RRGGBB" (sin alfa). */
private fun hex(c: Color): String = String.format("#%06X", c.toArgb() and 0xFFFFFF)

/** Dibuja un fondo de fantasía y encima los trazos y marcas, sin tiles: se ve al instante
 *  y no depende de descargar nada. */
@Composable
fun MapaDibujado(
    modifier: Modifier, lineas: List<LineaMapa>, marcas: List<MarcaMapa>,
    encuadre: List<Pair<Double, Double>>, margenInferior: Int = 0,
) {
    Canvas(modifier.background(Color(0xFFEDEBE4))) {
        val puntos = encuadre.ifEmpty { lineas.flatMap { it.puntos } }

        // La "tierra": caminos blancos y un campo verde de fantasía.
        for (i in 1..6) {
            drawLine(
                color = Color.White,
                start = Offset(0f, size.height * i / 7f),
                end = Offset(size.width, size.height * (i / 7f + 0.05f)),
                strokeWidth = 5.dp.toPx(),
            )
        }
        for (i in 1..4) {
            drawLine(
                color = Color.White,
                start = Offset(size.width * i / 5f, 0f),
                end = Offset(size.width * (i / 5f - 0.06f), size.height),
                strokeWidth = 5.dp.toPx(),
            )
        }
        drawRect(
            color = Color(0xFFCFE8C4),
            topLeft = Offset(size.width * 0.62f, size.height * 0.12f),
            size = Size(size.width * 0.22f, size.height * 0.14f),
        )

        // The background is drawn even when there is nothing to place on it.
        if (puntos.isEmpty()) return@Canvas

        // Proyección local (equirectangular): coordenadas → píxeles, con margen.
        val refLat = puntos.first().first
        // Longitudes are scaled by the cosine of the first point's latitude. At latitude 60 the
        // cosine is 0.5, so one degree of longitude counts as half a degree of latitude.
        val cos = Math.cos(refLat * Math.PI / 180.0)
        val minX = puntos.minOf { it.second * cos }
        val maxX = puntos.maxOf { it.second * cos }
        val minY = puntos.minOf { it.first }
        val maxY = puntos.maxOf { it.first }
        // The margin is 48dp or 14% of the height, whichever is smaller. On an 800px-tall view at
        // density 3 that is min(144, 112) = 112px.
        val margen = min(48.dp.toPx(), size.height * 0.14f)
        // The floor of 1e-4 avoids dividing by zero when all points share a latitude or longitude,
        // or when there is a single point.
        val anchoGeo = max(maxX - minX, 1e-4)
        val altoGeo = max(maxY - minY, 1e-4)
        // Si la tarjeta inferior tapa la parte baja, encaja la ruta en el hueco visible.
        val margenSup = if (margenInferior > 0) 110.dp.toPx() else 0f
        val margenInf = margenInferior.dp.toPx()
        // The smaller scale is used so the route fits both ways. The other axis is then centred by
        // the offsets.
        val escala = min(
            (size.width - 2 * margen) / anchoGeo,
            (size.height - margenSup - margenInf - 2 * margen) / altoGeo,
        )
        val offX = (size.width - anchoGeo * escala) / 2
        val offY = margenSup + (size.height - margenSup - margenInf - altoGeo * escala) / 2

        val proyectar = { lat: Double, lon: Double ->
            Offset(
                (offX + (lon * cos - minX) * escala).toFloat(),
                (offY + (maxY - lat) * escala).toFloat(),
            )
        }

        lineas.filter { it.puntos.size > 1 }.forEach { linea ->
            val ruta = Path().apply {
                val ini = linea.puntos.first()
                val origen = proyectar(ini.first, ini.second)
                moveTo(origen.x, origen.y)
                linea.puntos.drop(1).forEach { (lat, lon) ->
                    val p = proyectar(lat, lon)
                    lineTo(p.x, p.y)
                }
            }
            drawPath(
                ruta, linea.color.copy(alpha = linea.opacidad),
                style = Stroke(width = linea.ancho.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        marcas.forEach { marca ->
            val centro = proyectar(marca.lat, marca.lon)
            // The white circle is 2.5dp larger than the mark, as the stroke width on the live map.
            drawCircle(Color.White, (marca.radio + 2.5f).dp.toPx(), centro)
            drawCircle(marca.color, marca.radio.dp.toPx(), centro)
        }
    }
}

/** Mapa en miniatura dibujado de una ruta (inicio verde, fin rojo). Reutiliza el mapa
 *  dibujado, así que se ve al instante y sin descargar nada. */
@Composable
fun MiniaturaRuta(puntos: List<Pair<Double, Double>>, color: Color, modifier: Modifier) {
    MapaDibujado(
        modifier = modifier,
        lineas = listOf(LineaMapa(puntos, color, 4f)),
        marcas = listOfNotNull(
            puntos.firstOrNull()?.let { MarcaMapa(it.first, it.second, Color(0xFF34C759), 5f) },
            puntos.lastOrNull()?.takeIf { puntos.size > 1 }?.let {
                MarcaMapa(it.first, it.second, Color(0xFFFF3B30), 5f)
            },
        ),
        encuadre = puntos,
    )
}
