package com.belradex.fitxo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.LocalDate
import java.time.LocalTime
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

private fun assignPantallaTexto(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignPantallaSeleccion(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioFecha1(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun assignFormularioFecha2(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun assignFormularioHora1(state: MutableState<LocalTime>, time: LocalTime) {
    state.value = time
}

private fun assignFormularioHora2(state: MutableState<LocalTime>, time: LocalTime) {
    state.value = time
}

private fun assignFormularioTexto3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioPunto(state: MutableState<List<Double>>, list: List<Double>) {
    state.value = list
}

private fun assignFormularioTexto4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto5(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignFormularioTexto6(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignFormularioTexto7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto9(state: MutableState<String>, s: String) {
    state.value = s
}

/** Mini-mapa para elegir el punto del evento: un toque coloca el marcador. */
@Composable
private fun MapaElegir(
    coordenadas: List<Double>?,
    alElegir: (List<Double>) -> Unit,
) {
    val context = LocalContext.current
    // Holder filled only once the style has loaded; until then it stays null and pintar does
    // nothing, so early calls are dropped rather than failing.
    val fuentes = remember { arrayOfNulls<GeoJsonSource>(1) }

    // Pinta (o limpia) el marcador del punto elegido.
    val pintar: (List<Double>?) -> Unit = remember(fuentes) {
        { punto ->
            fuentes[0]?.setGeoJson(
                FeatureCollection.fromFeatures(
                    listOfNotNull(
                        punto?.let { Feature.fromGeometry(Point.fromLngLat(it[1], it[0])) },
                    ),
                ),
            )
        }
    }

    val mapView = remember {
        // MapLibre must be initialised before any MapView is constructed.
        MapLibre.getInstance(context.applicationContext)
        // Texture mode renders the map into a TextureView so it layers with the surrounding
        // Compose content.
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true)).apply {
            // No saved state is restored; the view always starts fresh.
            onCreate(null)
            getMapAsync { map ->
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(37.08, -3.39), 12.3))
                map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { style ->
                    val fuente = GeoJsonSource("fitxo-evento")
                    // The source has to be in the style before a layer that references it is
                    // added.
                    style.addSource(fuente)
                    // The second argument is the source id the circles are drawn from.
                    style.addLayer(
                        CircleLayer("fitxo-evento", "fitxo-evento").withProperties(
                            PropertyFactory.circleColor("#8C54D9"),
                            PropertyFactory.circleRadius(10f),
                            PropertyFactory.circleStrokeColor("#FFFFFF"),
                            PropertyFactory.circleStrokeWidth(3f),
                        ),
                    )
                    // Published only after the source and layer exist, so pintar never writes to a
                    // source outside the style.
                    fuentes[0] = fuente
                    // Earlier pintar calls were no-ops, so the coordinates captured when the view
                    // was created are painted here.
                    pintar(coordenadas)
                }
                map.addOnMapClickListener { latLng ->
                    val punto = listOf(latLng.latitude, latLng.longitude)
                    // Points are passed as [latitude, longitude]; pintar reverses them because
                    // Point.fromLngLat takes longitude first.
                    alElegir(punto)
                    pintar(punto)
                    // Returning true consumes the click so no other map click handling runs.
                    true
                }
            }
        }
    }

    val ciclo = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(ciclo) {
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        ciclo.addObserver(observador)
        if (ciclo.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (ciclo.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        onDispose {
            ciclo.removeObserver(observador)
            // The view is remembered for this composition only, so it is destroyed together with
            // the lifecycle observer.
            mapView.onDestroy()
        }
    }

    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
}
