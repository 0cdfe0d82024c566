/*
 * Draws the Vitalidad tab of the health screen in Compose: an animated battery gauge, a daily "how
 * do you feel" check-in, a summary with a grid of axis cards, a next-step card, a "how it is
 * calculated" row and a scrollable index sheet, all filled from JsonObject data. Tapping a face or
 * a reason first writes local MutableState, which overrides the value read from the data so the
 * card responds at once, and then starts a save in a coroutine. Two SaludVitalidadContenido
 * overloads share the building blocks BotonCara, MotivoRegular, tituloSensacion and HojaIndice.
 * The first reads everything from one JsonObject and calls recargar after saving; the second takes
 * today's values as parameters and hands each save to onGuardar.
 */
package com.belradex.fitxo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// MARK: - Registro de caras
// Al registrar solo se ofrecen "Regular · Normal · Bien"; CARAS_TODAS conserva los cinco niveles (1…5).

private val CARAS: List<Pair<Int, String>> = listOf(2 to "Regular", 3 to "Normal", 4 to "Bien")
/**
 * Lookup used only by tituloSensacion. A level that is null or outside 1..5 finds no entry, and
 * the title then falls back to the question.
 */
private val CARAS_TODAS: Map<Int, String> = mapOf(1 to "Fatal", 2 to "Regular", 3 to "Normal", 4 to "Bien", 5 to "Genial")

/**
 * The order of this list sets the order of the reason cards in MotivoRegular. Each id is compared
 * with the stored reason, both to mark the active card and to add the short label in
 * tituloSensacion.
 */
private val MOTIVOS: List<Motivo> = listOf(
    Motivo("enfermo",   "Enfermo",   "enfermo",   "thermometer.medium", Color(0xFFFF765E)),
    Motivo("cansado",   "Cansado",   "cansado",   "battery.25",         Color(0xFFFFAA33)),
    Motivo("lesionado", "Lesionado", "lesionado", "bandage.fill",       Color(0xFFFF6B8A)),
)

// MARK: - Batería
// Batería vertical que se llena hasta el porcentaje; con «desdeCero» arranca vacía y se anima hasta
// su nivel. Debajo va la etiqueta traducida.

@Composable
fun SaludBateria(porcentaje: Int?, etiqueta: String, desdeCero: Boolean = true) {
    // Keyed on porcentaje, so the palette is rebuilt only when the percentage changes, not on
    // every recomposition.
    val bat = remember(porcentaje) { TonosBateria(porcentaje) }
    // Clamps the input and maps it to a 0..1 fill fraction. For example, 150 becomes 1.0, 37
    // becomes 0.37, and a null percentage counts as an empty 0.
    val meta = (porcentaje?.coerceIn(0, 100) ?: 0) / 100f

    // Con «desdeCero» arranca vacía y el efecto la lleva a su nivel.
    var lleno by remember(porcentaje) { mutableStateOf(if (desdeCero) 0f else meta) }
    // Runs after the first composition for each porcentaje. Because lleno may start at 0, this
    // later assignment is what gives animateFloatAsState a new target and makes it animate upward;
    // if lleno were set to meta directly, nothing would move.
    LaunchedEffect(porcentaje) { lleno = meta }

    // The animated value starts at lleno's first value and follows each change over 1.3 s. When
    // porcentaje changes with desdeCero, lleno is reset to 0 and then set back to meta, and the
    // running animation is retargeted each time.
    val llenado by animateFloatAsState(
        targetValue = lleno,
        animationSpec = tween(durationMillis = 1300),
        label = "bateria",
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Altura reservada para la batería y su halo.
        Box(
            modifier = Modifier.fillMaxWidth().height(268.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Halo radial de fondo.
            Box(
                Modifier
                    .requiredSize(401.dp, 306.dp)
                    .offset(y = 6.dp)
                    .background(
                        Brush.radialGradient(
                            colorStops = arrayOf(
                                0f to bat.halo.copy(alpha = bat.fuerzaHalo),
                                0.45f to bat.halo.copy(alpha = bat.fuerzaHalo * 0.55f),
                                1f to bat.halo.copy(alpha = 0f),
                            ),
                        ),
                    ),
            )
            // Stacks the cap above the body. The body's -2 dp offset draws it slightly over the
            // bottom of the cap, so no gap shows between them.
            Column(
                modifier = Modifier.padding(top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Terminal (capuchón): 48×18, esquinas 6.5, degradado vertical hasta el blanco, sin sombra.
                val formaCapuchon = RoundedCornerShape(6.5.dp)
                // The clip comes before the background, so the gradient follows the rounded
                // corners; the border is then drawn on the same shape on top.
                Box(
                    modifier = Modifier
                        .size(width = 48.dp, height = 18.dp)
                        .clip(formaCapuchon)
                        .background(
                            Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to bat.taponHondo.copy(alpha = 0.90f),
                                    0.42f to bat.bordeClaro.copy(alpha = 0.95f),
                                    1f to Color.White.copy(alpha = 0.90f),
                                ),
                            ),
                        )
                        .border(1.6.dp, bat.borde, formaCapuchon),
                    contentAlignment = Alignment.Center,
                ) {
                    // A thin white highlight strip that sits 3 dp above the centre of the 18 dp
                    // cap.
                    Box(
                        Modifier
                            .offset(y = (-3).dp)
                            .size(26.dp, 2.2.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.8f)),
                    )
                }
                // Cuerpo con sombra suave: vidrio, líquido con onda, reflejos, contorno y marco blanco.
                val formaCuerpo = RoundedCornerShape(26.dp)
                // Only the shadow is applied here, with clip = false, so the soft shadow can
                // spread outside the body. The Canvas inside does all of the drawing.
                Box(
                    modifier = Modifier
                        .offset(y = (-2).dp)
                        .size(width = 141.dp, height = 225.dp)
                        .shadow(10.dp, formaCuerpo, clip = false,
                            ambientColor = bat.borde.copy(alpha = 0.30f),
                            spotColor = bat.borde.copy(alpha = 0.30f)),
                    contentAlignment = Alignment.TopCenter,
                ) {
                // Draws in layers, in this order: outer base, glass, clipped liquid, reflections,
                // contour and inner frame. Each later layer covers the earlier ones, so changing
                // the order changes what is visible.
                Canvas(modifier = Modifier.size(width = 141.dp, height = 225.dp)) {
                    // The glass inset. The glass corner radius is rCuerpo − m, so its curve stays
                    // parallel to the outer body.
                    val m = 6.5.dp.toPx()
                    // The liquid stops this far above the bottom of the canvas. The glass itself
                    // reaches down to size.height − m, so a strip of empty glass always shows
                    // below the liquid.
                    val aire = 9.dp.toPx()          // margen inferior libre bajo el líquido
                    val rCuerpo = 26.dp.toPx()
                    // 1 · Base exterior bajo todo el cuerpo.
                    drawRoundRect(
                        color = bat.bordeClaro.copy(alpha = 0.75f),
                        topLeft = Offset(0f, 0f),
                        size = size,
                        cornerRadius = CornerRadius(rCuerpo, rCuerpo),
                    )
                    // 2 · El vidrio, con inset m respecto a la base.
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xEBF0F9F6), Color(0xEBE2F1EC)),
                        ),
                        topLeft = Offset(m, m),
                        size = Size(size.width - 2 * m, size.height - 2 * m),
                        cornerRadius = CornerRadius(rCuerpo - m, rCuerpo - m),
                    )
                    // 3 · Líquido recortado al vidrio, con una onda en la superficie.
                    val vidrio = Path().apply {
                        // The clip path has the same top and sides as the glass but ends at
                        // size.height − aire. Anything drawn inside it, including the white side
                        // shading, can never spill past the glass edges.
                        addRoundRect(
                            RoundRect(
                                m, m, size.width - m, size.height - aire,
                                CornerRadius(rCuerpo - m, rCuerpo - m),
                            ),
                        )
                    }
                    // Everything drawn in this block is cut to the vidrio path.
                    clipPath(vidrio) {
                        // Bottom of the liquid area in pixels. On the 225 dp canvas this is 216 dp
                        // from the top.
                        val fondo = size.height - aire
                        // Height the liquid can fill: 216 − 6.5 = 209.5 dp on this canvas.
                        val alto = fondo - m
                        // Guards against animation overshoot: values outside 0..1 are clamped
                        // before they move the surface.
                        val nivel = llenado.coerceIn(0f, 1f)
                        // Below 0.1 % nothing is drawn, so an empty battery shows no stray wave
                        // line along the bottom.
                        if (nivel > 0.001f) {
                            // La onda se aplana al acercarse a vacío o a lleno.
                            val amplitud = min((exp(-3.181818f) * 3.4f + 0.8f).dp.toPx(), min(nivel, 1 - nivel) * alto)
                            // Baseline of the surface, measured from the top. For example, at
                            // nivel 0.5 it is 216 − 209.5 × 0.5 ≈ 111 dp; at nivel 1 it reaches
                            // the top of the glass at 6.5 dp.
                            val ola = fondo - alto * nivel
                            val linea = Path()
                            val relleno = Path()
                            // Samples the sine at 29 evenly spaced points across the inner width,
                            // from x = m to x = width − m. The same points build both the open
                            // stroke path and the closed fill path.
                            for (i in 0..28) {
                                val t = i / 28f
                                val x = (size.width - 2 * m) * t + m
                                // One full sine period spans the width (t runs from 0 to 1). The
                                // wave height is bounded by amplitud; near empty or full, the
                                // min(nivel, 1 − nivel) × alto term shrinks it. For example, at
                                // nivel 0.01 it is at most 0.01 × 209.5 ≈ 2.1 dp, which keeps the
                                // crest inside the glass.
                                val y = sin(t * 2 * PI + 16.8).toFloat() * amplitud + ola
                                if (i == 0) {
                                    linea.moveTo(x, y)
                                    relleno.moveTo(x, y)
                                } else {
                                    linea.lineTo(x, y)
                                    relleno.lineTo(x, y)
                                }
                            }
                            // Closes the fill down to the two bottom corners at fondo, so the area
                            // under the wave is filled to the bottom of the clip.
                            relleno.lineTo(size.width - m, fondo)
                            relleno.lineTo(m, fondo)
                            relleno.close()
                            // The vertical gradient runs from the wave baseline to the bottom, so
                            // the colour stops move with the fill level instead of staying fixed
                            // to the canvas.
                            drawPath(relleno, Brush.verticalGradient(bat.liquido, startY = ola, endY = fondo))
                            // The second pass adds white shading at the left and right edges over
                            // the same fill path, and leaves the middle 60 % untouched.
                            drawPath(
                                relleno,
                                Brush.horizontalGradient(
                                    colorStops = arrayOf(
                                        0f to Color.White.copy(alpha = 0.42f),
                                        0.20f to Color.Transparent,
                                        0.80f to Color.Transparent,
                                        1f to Color.White.copy(alpha = 0.32f),
                                    ),
                                ),
                            )
                            // The surface line is stroked last, so it covers the top edge of the
                            // fill.
                            drawPath(
                                path = linea,
                                color = bat.superficie,
                                style = Stroke(width = 3.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                    // Reflejos: barra alta a la izquierda, barrita a la derecha y barra corta arriba.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.8f),
                        topLeft = Offset(3.dp.toPx() + m, size.height * 0.14f),
                        size = Size(6.dp.toPx(), size.height * 0.72f),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                    // Right-side reflection, placed 6.5 dp inside the glass edge and running over
                    // the middle 60 % of the height.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.55f),
                        topLeft = Offset(size.width - m - 6.5.dp.toPx(), size.height * 0.2f),
                        size = Size(3.dp.toPx(), size.height * 0.6f),
                        cornerRadius = CornerRadius(1.5.dp.toPx()),
                    )
                    // Short top reflection: half the width, centred, 2.5 dp below the glass inset.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.8f),
                        topLeft = Offset(size.width * 0.25f, m + 2.5.dp.toPx()),
                        size = Size(size.width * 0.50f, 3.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx()),
                    )
                    // Contorno con degradado vertical claro-oscuro-claro
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(bat.bordeClaro, bat.borde, bat.borde, bat.bordeClaro),
                        ),
                        topLeft = Offset(1.3.dp.toPx(), 1.3.dp.toPx()),
                        size = Size(size.width - 2.6f.dp.toPx(), size.height - 2.6f.dp.toPx()),
                        cornerRadius = CornerRadius(rCuerpo),
                        style = Stroke(width = 2.6f.dp.toPx()),
                    )
                    // Marco blanco interior
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.7f),
                        topLeft = Offset(4.2f.dp.toPx(), 4.2f.dp.toPx()),
                        size = Size(size.width - 8.4f.dp.toPx(), size.height - 8.4f.dp.toPx()),
                        cornerRadius = CornerRadius(rCuerpo - 4.2f.dp.toPx()),
                        style = Stroke(width = 1.1f.dp.toPx()),
                    )
                }
                // Número + %: más pequeño con tres cifras; el relleno superior centra la cifra a 0.63 de
                // la altura del cuerpo.
                val texto = porcentaje?.coerceIn(0, 100)?.toString() ?: "—"
                // Three characters, as in "100", use the smaller 50 size so the number fits the
                // 141 dp body. Shorter strings, including "—" for null, use 62.
                val alturaNum = if (texto.length >= 3) 50f else 62f
                // This Row sits inside the body Box, which is aligned TopCenter, so the padding is
                // measured from the top of the body. It puts the text centre at 0.63 × 225 =
                // 141.75 dp, using 1.2 × font size as the line height. For 62 the padding is
                // 141.75 − 37.2 = 104.55 dp; for 50 it is 141.75 − 30 = 111.75 dp.
                Row(
                    modifier = Modifier.padding(
                        top = 225.dp * 0.63f - (1.2f * alturaNum / 2).dp,
                    ),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = texto,
                        color = Color.Black,
                        fontSize = alturaNum.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // The percent sign appears only for a real value; the "—" placeholder stands
                    // alone. The sign is 0.68 × the number size (42.16 sp for 62) and is lifted by
                    // 0.1 × the size (6.2 dp) to line up with the digits on the bottom-aligned
                    // Row.
                    if (porcentaje != null) {
                        Text(
                            text = "%",
                            modifier = Modifier.padding(bottom = (alturaNum * 0.1f).dp),
                            color = Color.Black,
                            fontSize = (0.68f * alturaNum).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                }
            }
        }

        // The label under the battery is translated and kept to one line, with an ellipsis if it
        // is too long.
        Text(
            text = trS(etiqueta),
            color = Color(0xFF1F2D5A),
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Pestaña Vitalidad en Salud: resumen, ejes, check-in de cómo te sientes y la
 *  explicación de cómo se calcula la Recuperación. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaludVitalidadContenido(
    b: JsonObject,
    abrir: (String) -> Unit,
    recargar: suspend () -> Unit
) {
    // The scope ends with this composable, so a save still running when the tab leaves composition
    // is cancelled together with it.
    val scope = rememberCoroutineScope()
    val sensacion = b.o("sensacion")
    // Estado del check-in. Se resetea al cambiar b (p. ej. tras recargar).
    val elegido = remember(b) { mutableStateOf<Int?>(null) }
    val motivo = remember(b) { mutableStateOf<String?>(null) }
    val editando = remember(b) { mutableStateOf(false) }
    // Not keyed on b, unlike the check-in state above. Whether the sheet or the explanation is
    // open therefore survives a reload.
    val indicadores = remember { mutableStateOf(false) }
    val calculo = remember { mutableStateOf(false) }

    // A face tapped on this screen wins over the stored value. Before any tap, the stored value is
    // used, converted with toInt.
    val valor = elegido.value ?: sensacion?.d("valor")?.toInt()
    val mot = motivo.value ?: sensacion?.s("motivo")
    // Si info trae un objeto `valor`, se usa ese; si no, info entero.
    val info = b.o("info")?.let { it.o("valor") ?: it }

    // Guarda el valor y el motivo, y recarga.
    val guardar: (Int, String) -> Unit = { v, m -> guardarYRecargar(scope, recargar, v, m) }
    // Recibe el valor 1–5 elegido.
    val cerrarEdicion: (Int) -> Unit = { m ->
        cerrarEdicionEntero(guardar, elegido, motivo, editando, m)
    }
    // Recibe el motivo elegido.
    val editarNota: (String) -> Unit = { m ->
        editarNota(valor, guardar, editando, motivo, m)
    }
    // With no nota, the explanation starts with the two line breaks and then the formula.
    val nota = b.s("nota").orEmpty()
    val formula = trS("Tu Recuperación combina un 70 % de lo que mide el reloj y un 30 % de cómo te sientes.")

    val resumen = b.o("resumen")
    // When there is a resumen, the page shows the summary, the axis grid, the optional next step,
    // the check-in and the calculation row. Otherwise it shows the check-in with the formula, a
    // plain list of axes, and the calculation row.
    if (resumen != null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            TarjetaResumen(
                titulo = resumen.s("titular").orEmpty(),
                texto = resumen.s("texto").orEmpty(),
                abrirAyuda = if (info != null) ({ indicadores.value = true }) else null
            )
            // ejes is passed to the grid; each card's tap calls abrir with that card's ruta.
            RejillaEjes(b.objs("ejes"), abrir)
            b.o("paso")?.let { ProximoPaso(it, abrir) }
            // Uses the compact 12 dp padding; the formula is not shown in this card because it is
            // part of the calculation text below.
            SaludTarjetaLimpia(padding = 12.dp) { contenidoEditable(valor, mot, sensacion, editarNota, cerrarEdicion, motivo, editando) }
            // Through Calculo, this becomes CalculoFila(subtitulo = text, expandido =
            // calculo.value, destacado = true, abreModal = info != null). When info exists, the
            // row shows a right chevron and opens the sheet. When it does not, each tap flips
            // calculo and shows or hides the text inline.
            Calculo(true, info != null, calculo.value, nota + "\n\n" + formula) {
                if (info != null) indicadores.value = true else calculo.value = !calculo.value
            }
        }
    } else {
        // The layout used when there is no summary. The check-in card also shows the formula here,
        // so the calculation row below carries only nota.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            SaludTarjetaLimpia { contenidoSinResumen(valor, mot, sensacion, editarNota, formula, cerrarEdicion, motivo, editando) }
            SaludTarjetaLimpia {
                Text(
                    trS("TUS EJES"),
                    color = TonoSalud.gris,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp
                )
                // One tappable row per axis. A row with no ruta still takes the tap but calls
                // nothing.
                for (eje in b.objs("ejes")) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { eje.s("ruta")?.let { abrir(it) } }
                            .padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(colorSalud(eje.s("color")), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                iconoSalud(eje.s("sf")),
                                contentDescription = null,
                                modifier = Modifier.size(17.dp),
                                tint = Color.White
                            )
                        }
                        // A null score hides the " · score" suffix and greys out the name.
                        val score = eje.d("score")?.toInt()
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                score?.let { "${eje.s("nombre")} · $it" } ?: eje.s("nombre").orEmpty(),
                                color = if (score == null) TonoSalud.gris else TonoSalud.tinta,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                eje.s("resumen").orEmpty(),
                                color = TonoSalud.gris,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Icon(
                            Icons.Filled.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = TonoSalud.flecha
                        )
                    }
                }
            }
            // compacta and mostrarBoton are both false here, so the row is always an inline toggle
            // with a down arrow, and no sheet opens from it.
            Calculo(false, false, calculo.value, nota, { calculo.value = !calculo.value })
        }
    }

    // Both conditions are needed: indicadores can stay true from earlier while a reload has
    // removed info, and in that case no sheet is shown.
    if (indicadores.value && info != null) {
        val estado = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        ModalBottomSheet(onDismissRequest = { indicadores.value = false }, sheetState = estado, containerColor = TonoSalud.fondoCristal) {
            HojaIndice(info) { indicadores.value = false }
        }
    }
}

// Guarda la sensación y, hecho o no, recarga la Salud.
private fun guardarYRecargar(scope: CoroutineScope, recargar: suspend () -> Unit, v: Int, m: String) {
    // Starts the save without blocking the tap handler; the caller returns at once and the UI
    // already shows the local choice.
    scope.launch { guardarSensacion(v, m, recargar) }
}

// Una cara elegida: queda marcada, sin motivo ni escritura, y se guarda sin motivo.
private fun cerrarEdicionEntero(
    guardar: (Int, String) -> Unit, elegido: MutableState<Int?>, motivo: MutableState<String?>,
    editando: MutableState<Boolean>, v: Int,
) {
    elegido.value = v
    motivo.value = null
    editando.value = false
    // A face chosen on its own is saved with an empty reason string.
    guardar(v, "")
}

// Un motivo elegido queda como actual; el vacío («Saltar») cierra la pregunta. Se guarda con la cara
// de ahora, o con 2 si aún no hay ninguna.
private fun editarNota(
    valor: Int?, guardar: (Int, String) -> Unit, editando: MutableState<Boolean>,
    motivo: MutableState<String?>, m: String,
) {
    // An empty id comes from "Saltar": it sets editando, which hides the skip link, and leaves any
    // reason as it was. A real id replaces the local reason. Either way a save follows, so
    // skipping is stored as well.
    if (m == "") editando.value = true else motivo.value = m
    // The reason is saved together with the current face.
    guardar(valor ?: 2, m)
}

// Tarjeta del check-in: título, las caras y, en las bajas, el motivo.
@Composable
private fun ColumnScope.contenidoEditable(
    valor: Int?, mot: String?, sensacion: JsonObject?, editarNota: (String) -> Unit,
    cerrarEdicion: (Int) -> Unit, motivo: MutableState<String?>, editando: MutableState<Boolean>,
) {
    Text(tituloSensacion(valor, mot), color = TonoSalud.tinta, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only levels 2, 3 and 4 are offered, whatever the stored value is. A stored 1 or 5 leaves
        // all three buttons dimmed, because none of them matches.
        CARAS.forEach { (n, e) -> BotonCara(n, trS(e), valor, Modifier.weight(1f)) { cerrarEdicion(n) } }
    }
    // seleccionado is the effective reason (local or stored) and decides which reason card is
    // highlighted. respuesta is only the reason picked on this screen, so the skip link and the
    // tip stay visible until a local choice is made.
    MotivoRegular(valor, mot ?: "", motivo.value, editando.value, sensacion, editarNota)
}

// Sin resumen: el mismo check-in con la fórmula debajo.
@Composable
private fun ColumnScope.contenidoSinResumen(
    valor: Int?, mot: String?, sensacion: JsonObject?, editarNota: (String) -> Unit, formula: String,
    cerrarEdicion: (Int) -> Unit, motivo: MutableState<String?>, editando: MutableState<Boolean>,
) {
    contenidoEditable(valor, mot, sensacion, editarNota, cerrarEdicion, motivo, editando)
    // This call is a ColumnScope extension, so the formula stacks inside the same card below the
    // check-in.
    Text(formula, color = TonoSalud.gris, fontSize = 12.5.sp)
}

@Composable
private fun TarjetaResumen(
    titulo: String,
    texto: String,
    abrirAyuda: (() -> Unit)?
) {
    SaludTarjetaLimpia {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    titulo,
                    Modifier.weight(1f),
                    color = TonoSalud.tinta,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.2).sp
                )
                // The info button is only shown when there is something to open
                abrirAyuda?.let {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .clickable(onClick = it),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Outlined.Info,
                            null,
                            Modifier.size(24.dp),
                            tint = TonoVitalidad.hondo
                        )
                    }
                }
            }
            // An empty text leaves no blank line under the title, and longer text is cut at two
            // lines.
            if (texto.isNotEmpty()) {
                Text(
                    texto,
                    color = TonoVitalidad.pizarra,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun RejillaEjes(
    ejes: List<JsonObject>,
    abrirDetalle: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two axis cards per row; an odd last card is paired with an empty spacer
        for (indice in ejes.indices step 2) {
            // For example, five axes give rows (0, 1), (2, 3) and (4 + spacer). The spacer takes
            // the second weight, so the last card keeps half the width instead of stretching. An
            // empty list draws no rows.
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top
            ) {
                TarjetaEje(ejes[indice], Modifier.weight(1f), abrirDetalle)
                // The elvis covers only a missing second card; TarjetaEje returns Unit, so a drawn
                // card never also adds the spacer.
                ejes.getOrNull(indice + 1)?.let { eje ->
                    TarjetaEje(eje, Modifier.weight(1f), abrirDetalle)
                } ?: Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TarjetaEje(
    item: JsonObject, modifier: Modifier,
    onClick: (String) -> Unit,
) {
    // With no score the card stays white and shows "—". For example, 49 turns it pink and 50 does
    // not.
    val score = item.d("score")?.toInt()
    // A score below 50 highlights the card in pink
    val roja = score != null && score < 50
    val forma = RoundedCornerShape(16.dp)
    // Modifier order matters: the shadow is drawn outside the clip, and the padding comes after
    // clickable, so the whole card, padding included, responds to taps.
    Row(
        modifier = modifier
            .shadow(2.dp, forma, ambientColor = Color(0x10000000), spotColor = Color(0x10000000))
            .clip(forma)
            .background(if (roja) TonoVitalidad.rosa else Color.White)
            .border(0.6.dp, if (roja) TonoVitalidad.rosaBorde else TonoSalud.borde, forma)
            .clickable { item.s("ruta")?.let(onClick) }
            .padding(start = 10.dp, top = 11.dp, end = 8.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(44.dp)
                .background(if (roja) TonoVitalidad.rosaCirculo else TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                iconoSalud(item.s("sf")),
                null,
                Modifier.size(22.dp),
                tint = if (roja) TonoVitalidad.corazon else TonoVitalidad.hondo
            )
        }
        Column(horizontalAlignment = Alignment.Start) {
            TextoAjustado(
                item.s("nombre") ?: "",
                13.5f,
                0.85f,
                color = TonoSalud.tinta,
                weight = FontWeight.SemiBold
            )
            // The colour comes from TonoVitalidad.nota, which receives the same possibly-null
            // score.
            Text(
                score?.toString() ?: "—",
                color = TonoVitalidad.nota(score),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // The third line prefers dato, falls back to resumen, and shows an empty string when
            // both are missing.
            TextoAjustado(
                item.s("dato") ?: item.s("resumen") ?: "",
                14f,
                0.75f,
                color = TonoVitalidad.pizarra
            )
        }
    }
}

// Draws the "next step" card: its tap action, its icon or heart-rate view and its texts.
@Composable
private fun ProximoPaso(paso: JsonObject, onRuta: (String) -> Unit) {
    val forma = RoundedCornerShape(16.dp)
    // A card with its own label shows a larger, longer body text
    val trayHacer = s(paso, "rotulo") != null
    // The whole card is tappable. When ruta is missing the tap does nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Brush.horizontalGradient(listOf(Color.White, TonoVitalidad.fondoPaso)))
            .border(1.3.dp, TonoVitalidad.bordePaso, forma)
            .clickable { s(paso, "ruta")?.let(onRuta) }
            .padding(start = 13.dp, top = 11.dp, end = 12.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(50.dp).background(TonoVitalidad.menta, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Only the "cardio" axis gets the drawn heart-and-pulse mark; every other axis uses
            // the icon looked up from sf.
            if (s(paso, "eje") == "cardio") {
                CorazonPulso()
            } else {
                Icon(
                    iconoSalud(s(paso, "sf")), null,
                    Modifier.size(26.dp), tint = TonoVitalidad.hondo
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A missing rotulo shows the translated default heading; a present rotulo also
            // switches the body text below to the larger, four-line style.
            Text(
                s(paso, "rotulo") ?: trS("TU PRÓXIMO PASO"),
                color = TonoVitalidad.pizarra, fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp
            )
            Text(
                s(paso, "titulo") ?: "",
                color = TonoSalud.tinta, fontSize = 16.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Without rotulo the body is cut to one line at 13 sp; with it, up to four lines at
            // 13.5 sp.
            Text(
                s(paso, "texto") ?: "",
                color = TonoVitalidad.pizarra, fontSize = if (trayHacer) 13.5.sp else 13.sp,
                lineHeight = 18.sp,
                maxLines = if (trayHacer) 4 else 1, overflow = TextOverflow.Ellipsis
            )
        }
        Box(
            Modifier.size(35.dp).background(TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.ChevronRight, null, Modifier.size(22.dp), tint = TonoVitalidad.hondo) }
    }
}

@Composable
private fun CorazonPulso() {
    Canvas(Modifier.size(30.dp, 27.dp)) {
        // Turns fractions of the canvas into pixels, so the shape scales with the 30 × 27 dp size.
        fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)
        fun corazonCubic(path: Path, c1: Offset, c2: Offset, punto: Offset) =
            path.cubicTo(c1.x, c1.y, c2.x, c2.y, punto.x, punto.y)
        // Four cubic curves go from the bottom tip at (.50, .93) up the left lobe to the top notch
        // at (.50, .18), then mirror down the right lobe. Each control point on the right is the
        // left one reflected around x = .5.
        val corazon = Path().apply {
            val inicio = p(.50f, .93f)
            moveTo(inicio.x, inicio.y)
            corazonCubic(this, p(.30f, .76f), p(.04f, .60f), p(.04f, .36f))
            corazonCubic(this, p(.04f, .04f), p(.40f, .00f), p(.50f, .18f))
            corazonCubic(this, p(.60f, .00f), p(.96f, .04f), p(.96f, .36f))
            corazonCubic(this, p(.96f, .60f), p(.70f, .76f), p(.50f, .93f))
            close()
        }
        // The pulse line is added to the heart path so both are stroked together.
        val pulso = listOf(p(.17f, .52f), p(.37f, .52f), p(.45f, .34f), p(.54f, .72f),
            p(.61f, .46f), p(.66f, .52f), p(.83f, .52f))
        // The first point calls moveTo, which starts a separate subpath; without it a line would
        // join the heart's tip to the pulse. The pulse runs along y = .52, rises to .34 and drops
        // to .72.
        pulso.forEachIndexed { i, punto -> if (i == 0) corazon.moveTo(punto.x, punto.y) else corazon.lineTo(punto.x, punto.y) }
        // One stroke with round caps and joins draws both the heart outline and the pulse line.
        drawPath(corazon, TonoVitalidad.hondo, style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
@Composable private fun BotonCara(nivel: Int, etiqueta: String, seleccionado: Int?, modifier: Modifier, onClick: () -> Unit) {
    // Each button compares its own level with the current selection.
    val activo = seleccionado == nivel
    val forma = RoundedCornerShape(10.dp)
    val color = if (activo) TonoVitalidad.hondo else Color.Black
    // Dimmed means another face is selected. With no selection every button stays at full
    // strength; with 4 selected, buttons 2 and 3 drop to 50 % alpha.
    val apagado = seleccionado != null && !activo
    Column(modifier.heightIn(min = 52.dp).clip(forma)
        .background(if (activo) TonoVitalidad.menta else Color.Transparent)
        .border(if (activo) 1.3.dp else 1.dp, if (activo) TonoVitalidad.bordePaso else TonoVitalidad.bordeCara, forma)
        .clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        // Levels 2 or lower draw a frown, 3 a straight mouth, and 4 or higher a smile.
        CaraLinea(if (nivel <= 2) -1f else if (nivel == 3) 0f else 1f, color.copy(alpha = if (apagado) .5f else 1f))
        Text(etiqueta, color = (if (activo) TonoVitalidad.hondo else TonoVitalidad.marino).copy(alpha = if (apagado) .5f else 1f),
            fontSize = 12.5.sp, fontWeight = if (activo) FontWeight.SemiBold else FontWeight.Normal)
    }
}
// animo below zero draws a frown, above zero a smile, zero a straight mouth.
@Composable private fun CaraLinea(animo: Float, color: Color) {
    // The drawing lambda is remembered per mood and colour, so Canvas receives the same lambda
    // across recompositions until one of them changes.
    val dibujo: DrawScope.() -> Unit = remember(animo, color) {
        {
            // d is the smaller side of the 23 dp canvas, so the face stays round even if the box
            // is not square.
            val d = size.minDimension; val ancho = 1.6.dp.toPx()
            // The radius is reduced by half the stroke width, so the ring's outer edge touches the
            // canvas edge instead of being clipped.
            drawCircle(color, radius = d / 2f - ancho / 2f, style = Stroke(ancho))
            // Eyes sit 0.17 d either side of the centre at 0.40 d from the top, with radius 0.055
            // d.
            val ojoX = d * .17f; val ojoY = d / 2f + d * -.10f; val ojo = d * .11f / 2f
            drawCircle(color, ojo, Offset(d / 2f - ojoX, ojoY)); drawCircle(color, ojo, Offset(d / 2f + ojoX, ojoY))
            // The mouth baseline moves with the mood: 0.71 d for a frown, 0.61 d for a smile and
            // 0.66 d for a straight mouth, which keeps the curved mouths visually centred.
            val y = d * if (animo < 0f) .71f else if (animo > 0f) .61f else .66f
            // The control point is offset by 0.17 d × animo. Y grows downward, so animo 1 pulls
            // the middle down into a smile and −1 pushes it up into a frown. On 23 dp the offset
            // is about 3.9 dp, and the curve bends about half of that.
            drawPath(Path().apply { moveTo(d * .31f, y); quadraticTo(d / 2f, y + ojoX * animo, d * .69f, y) }, color,
                style = Stroke(ancho, cap = StrokeCap.Round))
        }
    }
    // The face is a fixed 23 dp square.
    Canvas(Modifier.size(23.dp), onDraw = dibujo)
}

@Composable
private fun MotivoRegular(
    nivel: Int?,
    seleccionado: String,
    respuesta: String?,
    respondido: Boolean,
    datos: JsonObject?,
    onSeleccionar: (String) -> Unit,
) {
    // The chooser is only shown up to level 2.
    if ((nivel ?: 99) > 2) return
    // A null level becomes 99 and returns here too, so the reason chooser stays hidden until some
    // level of 2 or lower is known. For example, level 2 shows it, and levels 3 and null do not.
    Text(
        trS("¿Qué te pasa?"), color = TonoSalud.tinta, fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp)
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A card is highlighted when its id equals seleccionado; an empty seleccionado highlights
        // none. Tapping any card passes its id to the caller.
        MOTIVOS.forEach { motivo ->
            val activo = seleccionado == motivo.id
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (activo) Tinta.turquesaClaro.copy(alpha = 0.25f)
                        else Color(0x1A808080)
                    )
                    .clickable { onSeleccionar(motivo.id) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .background(motivo.color, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(iconoSalud(motivo.sf), contentDescription = null, tint = Color.Black, modifier = Modifier.size(16.dp))
                }
                Text(
                    trS(motivo.es), fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The skip link needs preguntar to be true in datos and no answer yet, given or recorded. A
    // null datos or a missing key counts as false. Tapping it passes an empty id, which matches no
    // entry in MOTIVOS_REGULAR.
    if ((datos?.b("preguntar") ?: false) && respuesta == null && !respondido) {
        Text(
            trS("Saltar"), color = TonoSalud.gris, fontSize = 14.sp,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 34.dp)
                .clickable { onSeleccionar("") }
                .padding(top = 8.dp)
        )
    }
    // The tip is shown only while no reason has been picked on this screen; a stored reason does
    // not hide it.
    if (respuesta == null) {
        datos?.s("consejo")?.let {
            Text(it, color = TonoSalud.gris, fontSize = 13.5.sp)
        }
    }
}

@Composable
private fun Calculo(
    compacta: Boolean,
    mostrarBoton: Boolean,
    destacado: Boolean,
    texto: String,
    onClick: () -> Unit,
) {
    // Compact cards use 13 dp of padding; the others use 16 dp.
    SaludTarjetaLimpia(padding = if (compacta) 13.dp else 16.dp) {
        CalculoFila(texto, destacado, compacta, mostrarBoton, onClick)
    }
}

// Tappable "how it is calculated" row: a translated label, a chevron or arrow icon that turns
// when the row is open, and the explanation text below it while it is open.
@Composable
private fun CalculoFila(
    subtitulo: String,
    expandido: Boolean,
    destacado: Boolean,
    abreModal: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            trS("C\u00f3mo se calcula"),
            modifier = Modifier.weight(1f),
            fontSize = if (destacado) 14.5.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = TonoSalud.tinta,
        )
        // When the row opens a sheet it always shows a still right chevron. Otherwise it shows a
        // down arrow that turns 180° while the text is open.
        Icon(
            if (abreModal) Icons.Filled.ChevronRight else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(if (!abreModal && expandido) 180f else 0f),
            tint = if (destacado) TonoVitalidad.pizarra else TonoSalud.flecha,
        )
    }
    // The text is never shown inline when the row opens a sheet, even if expandido is true.
    if (expandido && !abreModal) {
        Text(subtitulo, fontSize = 13.5.sp, color = TonoSalud.gris)
    }
}

/// Hoja desplazable con título, botón de cierre, subtítulo opcional y sus bloques:
/// texto libre, o una tarjeta por eje cuando el bloque trae `eje`.
@Composable
private fun HojaIndice(json: JsonObject, onClose: () -> Unit) {
    // The sheet scrolls, so long block lists stay reachable inside the bottom sheet; the 30 dp
    // bottom padding keeps the last block clear of the sheet edge.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.Top) {
                Text(json.s("titulo") ?: "", modifier = Modifier.weight(1f), color = TonoSalud.tinta,
                fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(TonoSalud.pastilla)
                        .clickable(onClick = onClose),
                contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, trS("Cerrar"), tint = TonoSalud.tinta, modifier = Modifier.size(17.dp))
            }
        }
            // A missing or empty subtitle leaves no empty Text and no extra spacing.
            json.s("subtitulo")?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = TonoVitalidad.pizarra, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            }
        }
        for (b in json.objs("bloques")) {
            // Whether eje is present decides the layout: without it the block is a title in upper
            // case plus text, and with it the block is a card with icon, value and rows.
            if (b.s("eje") == null) { // tarjeta de texto
                Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text((b.s("titulo") ?: "").uppercase(), color = TonoVitalidad.pizarra,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
                    Text(b.s("texto") ?: "", color = TonoSalud.tinta, fontSize = 17.sp, lineHeight = 23.sp)
                }
            } else {
                // A missing nota shows "Sin datos"; for example, 49 marks the card low and 50 does
                // not.
                val nota = b.d("nota")?.toInt()
                val baja = nota != null && nota < 50
                SaludTarjetaLimpia { hojaIndiceContenido(b, baja, nota) }
            }
        }
    }
}

// Content of one index sheet card: icon, title, value, description and an
// optional block of detail rows.
@Composable
private fun ColumnScope.hojaIndiceContenido(datos: JsonObject, destacado: Boolean, valor: Int?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(if (destacado) TonoVitalidad.rosaCirculo else TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = iconoSalud(s(datos, "sf")),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (destacado) TonoVitalidad.corazon else TonoVitalidad.hondo
            )
        }
        Text(
            text = s(datos, "titulo") ?: "",
            modifier = Modifier.weight(1f),
            color = TonoSalud.tinta,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = valor?.toString() ?: trS("Sin datos"),
            color = TonoVitalidad.nota(valor),
            fontSize = if (valor == null) 15.sp else 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    Text(
        text = s(datos, "texto") ?: "",
        color = TonoSalud.tinta,
        fontSize = 16.sp,
        lineHeight = 22.sp
    )

    // With no rows the whole grey panel is left out, title included.
    val filas = objs(datos, "filas")
    if (filas.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .background(TonoSalud.pastilla, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The panel title is optional; an empty string is treated the same as a missing one.
            s(datos, "filasTitulo")?.takeIf { it.isNotEmpty() }?.let { tituloFilas ->
                Text(
                    text = tituloFilas.uppercase(),
                    color = TonoVitalidad.pizarra,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp
                )
            }
            // A thin divider goes before every row except the first, so dividers only ever appear
            // between rows.
            filas.forEachIndexed { indice, fila ->
                if (indice > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.6.dp)
                            .background(Color(0x12000000))
                    )
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(
                        text = s(fila, "que") ?: "",
                        modifier = Modifier.weight(1f),
                        color = TonoVitalidad.pizarra,
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = s(fila, "valor") ?: "",
                        color = TonoSalud.tinta,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}

/** Elegir una sensación ya guarda el registro y deja el motivo como extra opcional. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaludVitalidadContenido(
    json: JsonObject,
    sensacionHoy: Int?,
    motivoHoy: String?,
    detalle: String,
    indiceTitulo: String,
    indiceDetalle: String,
    onGuardar: (Pair<Int, String?>) -> Unit,
) {
    // Scope for the coroutine that wraps onGuardar; it is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    // These states use remember without a key, so unlike the other overload they keep their values
    // when json or the today values change.
    val elegida = remember { mutableStateOf<Int?>(null) }
    val motivoId = remember { mutableStateOf<String?>(null) }
    val mostrarMotivo = remember { mutableStateOf(false) }
    val indiceAbierto = remember { mutableStateOf(false) }

    // onGuardar itself is a plain function; launch runs it inside a coroutine on this scope.
    val guardar: (Int, String?) -> Unit = { sensacion, motivo ->
        scope.launch { onGuardar(sensacion to motivo) }
    }
    // A local choice wins over the caller's value for the title, the buttons and the reason
    // chooser.
    val sensacion = elegida.value ?: sensacionHoy
    val motivoActual = motivoId.value ?: motivoHoy
    val onCara: (Int) -> Unit = { valor -> confirmarSensacion(guardar, elegida, motivoId, mostrarMotivo, valor) }
    val onMotivo: (String) -> Unit = { m -> confirmarMotivo(sensacion, guardar, mostrarMotivo, motivoId, m) }

    // The layout is picked from the caller's sensacionHoy, not from the local choice. After a
    // first tap the larger layout stays until the caller passes a value back.
    if (sensacionHoy == null) {
        SaludTarjetaLimpia {
            Text(tituloSensacion(sensacion, motivoActual), color = TonoSalud.tinta, fontSize = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                CARAS.forEach { (valor, nombre) ->
                    BotonCara(
                        nivel = valor, etiqueta = trS(nombre), seleccionado = sensacion,
                        modifier = Modifier.weight(1f),
                        onClick = { onCara(valor) },
                    )
                }
            }
            MotivoRegular(sensacion, motivoActual ?: "", motivoId.value, mostrarMotivo.value, json, onMotivo)
        }
    } else {
        // Layout used once a value exists for today: a smaller title in the default colour, wider
        // spacing, and the detalle line at the bottom.
        SaludTarjetaLimpia {
            Text(tituloSensacion(sensacion, motivoActual), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CARAS.forEach { (valor, nombre) ->
                    BotonCara(
                        nivel = valor, etiqueta = trS(nombre), seleccionado = sensacion,
                        modifier = Modifier.weight(1f),
                        onClick = { onCara(valor) },
                    )
                }
            }
            MotivoRegular(sensacion, motivoActual ?: "", motivoId.value, mostrarMotivo.value, json, onMotivo)
            // Extra text shown only when today already has a value.
            Text(detalle, color = TonoSalud.gris, fontSize = 12.5.sp)
        }
    }

    TarjetaResumenIndice(indiceTitulo, indiceDetalle, onClick = { indiceAbierto.value = true })
    // The index sheet here uses the default sheet state and closes through either dismissal or the
    // sheet's own close button.
    if (indiceAbierto.value) {
        ModalBottomSheet(onDismissRequest = { indiceAbierto.value = false }) {
            contenidoHojaIndice(json, indiceAbierto, this)
        }
    }
}

private fun androidx.compose.runtime.MutableState<Int?>.setSensacion(value: Int?) { this.value = value }
private fun androidx.compose.runtime.MutableState<String?>.setMotivoTexto(value: String?) { this.value = value }

/**
 * Picking a face marks it, drops any local reason, resets the skip state and saves with a null
 * reason.
 */
private fun confirmarSensacion(
    onConfirm: (sensacion: Int, motivo: String?) -> Unit,
    elegida: androidx.compose.runtime.MutableState<Int?>,
    motivoId: androidx.compose.runtime.MutableState<String?>,
    mostrarMotivo: androidx.compose.runtime.MutableState<Boolean>,
    valor: Int,
) {
    elegida.setSensacion(valor)
    motivoId.value = null
    mostrarMotivo.value = false
    // null, not an empty string, is passed as the reason here, unlike the empty string the other
    // overload saves.
    onConfirm(valor, null)
}

/** Un motivo vacío abre la escritura libre; uno elegido queda guardado como motivo actual. */
private fun confirmarMotivo(
    sensacion: Int?,
    onConfirm: (sensacion: Int, motivo: String?) -> Unit,
    mostrarMotivo: androidx.compose.runtime.MutableState<Boolean>,
    motivoId: androidx.compose.runtime.MutableState<String?>,
    texto: String,
) {
    // The reason is saved with the current face, or with 2 when there is none.
    val s = sensacion ?: 2
    // An empty text comes from "Saltar". It hides the skip link through mostrarMotivo and leaves
    // the chosen reason unchanged.
    if (texto.isEmpty()) {
        mostrarMotivo.value = true
    } else {
        motivoId.setMotivoTexto(texto)
    }
    // The text is passed through as given, so a skip is saved as an empty string rather than null.
    onConfirm(s, texto)
}

@Composable
private fun contenidoHojaIndice(json: JsonObject, expandido: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") columna: ColumnScope) {
    // Closing the sheet from its button sets the same flag that opened it.
    HojaIndice(json) { expandido.value = false }
}

@Composable
private fun tituloSensacion(s: Int?, motivoId: String?): String {
    // Returns early with the translated question when the level is null or has no entry in
    // CARAS_TODAS.
    val label = CARAS_TODAS[s] ?: return trS("¿Cómo te sientes hoy?")
    // A null, empty or unknown id matches no entry, and the title then has no reason suffix.
    val motivo = MOTIVOS.firstOrNull { it.id == motivoId }
    val etiqueta = trS(label)
    // The suffix uses the reason's short label, after translation.
    val pill = motivo?.let { " · " + trS(it.corto) } ?: ""
    // The translated label and suffix are lowercased together and then inserted into the
    // translated template. String.format without a Locale uses the default locale of the device.
    return String.format(trS("Hoy te sientes %s"), "$etiqueta$pill".lowercase())
}

@Composable
private fun TarjetaResumenIndice(titulo: String, detalle: String, onClick: () -> Unit) {
    SaludTarjetaLimpia {
        tarjetaResumenContent(detalle, titulo, onClick)
    }
}

/**
 * Text on the left, stacked title and detail, with a "›" mark on the right; the left column takes
 * all remaining width.
 */
@Composable
private fun ColumnScope.tarjetaResumenContent(detalle: String, titulo: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(titulo, color = TonoSalud.tinta, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(detalle, color = TonoSalud.gris, fontSize = 12.5.sp)
        }
        Text("›", color = TonoSalud.flecha, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Small state accessors: one reads a float state, and two write integer and text states.
private fun valorBateria(state: State<Float>): Float = state.value

private fun asignarEntero(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun asignarTexto(state: MutableState<String>, value: String) { state.value = value }
