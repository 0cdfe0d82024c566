/*
 * Shows a full-screen view of a GPS workout recording: the elapsed time, the average pace or
 * speed, the distance, the heart rate and the per-unit split bars, with control buttons at the
 * bottom. CorrerAmpliadoGps puts ContenidoAmpliado into an edge-to-edge dialog. ContenidoAmpliado
 * reads all of its data from the shared GpsGrabadora object and its current recording g. Its
 * buttons call back into GpsGrabadora to pause, resume, end or switch sport, while starting is
 * left to the caller's empezar. A countdown overlay covers everything while the cuentaAtras
 * parameter is above zero, and the screen is kept awake for as long as the view is shown.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// ───────────────────────── FULL SCREEN ─────────────────────────
// Todo lo que se lee se lee de lejos.

// Cifras de ancho fijo para que los números no bailen al cambiar.
private val numeros = TextStyle(fontFeatureSettings = "tnum")
/**
 * Dimmed white used for the small captions under each figure, so the figures themselves stand out.
 */
private val blancoTenue = Color.White.copy(alpha = 0.55f)

/**
 * usePlatformDefaultWidth = false lets the dialog fill the whole screen, and
 * decorFitsSystemWindows = false lets it draw behind the system bars. This is why the content
 * below adds status bar and navigation bar padding itself. A back press or dismiss calls cerrar.
 */
@Composable
fun CorrerAmpliadoGps(tipo: String, cuentaAtras: Int, empezar: () -> Unit, cerrar: () -> Unit) {
    Dialog(
        onDismissRequest = cerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        ContenidoAmpliado(tipo, cuentaAtras, empezar, cerrar)
    }
}

/**
 * The cuentaAtras parameter drives only the full-screen overlay at the end. It is separate from
 * g.cuentaAtras, which is shown under the time.
 */
@Composable
fun ContenidoAmpliado(tipo: String, cuentaAtras: Int, empezar: () -> Unit, cerrar: () -> Unit) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    // The result is discarded, but reading this state subscribes the composable to it. Each change
    // to the counter then recomposes the screen and rereads g's fields. Without this read, values
    // on g would not refresh on their own.
    GpsGrabadora.version.intValue
    val g = GpsGrabadora.g
    val estado = GpsGrabadora.estado()
    val grabando = estado == EstadoGps.GRABANDO || estado == EstadoGps.PAUSADO
    // The recording's sport wins only while recording or paused. In LISTO or TERMINADO the passed
    // tipo is used, even when a g exists.
    val deporte = (if (grabando) g?.deporte else null) ?: tipo
    val color = colorDeporteGps(deporte)
    // Speed versus pace and the split labels follow the sport resolved above.
    val bici = deporte == "bici"
    // Units come from the recording when there is one. Otherwise they come from the current miles
    // setting.
    val u = g?.unidades ?: UnidadesGps(millas = GpsGrabadora.millas(context))

    // Con la pantalla ampliada la pantalla no duerme.
    val view = LocalView.current
    // The Unit key makes this run once when the view enters composition. onDispose clears the flag
    // when the view leaves, so the screen can sleep again after closing.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Escala de los números según la altura disponible.
        val escala = ((maxHeight.value - 250) / 460).coerceIn(0.55f, 1f)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 18.dp),
        ) {
            // Fila superior: salir a un lado, estado al centro.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.14f))
                        .clickable(onClick = cerrar),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.CloseFullscreen, null, Modifier.size(22.dp), Color.White) }
                // The checks run in order. A pause whose esperaFin.sigue is false reads as
                // finished, and a null esperaFin compares unequal to false, so it falls through to
                // the plain paused text. Otherwise the plan label is used, falling back to the
                // upper-cased sport name. Paused text turns orange.
                Text(
                    text = when {
                        estado == EstadoGps.PAUSADO && g?.esperaFin?.sigue == false ->
                            if (en) "SESSION FINISHED" else "SESIÓN TERMINADA"
                        estado == EstadoGps.PAUSADO -> if (en) "PAUSED" else "EN PAUSA"
                        g != null -> g.rotuloPlan ?: nombreDeporteGps(deporte, en).uppercase()
                        else -> nombreDeporteGps(deporte, en).uppercase()
                    },
                    color = if (estado == EstadoGps.PAUSADO) Color(0xFFFF9F0A) else color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.2.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                )
                // This mirrors the 44dp close button on the other side, so the weighted title
                // stays centered on the screen.
                Spacer(Modifier.width(44.dp))
            }
            // El cuerpo se desplaza si hace falta; los botones quedan fuera, al fondo.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy((10 * escala).dp),
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Shows zero time when there is no recording yet.
                    Text(
                        SalidaAmpliada.tiempo(g?.segundos ?: 0),
                        color = Color.White, fontSize = (56 * escala).sp, fontWeight = FontWeight.Bold,
                        style = numeros, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // This is only shown when the recording supplies a pair; both of its parts are
                    // passed on to textoQueda.
                    g?.cuentaAtras?.let {
                        Text(
                            textoQueda(it.first, it.second, en), color = Color(0xFF64B5FF),
                            fontSize = 17.sp, fontWeight = FontWeight.Bold, style = numeros,
                        )
                    }
                    Text(if (en) "Time" else "Tiempo", color = blancoTenue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // g is checked again here even though grabando is true, because grabando is based
                // only on the state and g may still be null.
                if (g != null && grabando) {
                    // Cinta, tramo y objetivo sólo con la sesión en curso (grabando o en pausa).
                    g.intervaloActual?.let {
                        // The interval number n is used as a one-based index into the plan's
                        // intervals. getOrNull turns a missing plan or an out-of-range n into a
                        // null zone rather than a crash.
                        CintaTramoPlanGps(it, g.guiaPlan?.intervalos?.getOrNull(it.n - 1)?.zona, null)
                    }
                    g.vistaTramo(en)?.let { TramoEnDirectoGps(it) }
                    // The objective capsule is shown only when there is no motor on the recording.
                    if (g.motor == null) g.capsulaObjetivo(en)?.let { CapsulaObjetivoGps(it, color) }
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The placeholders "0,0" and "–:––" are shown when there is no recording.
                        // The unit label next to them follows the same bici choice.
                        Text(
                            if (bici) g?.velocidadMedia ?: "0,0" else g?.ritmoMedio ?: "–:––",
                            color = Color.White, fontSize = (76 * escala).sp, fontWeight = FontWeight.Bold, style = numeros,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            " " + if (bici) u.etiquetaVelocidad else u.etiquetaRitmo,
                            color = blancoTenue, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = (12 * escala).dp),
                        )
                    }
                    // The live "now" value is added only during an active session. Before the
                    // start and after the end, only the caption is shown.
                    Text(
                        (if (bici) (if (en) "Avg speed" else "Velocidad media") else (if (en) "Avg pace" else "Ritmo medio")) +
                            if (g != null && grabando) " · " + (if (en) "now " else "ahora ") +
                            (if (bici) g.velocidadActual else g.ritmoActual) else "",
                        color = blancoTenue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Without a recording, the zero placeholder uses the decimal separator that
                    // matches the language.
                    Text(
                        g?.km(en) ?: if (en) "0.00" else "0,00",
                        color = Color.White, fontSize = (130 * escala).sp, fontWeight = FontWeight.Black, style = numeros,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        (if (en) "Distance (" else "Distancia (") + u.etiquetaDistancia + ")",
                        color = blancoTenue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // The heart rate card appears only when the recording has a pulse value. It sits
                // on a white rounded card.
                if (g != null) {
                    g.pulso?.let {
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(10.dp),
                        ) { PulsoZonasGps(it, g.zonas) }
                    }
                }
                // Barras de parciales por unidad de distancia.
                val parciales = SalidaAmpliada.barras(g?.parcialesUnidad ?: emptyList(), 8, bici, en)
                // The splits come from barras, with at most 8 requested, the bici flag and the
                // language. The header names the unit that the bars use, speed for bike and pace
                // otherwise.
                Text(
                    (if (en) "SPLITS · " else "PARCIALES · ") + if (bici) u.etiquetaVelocidad.uppercase() else u.etiquetaRitmo.uppercase(),
                    color = blancoTenue, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
                )
                // Until the first unit is complete there are no bars, so a hint is shown in miles
                // or km to match the units.
                if (parciales.isEmpty()) {
                    Text(
                        if (u.millas) (if (en) "Each mile, when you finish it" else "Cada milla, al cerrarla")
                        else (if (en) "Each km, when you finish it" else "Cada km, al cerrarlo"),
                        color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp,
                    )
                } else {
                    // The fixed 110dp height with bottom alignment makes every bar grow upward
                    // from a shared baseline.
                    Row(
                        Modifier.fillMaxWidth().height(110.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        parciales.forEach { p ->
                            Column(Modifier.width(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    p.texto, color = if (p.mejor) color else Color.White, fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold, style = numeros, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The bar height is 70dp times p.alto; for example, an alto of 0.5
                                // gives 35dp. The best split is drawn in the sport color and the
                                // others in translucent white.
                                Box(
                                    Modifier.fillMaxWidth().height((70 * p.alto).dp).clip(RoundedCornerShape(6.dp))
                                        .background(if (p.mejor) color else Color.White.copy(alpha = 0.35f)),
                                )
                                // This is the split's number, shown under its bar.
                                Text(p.n.toString(), color = blancoTenue, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
            // Botones al fondo, fuera del desplazamiento.
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The switch-sport button appears only when the recording allows a change.
                if (g != null && g.puedeCambiarDeporte) {
                    BotonPasarDeporteGps(g.deporte) { GpsGrabadora.cambiarDeporte(context) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Starting from LISTO goes through the caller's empezar rather than
                    // GpsGrabadora directly. The other states call GpsGrabadora with the context.
                    when (estado) {
                        EstadoGps.LISTO -> BotonAmpliado(if (en) "Start" else "Empezar", Icons.Filled.PlayArrow, color, empezar)
                        EstadoGps.GRABANDO -> BotonAmpliado(if (en) "Pause" else "Pausa", Icons.Filled.Pause, Color.White.copy(alpha = 0.2f)) { GpsGrabadora.pausar(context) }
                        EstadoGps.PAUSADO -> {
                            BotonAmpliado(if (en) "Resume" else "Seguir", Icons.Filled.PlayArrow, color) {
                                // When the end-wait reports that the session is not continuing,
                                // resuming calls seguirTrasLaSesion instead of the plain seguir.
                                if (g?.esperaFin?.sigue == false) GpsGrabadora.seguirTrasLaSesion(context)
                                else GpsGrabadora.seguir(context)
                            }
                            // The recording is ended first, and then the view is closed.
                            BotonAmpliado(if (en) "End" else "Terminar", Icons.Filled.Stop, Color(0xFFE5342B)) {
                                GpsGrabadora.terminar(context); cerrar()
                            }
                        }
                        // Once the recording is finished, the only action left is leaving the
                        // view.
                        EstadoGps.TERMINADO -> BotonAmpliado(if (en) "Back" else "Volver", Icons.Filled.CloseFullscreen, Color.White.copy(alpha = 0.2f), cerrar)
                    }
                }
            }
        }
        // Cuenta atrás a pantalla completa.
        if (cuentaAtras > 0) {
            // This is drawn after the Column inside the same BoxWithConstraints, so it sits on top
            // of all the content at 90% sport color. The number uses a fixed 160sp size and is not
            // scaled by escala.
            Box(Modifier.fillMaxSize().background(color.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                Text(cuentaAtras.toString(), color = Color.White, fontSize = 160.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * As a RowScope extension it can use weight(1f), so the buttons share the row equally. In PAUSADO,
 * Resume and End each take half. RoundedCornerShape(50) is 50 percent, which gives a pill shape at
 * the 64dp height.
 */
@Composable
private fun RowScope.BotonAmpliado(texto: String, icono: ImageVector, color: Color, alPulsar: () -> Unit) {
    Row(
        Modifier.weight(1f).height(64.dp).clip(RoundedCornerShape(50)).background(color).clickable(onClick = alPulsar),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icono, null, Modifier.size(26.dp), Color.White)
        // The leading spaces keep the label apart from the icon without a separate Spacer.
        Text("  $texto", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
