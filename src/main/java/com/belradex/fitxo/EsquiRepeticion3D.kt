/*
 * Shows a full-screen 3D replay of one ski day and lets the user record it as a shareable video.
 * EsquiRepeticionRuta reads the session id from the route, fetches and parses the day, and hands
 * it to EsquiRepeticion3D; until then it shows a spinner or an error with a retry.
 * EsquiRepeticion3D builds the replay script, shares one bridge (puente) between the 3D plan, the
 * page capability check and the video recorder, and draws the controls for the recorder's phase.
 * PanelVideoRepeticion renders that phase and sends Retry back to the same start action. Closing,
 * going back, tapping during a recording and leaving composition all cancel the recorder through
 * the bridge.
 */
package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

/**
 * La repetición 3D de un día de esquí a pantalla casi completa, con un botón
 * para grabarla en vídeo y compartirla.
 *
 * [dia] llega ya resuelto: esta pantalla no pide nada a la red.
 */
@Composable
fun EsquiRepeticion3D(dia: EsquiRepeticionLogica.Dia, cerrar: () -> Unit, video: EsquiRepeticionVideo? = null) {
    // Local shorthand that forwards each text and the current language flag to
    // EsquiPlano3DTextos.t.
    fun t(en: Boolean, s: String) = EsquiPlano3DTextos.t(en, s)

    val ctx = LocalContext.current
    // The language flag is read on every composition and is a key of the script and share-action
    // remembers, so a language change rebuilds both.
    val en = Idioma.en(ctx)
    // Si la estación no tiene plano 3D se usa el de Sierra Nevada; más abajo se avisa en vez de dibujar.
    val estacionId = dia.estacionId?.takeIf { EsquiPlano3DLogica.tienePlano3D(it) } ?: "sierra-nevada"
    // Read once when the screen first composes and kept; the same value feeds both the replay
    // script and the video options.
    val millas = remember { GpsGrabadora.millas(ctx) }
    // Keyed on the day and the language, so the script is rebuilt only when one of them changes;
    // when fecha yields null, orEmpty passes an empty date string instead.
    val js = remember(dia, en) {
        EsquiRepeticionLogica.js(
            dia,
            dia.estacion,
            EsquiRepeticionLogica.fecha(dia.inicio, en).orEmpty(),
            millas,
            EsquiRepeticionLogica.textos(en),
        )
    }
    // One bridge instance is passed to the plan view, the capability check, the recorder and every
    // cancel call, so all of them act on the same page.
    val puente = rememberEsquiPlano3DPuente()
    // Si quien llama pasa su propio grabador de vídeo, se usa ese.
    val rec = remember { video ?: EsquiRepeticionVideo() }
    // Coroutines started in this scope, including the recording started by rec.empezar, are
    // cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // ¿Sabe la página grabar el vídeo? Se pregunta a la WebView cuando el plano está listo.
    val hayVideo = remember { mutableStateOf(video != null) }
    // Restarts each time puente.listo changes but only queries once the page is ready and a
    // WebView exists. evaluateJavascript hands back the JSON form of the result, so a boolean true
    // arrives as the string "true"; "false" or "null" clears the flag, even when a caller-supplied
    // recorder had set it to true at the start.
    LaunchedEffect(puente.listo) {
        val v = puente.web ?: return@LaunchedEffect
        if (puente.listo) {
            v.evaluateJavascript("typeof window.fitxoVideoEnVivo === 'function'") { res ->
                hayVideo.value = res == "true"
            }
        }
    }
    // Leaving the screen for any reason stops an unfinished recording, using the same bridge the
    // page was drawn with.
    DisposableEffect(Unit) { onDispose { rec.cancelar(puente) } }
    // Al cerrar, con el botón o con atrás, se cancela antes la grabación en curso.
    val cerrarRepeticion = remember(rec, puente, cerrar) {
        { rec.cancelar(puente); cerrar() }
    }
    // The system back press runs the same cancel-then-close path as the Close button.
    BackHandler(onBack = cerrarRepeticion)
    // Starts a recording from the day's summary, the distance setting, the language and two logo
    // variants, named from the day's start. The failure panel reuses this same action as its Retry
    // button.
    val compartir = remember(dia, en, ctx, rec, puente, scope) {
        {
            rec.empezar(
                ctx, puente,
                EsquiRepeticionLogica.opcionesVideo(
                    dia.resumen,
                    millas,
                    en,
                    EsquiRepeticionVideo.logo(ctx, true),
                    EsquiRepeticionVideo.logo(ctx, false),
                ),
                EsquiRepeticionLogica.nombreVideo(dia.inicio),
                scope,
            )
        }
    }
    // Sitio abajo, por encima de la barra de navegación.
    val extraAbajo = WindowInsets.navigationBars.asPaddingValues()
        .calculateBottomPadding() + 80.dp
    // The outer box paints the background behind the system bars; the inner box keeps content
    // clear of the status bar and reserves extraAbajo at the bottom, for example 128dp with a 48dp
    // navigation bar.
    Box(Modifier.fillMaxSize().background(ESQUI_PLANO_3D_BRUMA)) {
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = extraAbajo),
        ) {
            // Uses the raw station id: a null id falls through to drawing the Sierra Nevada plan,
            // and only a known station without a 3D plan shows this notice instead.
            if (dia.estacionId != null && !EsquiPlano3DLogica.tienePlano3D(dia.estacionId)) {
                Text(
                    t(en, "La repetición en 3D es del plano de Sierra Nevada: este día es de otra estación."),
                    Modifier.align(Alignment.Center).padding(32.dp),
                    color = Tinta.grisTexto,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Only the end-of-pass message matters here; it tells the recorder whether the
                // pass finished well, and every other page message is ignored.
                PlanoEsqui3D(
                    Modifier.fillMaxSize(),
                    estacionId,
                    EsquiPlano3DModo.Repeticion(js),
                    puente = puente,
                    alMensaje = { m -> when (m) {
                        // La página avisa de cuándo termina la pasada grabada.
                        is EsquiPlano3DLogica.Mensaje.VideoFin -> rec.alAcabarLaPasada(m.ok)
                        else -> Unit
                    } },
                )
                // The spinner shows only while loading without an error; once the bridge reports
                // an error, the error text below replaces it.
                if (puente.cargando && puente.error == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colorHex("#1E7FD8"))
                    }
                }
                puente.error?.let {
                    // Si el plano no arranca, se muestra el error que da el puente.
                    Text(
                        it,
                        Modifier.align(Alignment.Center).padding(32.dp),
                        color = Tinta.mal,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Mientras se graba, tocar en cualquier parte cancela.
            if (rec.ocupado) {
                // An invisible, ripple-free layer over the whole padded area. It is drawn after
                // the plan, so it catches taps before the plan does, and it replaces the close row
                // while recording.
                Box(
                    Modifier.fillMaxSize().clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(rec, puente) { { rec.cancelar(puente) } },
                    ),
                )
            } else {
                // Close sits at the start and the weighted spacer pushes the video button to the
                // far end.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    EsquiPlano3DBotonCerrar(t(en, "Cerrar"), true, cerrarRepeticion)
                    Spacer(Modifier.weight(1f))
                    // El botón de vídeo solo sale parado y cuando hay con qué grabar.
                    if (
                        rec.fase == EsquiRepeticionVideo.Fase.Parado &&
                        hayVideo.value &&
                        (puente.listo || video != null)
                    ) {
                        // The caller's recorder can bring the button up before the page is ready,
                        // because hayVideo starts true in that case; it disappears once the page
                        // check returns anything but "true".
                        Row(
                            Modifier
                                .padding(top = 8.dp, end = 14.dp)
                                .height(44.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(0.45f))
                                .clickable(onClick = compartir)
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Icon(
                                Icons.Filled.Share,
                                contentDescription = t(en, "Hacer un vídeo para compartir"),
                                modifier = Modifier.size(18.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                t(en, "Vídeo"),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // El panel sale en todas las fases menos parado y grabando.
            if (
                rec.fase != EsquiRepeticionVideo.Fase.Parado &&
                rec.fase != EsquiRepeticionVideo.Fase.Grabando
            ) {
                // Aligned to the bottom of the padded box, so the panel stays above the reserved
                // navigation-bar space.
                Box(Modifier.align(Alignment.BottomCenter).padding(horizontal = 14.dp, vertical = 8.dp)) {
                    PanelVideoRepeticion(rec, en, puente, compartir)
                }
            }
        }
    }
}

/**
 * El panel del vídeo de la repetición según su fase: preparando, listo para
 * compartir o fallo.
 */
@Composable
private fun PanelVideoRepeticion(
    rec: EsquiRepeticionVideo,
    en: Boolean,
    puente: EsquiPlano3DPuente,
    reintentar: () -> Unit,
) {
    fun t(en: Boolean, s: String) = EsquiPlano3DTextos.t(en, s)

    val ctx = LocalContext.current
    // Accent colour shared by the recording dot, the share button and the Retry label.
    val rojo = Color(0xFFFF5A1F)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.Black.copy(0.72f))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Binding the phase to f lets the Listo and Fallo branches read their file and text. Any
        // phase not matched here draws an empty panel, though the caller hides the panel in Parado
        // and Grabando anyway.
        when (val f = rec.fase) {
            EsquiRepeticionVideo.Fase.Preparando -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(
                        Icons.Filled.FiberManualRecord,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = rojo,
                    )
                    Text(
                        t(en, "Grabando la repetición en vídeo"),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    t(en, "Unos 30 segundos. Para cancelar, toca la pantalla."),
                    color = Color.White.copy(0.8f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            is EsquiRepeticionVideo.Fase.Listo -> {
                Text(
                    t(en, "Tu vídeo está listo"),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The click lambda is keyed on the phase instance, so a new file from a later
                // recording gets a fresh lambda and shares that file rather than an old one.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(50))
                        .background(rojo)
                        .clickable(
                            onClick = remember(ctx, f, en) {
                                { EsquiRepeticionVideo.compartir(ctx, f.fichero, en) }
                            },
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text(t(en, "Compartir el vídeo"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    t(en, "En la hoja de compartir salen Instagram, WhatsApp y «Guardar», para tenerlo en tu galería."),
                    color = Color.White.copy(0.75f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // Delegates to rec.hecho; which phase the panel moves to next is up to the
                // recorder.
                TextButton(onClick = remember(rec) { { rec.hecho() } }) {
                    Text(t(en, "Hecho"), color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }
            is EsquiRepeticionVideo.Fase.Fallo -> {
                Text(f.texto, color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    // Runs the caller's share action, starting a new recording with the same
                    // options as the first.
                    TextButton(onClick = reintentar) {
                        Text(t(en, "Reintentar"), color = rojo, fontWeight = FontWeight.Bold)
                    }
                    // Cancels the recording through the bridge but leaves the replay screen open.
                    TextButton(onClick = remember(rec, puente) { { rec.cancelar(puente) } }) {
                        Text(t(en, "Cerrar"), color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * La repetición abierta desde una ruta: carga del servidor el día de la
 * sesión que indica el parámetro `sesion` y, al tenerlo, muestra la repetición.
 */
@Composable
fun EsquiRepeticionRuta(ruta: String, nav: Navegador) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    // A route without a sesion parameter gives an empty id, which the effect below reports as a
    // day with no route, without calling the server.
    val id = remember(ruta) { EsquiPlano3DLogica.parametros(ruta)["sesion"] ?: "" }
    // Both states are keyed on the id, so opening a different session starts again from loading
    // with nothing loaded.
    var dia by remember(id) { mutableStateOf<EsquiRepeticionLogica.Dia?>(null) }
    var fallo by remember(id) { mutableStateOf<String?>(null) }
    // Cada reintento cambia la clave y vuelve a lanzar la carga.
    var intento by remember { mutableIntStateOf(0) }
    // Re-runs when the id changes or when Retry bumps intento, even if the id is the same.
    LaunchedEffect(id, intento) {
        if (id.isEmpty()) {
            fallo = EsquiPlano3DTextos.t(en, "Este día no tiene ruta que repetir.")
            return@LaunchedEffect
        }
        try {
            // The id is URL-encoded as UTF-8 so characters such as & or spaces can't break the
            // query; a response that dia can't turn into a day yields null.
            val d = EsquiRepeticionLogica.dia(Red.get("api/movil/sesion?id=" + URLEncoder.encode(id, "UTF-8")))
            if (d == null) {
                fallo = EsquiPlano3DTextos.t(en, "Este día no tiene ruta que repetir.")
            } else {
                dia = d
                fallo = null
            }
        } catch (e: Exception) {
            // The exception's own message is shown as is; the translated fallback is used only
            // when that message is null.
            fallo = e.message ?: EsquiPlano3DTextos.t(en, "No he podido cargar el día.")
        }
    }
    // Once a day is loaded the whole screen becomes the replay, closed via nav.atras and recorded
    // with a default recorder since none is passed.
    val d = dia
    if (d != null) {
        EsquiRepeticion3D(d, nav.atras)
        return
    }
    FondoNieve {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val f = fallo
            // A null failure means loading, both on first entry and right after a retry.
            if (f == null) {
                CircularProgressIndicator(color = colorHex("#1E7FD8"))
            } else {
                Text(
                    f,
                    Modifier.fillMaxWidth(),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                // Clearing the failure first brings the spinner back while the new attempt runs;
                // incrementing intento then relaunches the loading effect.
                TextButton(onClick = { fallo = null; intento++ }) {
                    Text(EsquiPlano3DTextos.t(en, "Reintentar"), fontWeight = FontWeight.SemiBold)
                }
                // Leaves the screen without retrying, using the same back action the replay uses
                // to close.
                TextButton(onClick = nav.atras) {
                    Text(EsquiPlano3DTextos.t(en, "Volver"))
                }
            }
        }
    }
}
