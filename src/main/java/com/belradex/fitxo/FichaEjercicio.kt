package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// English translations of the exercise sheet's texts.
private val INGLES_FE = mapOf(
    "Principal" to "Primary",
    "Secundarios" to "Secondary",
    "Material" to "Equipment",
    "Vídeo explicativo en YouTube" to "How-to video on YouTube",
    "Añadir a la sesión" to "Add to session",
    "Rutina" to "Routine",
    "Añadir" to "Add",
    "Última sesión" to "Last session",
    "reps" to "reps",
    "Notas" to "Notes",
    "Añade una nota para tu próximo entreno…" to "Add a note for your next workout…",
    "Guardar" to "Save",
    "Tu récord" to "Your record",
    "Peso máximo" to "Max weight",
    "Lastre máximo" to "Most added weight",
    "1RM estimado" to "Estimated 1RM",
    "Tu peso" to "Bodyweight",
    "1RM: estimación de tu fuerza máxima" to "1RM: an estimate of your maximum strength",
    "Quitar de favoritos" to "Remove from favourites",
    "Añadir a favoritos" to "Add to favourites",
    "Guardado correctamente" to "Saved",
)

@Composable
private fun tFE(s: String): String =
    if (Idioma.en(LocalContext.current)) INGLES_FE[s] ?: s else s

private val degradadoFE = Brush.horizontalGradient(
    listOf(Cristal2027.turquesaHondo, Cristal2027.turquesa, Cristal2027.turquesaLuz)
)
private val formaTarjetaFE = RoundedCornerShape(24.dp)

/**
 * Padding comes last so content sits inside the border; the shadow precedes the background so it
 * draws underneath. relleno is in dp.
 */
private fun Modifier.tarjetaFE(relleno: Int = 16) = this
    .fillMaxWidth()
    .shadow(6.dp, formaTarjetaFE, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
    .background(Tinta.tarjeta, formaTarjetaFE)
    .border(0.8.dp, Color(0x0D000000), formaTarjetaFE)
    .padding(relleno.dp)

@Composable
private fun rememberAccionesFE(navegador: Navegador?, onGuardadoRutina: () -> Unit, onMensaje: (String) -> Unit): AccionesFE {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only navegador and onGuardadoRutina key this cache, so the onMensaje captured here stays the
    // one from when either key last changed.
    return remember(navegador, onGuardadoRutina) {
        AccionesFE { acc, extra, texto ->
            scope.launch {
                aplicarAccionFE(acc, texto, context, navegador, onGuardadoRutina, onMensaje, extra)
            }
        }
    }
}
