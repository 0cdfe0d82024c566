package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.serialization.json.JsonObject

@Composable
fun EntrenarFitness(nav: Navegador) {
    var datos by remember { mutableStateOf<JsonObject?>(null) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Incrementing the counter relaunches the effect and reloads the screen data
    var contador by remember { mutableIntStateOf(0) }
    // Keyed on contador, so this runs once on first composition and again after each retry
    // increments it.
    LaunchedEffect(contador) {
        // Failure leaves the previously loaded data in place. The error is cleared only after a
        // successful load.
        try { datos = Red.get("api/movil/pantalla-fitness"); fallo = null }
        catch (e: Exception) { fallo = e.message }
    }
    FitnessContenido(datos, fallo, nav) { contador++ }
}

@Composable
fun FitnessContenido(datos: JsonObject?, fallo: String?, nav: Navegador, alReintentar: () -> Unit = {}) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    val preferences = remember { context.getSharedPreferences("fitxo", Context.MODE_PRIVATE) }
    var filtros by remember {
        mutableStateOf(FiltrosFitness(
            preferences.getString("fit.zona", "") ?: "", preferences.getString("fit.tipo", "") ?: "",
            preferences.getString("fit.nivel", "") ?: "", preferences.getString("fit.material", "") ?: "",
            preferences.getString("fit.duracion", "") ?: "", preferences.getBoolean("fit.sinSaltos", false)
        ))
    }
    // The search term is not persisted, unlike the filters.
    var termino by remember { mutableStateOf("") }
    var mostrarFiltros by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize()) {
        FondoFitXO { contenidoFitness(datos, preferences, en, nav, fallo, termino, { termino = it }, filtros, { mostrarFiltros = it }, alReintentar) }
        // The sheet is shown only once data has loaded. While datos is null it stays hidden even
        // if mostrarFiltros is true.
        if (mostrarFiltros && datos != null) HojaFiltrosFit(datos, filtros, { mostrarFiltros = false }) {
            filtros = it
            // These keys must match the ones read at startup. apply() writes asynchronously.
            preferences.edit().putString("fit.zona", it.zona).putString("fit.tipo", it.tipo).putString("fit.nivel", it.nivel).putString("fit.material", it.material).putString("fit.duracion", it.duracion).putBoolean("fit.sinSaltos", it.sinSaltos).apply()
            mostrarFiltros = false
        }
    }
}

/**
 * The defaults match the preference fallbacks, so an unsaved state equals FiltrosFitness().
 */
data class FiltrosFitness(
    val zona: String = "",
    val tipo: String = "",
    val nivel: String = "",
    val material: String = "",
    val duracion: String = "",
    val sinSaltos: Boolean = false
) { val cuantos get() = listOf(nivel, material, duracion).count { it.isNotEmpty() } + (if (sinSaltos) 1 else 0) }
