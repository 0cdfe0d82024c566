package com.belradex.fitxo

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun st(en: Boolean, es: String): String = EsquiGrabacionTextos.t(en, es)

private fun ficha(state: MutableState<EsquiRutaFicha>): EsquiRutaFicha = state.value

private fun lineas(state: MutableState<List<EsquiRutaLogica.LineaRuta>>): List<EsquiRutaLogica.LineaRuta> =
    state.value

private fun estaActivo(state: MutableState<Boolean>): Boolean = state.value

private fun setActivo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerEntero(state: MutableState<Int>): Int = state.value

private fun setEntero(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun nivel(state: MutableState<EsquiRutaLogica.Nivel>): EsquiRutaLogica.Nivel = state.value

private fun posicion(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value

private fun estaLocalizando(state: MutableState<Boolean>): Boolean = state.value

private fun setLocalizando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun aviso(state: MutableState<String?>): String? = state.value

private fun resultado(state: MutableState<EsquiRutaLogica.Resultado>): EsquiRutaLogica.Resultado = state.value

private fun ocupado(state: MutableState<Boolean>): Boolean = state.value

private fun setOcupado(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Localiza al usuario (GPS). Al terminar rellena la posición; si no hay
// señal, muestra un aviso.
private fun localizar(
    scope: CoroutineScope,
    aviso: MutableState<String?>,
    localizando: MutableState<Boolean>,
    context: android.content.Context,
    en: Boolean,
    posicion: MutableState<Pair<Double, Double>?>,
) {
    // Clear any earlier warning first, so an old message doesn't stay visible next to a new
    // attempt.
    setAviso(aviso, null)
    setLocalizando(localizando, true)
    scope.launch {
        val p = EsquiRutaDatos.ubicacion(context)
        // Cleared before branching, so the loading flag ends whether or not a position came back.
        setLocalizando(localizando, false)
        if (p == null) {
            setAviso(aviso, st(en,
                "No consigo saber dónde estás (sin señal de GPS). Prueba otra vez en un momento o elige Borreguiles."))
        } else {
            setPosicion(posicion, p)
        }
    }
}

private fun onPermisoResultado(
    scope: CoroutineScope,
    aviso: MutableState<String?>,
    localizando: MutableState<Boolean>,
    context: android.content.Context,
    en: Boolean,
    posicion: MutableState<Pair<Double, Double>?>,
    r: Map<String, Boolean>,
) {
    // Either grant is enough: coarse location alone still starts localizar. A permission missing
    // from the map gives null, and `== true` counts that as denied.
    val fina = r[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
    val burda = r[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (fina || burda) localizar(scope, aviso, localizando, context, en, posicion)
    else setAviso(aviso, st(en,
        "FitXO no tiene permiso para saber dónde estás. Actívalo en Ajustes → FitXO → Ubicación («Mientras se usa la app»)."))
}

private fun cambiarDesde(
    context: android.content.Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    indice: MutableState<Int>,
    aviso: MutableState<String?>,
    posicion: MutableState<Pair<Double, Double>?>,
    scope: CoroutineScope,
    localizando: MutableState<Boolean>,
    en: Boolean,
    i: Int,
) {
    // The index is stored even when locating fails or permission is refused, so the selection
    // always follows the user's choice.
    setEntero(indice, i)
    setAviso(aviso, null)
    // Al pasar a «mi ubicación» sin posición todavía: localizar si ya hay permiso,
    // si no, pedirlo.
    if (i == 1 && posicion(posicion) == null) {
        if (EsquiGrabacionServicio.tienePermiso(context)) {
            localizar(scope, aviso, localizando, context, en, posicion)
        } else {
            // Both permissions are requested together, so the user can grant only approximate
            // location.
            launcher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}
