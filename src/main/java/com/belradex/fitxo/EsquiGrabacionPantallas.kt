/*
 * Routes the ski recording screens and draws the live recording screen. Route strings are matched
 * on their path before any '?', so PantallaEsquiGrabacion and esRuta accept the same four paths,
 * while rutaComoLlegar builds a query with URL-encoded values. The recording screen keeps no
 * recording state itself. It re-reads EsquiGrabacionMovil on each recomposition, which a
 * one-second clock and the read of its version counter trigger, and sends every button action back
 * to it. Starting goes through a permission check, and when permission is missing the explanation
 * dialog comes before the system request. Shared glass, header and button composables end the
 * file.
 */
package com.belradex.fitxo

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.delay

object EsquiGrabacionPantallas {
    const val RUTA_REGISTRAR = "/entrenar/esqui/registrar"
    const val RUTA_COMO_LLEGAR = "/entrenar/esqui/ruta"
    const val RUTA_ESTADISTICAS = "/entrenar/esqui/estadisticas"
    const val RUTA_CLASIFICACION = "/entrenar/esqui/clasificacion"

    /** ¿Esta ruta (sin query) es una de las de grabación/ruta/estadísticas/clasificación? */
    fun esRuta(r: String): Boolean {
        // Drops the query first, so "/entrenar/esqui/ruta?estacion=X" reduces to RUTA_COMO_LLEGAR
        // and matches; a string with no '?' is compared whole.
        val base = r.substringBefore('?')
        return base in setOf(RUTA_REGISTRAR, RUTA_COMO_LLEGAR, RUTA_ESTADISTICAS, RUTA_CLASIFICACION)
    }

    /** Codifica un valor de query con URLEncoder en UTF-8. */
    private fun codificar(t: String): String = URLEncoder.encode(t, "UTF-8")

    /** Ruta de "Cómo llegar" con estación, destino y título. */
    fun rutaComoLlegar(estacion: String, destino: String, titulo: String): String =
        "$RUTA_COMO_LLEGAR?estacion=${codificar(estacion)}&destino=${codificar(destino)}&titulo=${codificar(titulo)}"
}

/** Las pantallas de grabación, ruta, estadísticas y clasificación, por su ruta. */
@Composable
fun PantallaEsquiGrabacion(ruta: String, nav: Navegador) {
    // Same path split as esRuta; RUTA_REGISTRAR and any other path fall to the else branch and
    // open the recording screen.
    when (ruta.substringBefore('?')) {
        EsquiGrabacionPantallas.RUTA_COMO_LLEGAR -> EsquiRutaPantalla(ruta, nav)
        EsquiGrabacionPantallas.RUTA_ESTADISTICAS -> EsquiEstadisticasPantalla(nav)
        EsquiGrabacionPantallas.RUTA_CLASIFICACION -> EsquiClasificacionPantalla(nav)
        else -> EsquiGrabacionPantalla(nav)
    }
}

/**
 * Grabar el día de esquí: el tiempo, la distancia y las bajadas en directo, la pista en la que
 * estás, y empezar, pausar, terminar o descartar. Antes de la primera grabación explica para qué
 * se usa la ubicación y pide el permiso.
 */
@Composable
fun EsquiGrabacionPantalla(nav: Navegador) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    // Local shorthand, so every label below goes through EsquiGrabacionTextos with the language
    // flag from Idioma.en.
    fun t(s: String) = EsquiGrabacionTextos.t(en, s)
    // Remembered without keys, so a change of unit while this screen is open is not picked up
    // until the screen leaves composition and comes back.
    val millas = remember { GpsGrabadora.millas(ctx) }
    var explicar by remember { mutableStateOf(false) }
    var descartar by remember { mutableStateOf(false) }
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Runs once per entry into composition, apart from the clock loop, so the recovery is not
    // repeated every second.
    LaunchedEffect(Unit) { EsquiGrabacionMovil.recuperar(ctx) }
    // Updates ahora every second while the screen is in composition. Each change recomposes the
    // screen, so the elapsed time advances even when no new GPS point arrives. The loop ends when
    // the effect is cancelled on leaving composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            ahora = System.currentTimeMillis()
        }
    }
    // Recording starts when either location permission is granted, so approximate-only access is
    // enough; the notification result is not checked here.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true || r[Manifest.permission.ACCESS_COARSE_LOCATION] == true) EsquiGrabacionMovil.empezar(ctx)
    }
    // The value is discarded. Reading it registers this composition as a reader, so a change of
    // the counter recomposes the screen and re-reads puntos() and the flags below.
    EsquiGrabacionMovil.version.intValue
    val ps = EsquiGrabacionMovil.puntos()
    val enMarcha = EsquiGrabacionMovil.enMarcha
    val final = EsquiGrabacionMovil.`final`.value
    FondoNieve {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            EsquiGrabacionCabecera(t("Registrar"), nav.atras)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Elapsed seconds are taken at the ticking time ahora; the three figures share the
                // row equally through weight(1f).
                EsquiEstacionCifra(EsquiGrabacionLogica.tiempo(EsquiGrabacionMovil.segundos(ahora)), t("Tiempo"), Modifier.weight(1f))
                EsquiEstacionCifra(EsquiGrabacionLogica.distancia(EsquiGrabacionLogica.metrosDirecto(ps), millas, en), t("Distancia"), Modifier.weight(1f))
                EsquiEstacionCifra(EsquiGrabacionLogica.bajadas(ps).toString(), t("Bajadas"), Modifier.weight(1f))
            }
            // While recording, the status and controls replace the start button; the three
            // branches below never show together.
            if (enMarcha) {
                // The first matching case wins. A pause hides every other status, then an empty
                // point list shows the GPS wait, then the current piste text, its warning, and
                // finally the searching message.
                val estado = when {
                    EsquiGrabacionMovil.pausado -> t("EN PAUSA")
                    ps.isEmpty() -> t("Esperando el GPS…")
                    else -> EsquiPistasHoyDirecto.texto ?: EsquiPistasHoyDirecto.aviso ?: t("Buscando las pistas…")
                }
                Row(Modifier.fillMaxWidth().esquiGrabacionCristal().padding(14.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The dot takes the colour in EsquiPistasHoyDirecto.hex, with Tinta.gris
                    // passed to colorHex as the fallback.
                    Box(Modifier.size(14.dp).clip(CircleShape).background(colorHex(EsquiPistasHoyDirecto.hex, Tinta.gris)))
                    Text(estado, color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    EsquiGrabacionBotonCristal(t(if (EsquiGrabacionMovil.pausado) "Seguir" else "Pausar"),
                        if (EsquiGrabacionMovil.pausado) Icons.Filled.PlayArrow else Icons.Filled.Pause, Tinta.turquesa, Modifier.weight(1f)) {
                        EsquiGrabacionMovil.pausarOSeguir(ctx)
                    }
                    EsquiGrabacionBotonCristal(t("Terminar"), Icons.Filled.Stop, EsquiEstacionColor.rojoRegistrar, Modifier.weight(1f)) {
                        EsquiGrabacionMovil.terminarYSubir(ctx)
                    }
                }
                // Only opens the confirmation dialog; the recording is dropped from that dialog's
                // confirm button.
                Text(t("Descartar"), Modifier.fillMaxWidth().clickable { descartar = true }.padding(vertical = 10.dp),
                    color = Tinta.grisTexto, fontSize = 16.sp, textAlign = TextAlign.Center)
            } else if (EsquiGrabacionMovil.subiendo.value) {
                Text(t("Guardando tu día…"), color = Tinta.grisTexto, fontSize = 15.sp)
            } else {
                // The result of the last recording, if any, stays above the start button; the
                // replay button appears only when that result carries a sesionId.
                final?.let { f ->
                    Text(f.aviso, Modifier.fillMaxWidth().esquiGrabacionCristal().padding(14.dp), color = Tinta.negro, fontSize = 15.sp)
                    f.sesionId?.let { id ->
                        EsquiGrabacionBotonCristal(t("Ver la repetición"), Icons.Filled.PlayArrow, Tinta.turquesa, Modifier.fillMaxWidth()) {
                            nav.abrir(EsquiRepeticionLogica.ruta(id))
                        }
                    }
                }
                EsquiGrabacionBotonCristal(t("Empezar"), Icons.Filled.FiberManualRecord, EsquiEstacionColor.rojoRegistrar, Modifier.fillMaxWidth()) {
                    // Without permission this opens the explanation dialog rather than the system
                    // request, which is launched only from that dialog's Continuar button.
                    if (EsquiGrabacionServicio.tienePermiso(ctx)) EsquiGrabacionMovil.empezar(ctx) else explicar = true
                }
            }
        }
    }
    // Dismissing the dialog or choosing Ahora no only closes it; recording then starts only
    // through the permission callback.
    if (explicar) {
        AlertDialog(
            onDismissRequest = { explicar = false },
            title = { Text(t("Tu ubicación")) },
            text = {
                Text(t("FitXO usa tu ubicación precisa para grabar tu día de esquí (la ruta, las pistas por las que bajas, los km y las bajadas), solo mientras grabas. Sigue grabando con la pantalla apagada, con una notificación para que lo veas."))
            },
            confirmButton = {
                TextButton({
                    explicar = false
                    // Asks for precise and approximate location together. POST_NOTIFICATIONS is a
                    // runtime permission only from API level 33, so it is added only there.
                    permiso.launch(buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray())
                }) { Text(t("Continuar")) }
            },
            dismissButton = { TextButton({ explicar = false }) { Text(t("Ahora no")) } },
        )
    }
    if (descartar) {
        AlertDialog(
            onDismissRequest = { descartar = false },
            title = { Text(t("¿Descartar este día?")) },
            text = { Text(t("No se guardará.")) },
            confirmButton = { TextButton({ descartar = false; EsquiGrabacionMovil.descartarYAvisar(ctx) }) { Text(t("Descartar"), color = Tinta.mal) } },
            dismissButton = { TextButton({ descartar = false }) { Text(t("Cancelar")) } },
        )
    }
}

/** El cristal de las pantallas de grabación, estadísticas y clasificación. */
fun Modifier.esquiGrabacionCristal(forma: Shape = RoundedCornerShape(20.dp)): Modifier =
    cristal(forma).background(Color(0xFFE9E9F6).copy(alpha = 0.35f))

/** Volver y el título. */
@Composable
fun EsquiGrabacionCabecera(titulo: String, volver: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        EsquiGrabacionRedondo(Icons.Filled.ChevronLeft, EsquiGrabacionTextos.t(Idioma.en(LocalContext.current), "Volver"), 44.dp, volver)
        Text(titulo, Modifier.weight(1f).padding(horizontal = 8.dp), color = Tinta.negro, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An empty 44 dp box balances the 44 dp back button, so the weighted title is centred on
        // the screen.
        Spacer(Modifier.size(44.dp))
    }
}

/**
 * Pill-shaped glass button whose icon and single text line are both tinted in color.
 * RoundedCornerShape(50) rounds by 50 percent, so the ends are semicircles. clickable comes before
 * padding, so the whole pill, padding included, takes the tap.
 */
@Composable
fun EsquiGrabacionBotonCristal(texto: String, icono: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier.heightIn(min = 52.dp).esquiGrabacionCristal(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        Icon(icono, null, Modifier.size(20.dp), tint = color)
        Text(texto, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Round icon button whose icon is half the diameter, for example 22 dp inside the 44 dp back
 * button. The clip comes before background, border and clickable, so the fill and the press ripple
 * stay inside the circle.
 */
@Composable
fun EsquiGrabacionRedondo(icono: ImageVector, descripcion: String, tamano: Dp, onClick: () -> Unit) {
    Box(
        Modifier.size(tamano).shadow(4.dp, CircleShape, ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
            .clip(CircleShape).background(Color.White.copy(alpha = 0.88f)).border(1.dp, Color(0xFFD1D1D1), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icono, descripcion, Modifier.size(tamano * 0.5f), tint = Tinta.negro) }
}
