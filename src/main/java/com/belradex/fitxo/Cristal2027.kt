package com.belradex.fitxo

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.math.sin

// Cristal2027 — colores y degradados del cristal.
object Cristal2027 {
    /**
     * Values are 0xAARRGGBB; the leading FF makes every color here fully opaque, so none blends
     * with what lies beneath.
     */
    val turquesaLuz = Color(0xFF6BF5E0)
    val turquesa = Color(0xFF19BFAE)
    val turquesaHondo = Color(0xFF06838A)
    @get:JvmName("getTurquesaHondoAlias") val TurquesaHondo = turquesaHondo
    val mentaClara = Color(0xFFE2F9EF)
    val menta = Color(0xFFB9EED8)
    val tinta = Color(0xFF0B4F5C)

    /** Degradado vertical del icono: de turquesa a turquesaHondo. */
    val degradadoIcono = Brush.verticalGradient(listOf(turquesa, turquesaHondo))

    /** Degradado vertical de menta: de mentaClara a menta. */
    val degradadoMenta = Brush.verticalGradient(listOf(mentaClara, menta))
}

/*
 * Shared building blocks for a translucent glass look in Compose. Modifier extensions stack a
 * shadow, clip, white gradient fill and bright border, and the composables here are built on them:
 * a segmented selector, round glass buttons, icon badges, a switch card and an animated liquid
 * orb. degradado2027 recolours whatever a child draws with a gradient brush.
 * rememberTiempoOlas2027 produces a seconds counter that callers pass as tiempo to
 * CirculoCristal2027. Every ring, wave and sway in the orb is derived from that one value, so the
 * orb holds still while the counter is paused.
 */

/////////////////////////////////////////////////////////////////////////
// CRISTAL 2027 · lenguaje visual compartido
//
// Cristal blanco traslúcido: sombras suaves turquesa, bordes luminosos
// y destellos foil turquesa-menta.
/////////////////////////////////////////////////////////////////////////

private const val ANILLOS_2027 = 3
/**
 * Length of one ring cycle in the same unit as tiempo, which rememberTiempoOlas2027 counts in
 * seconds, so each ring takes six seconds to travel from the liquid's edge to the canvas edge.
 */
private const val PERIODO_ANILLO_2027 = 6f

/**
 * Modifier order matters here. The shadow comes before clip so it is drawn outside the rounded
 * shape instead of being cut off. The clip comes before background so the white 0.88-to-0.55 alpha
 * gradient follows the corners. The border comes last so it sits over the fill.
 */
fun Modifier.cristal2027(radio: Dp = 26.dp): Modifier {
    val forma = RoundedCornerShape(radio)
    return this
        .shadow(
            elevation = 10.dp,
            shape = forma,
            ambientColor = Cristal2027.turquesaHondo.copy(alpha = 0.10f),
            spotColor = Cristal2027.turquesaHondo.copy(alpha = 0.10f)
        )
        .clip(forma)
        .background(
            Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = 0.88f),
                    Color.White.copy(alpha = 0.55f)
                )
            )
        )
        .border(
            1.dp,
            Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.95f), Color.White.copy(alpha = 0.35f))
            ),
            forma
        )
}

/**
 * Uses the same shadow, clip, fill and border layering as cristal2027, but with
 * Cristal2027.degradadoMenta as the fill and a stronger turquoise shadow. SelectorCristal2027 uses
 * it to mark the active segment.
 */
fun Modifier.pildoraMenta2027(radio: Dp = 22.dp): Modifier {
    val forma = RoundedCornerShape(radio)
    return this
        .shadow(
            elevation = 8.dp,
            shape = forma,
            ambientColor = Cristal2027.turquesa.copy(alpha = 0.25f),
            spotColor = Cristal2027.turquesa.copy(alpha = 0.25f)
        )
        .clip(forma)
        .background(Cristal2027.degradadoMenta)
        .border(1.dp, Color.White.copy(alpha = 0.9f), forma)
}

/** Pinta el contenido (icono o texto) con el degradado foil. */
fun Modifier.degradado2027(pincel: Brush = Cristal2027.degradadoIcono): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithCache {
            // The Offscreen layer is what makes SrcAtop work: the content is drawn into its own
            // buffer first, then the brush is painted only where that buffer already has pixels,
            // keeping the content's alpha. Without it, the blend would also mix with whatever lies
            // underneath. Callers tint icons Color.Black, which only supplies the opaque mask that
            // the gradient replaces.
            onDrawWithContent {
                drawContent()
                drawRect(brush = pincel, blendMode = BlendMode.SrcAtop)
            }
        }

/**
 * One entry of SelectorCristal2027. valor is compared with == against the selected value, so T
 * needs meaningful equality. A single non-null icono switches the whole selector to the stacked
 * icon-plus-text layout.
 */
data class OpcionCristal2027<T>(
    val valor: T,
    val texto: String,
    val icono: ImageVector? = null
)

/** Selector cristalino. Sin icono = pastilla de texto; con
  * icono, cada segmento apila icono + texto y la pastilla seleccionada
  * los pinta en negro sobre la píldora menta. */
@Composable
fun <T> SelectorCristal2027(
    opciones: List<OpcionCristal2027<T>>,
    seleccionado: T,
    habilitado: Boolean = true,
    elegir: (T) -> Unit
) {
    /**
     * One icon in any option is enough to give every segment the taller layout: corner radii of 30
     * and 24 dp instead of 28 and 22, and 12 dp of vertical padding instead of 10.
     */
    val conIconos = opciones.any { it.icono != null }
    /**
     * IntrinsicSize.Min on the row, together with fillMaxHeight on each segment, gives every
     * segment the height of the tallest one. That way the mint pill always fills the full row
     * height, even when only some options carry icons.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .cristal2027(if (conIconos) 30.dp else 28.dp)
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        opciones.forEach { opcion ->
            val activa = opcion.valor == seleccionado
            // The icon and the label share this colour, which animates between Tinta.negro and
            // Tinta.gris whenever the segment gains or loses the selection.
            val color by animateColorAsState(
                targetValue = if (activa) Tinta.negro else Tinta.gris,
                label = "opcion2027"
            )
            // weight(1f) splits the width evenly among the options. Clicks are disabled on the
            // active segment, so tapping the current choice never calls elegir; when habilitado is
            // false, no segment reacts at all. Padding is applied after clickable, so the ripple
            // covers the padded area too.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(
                        if (activa) {
                            Modifier.pildoraMenta2027(if (conIconos) 24.dp else 22.dp)
                        } else {
                            Modifier
                        }
                    )
                    .clickable(
                        enabled = habilitado && !activa,
                        role = Role.Tab,
                        onClick = { elegir(opcion.valor) }
                    )
                    .padding(
                        horizontal = 4.dp,
                        vertical = if (conIconos) 12.dp else 10.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                opcion.icono?.let { icono ->
                    Icon(
                        imageVector = icono,
                        contentDescription = null,
                        tint = color,
                        modifier = Modifier.size(26.dp)
                    )
                }
                // A single line with ellipsis keeps long labels from wrapping inside the narrow
                // equal-width segments. Only the active label is bold.
                Text(
                    text = opcion.texto,
                    color = color,
                    fontSize = 17.sp,
                    fontWeight = if (activa) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Botón redondo de cristal: insignia de vidrio con icono de degradado foil
  * y etiqueta debajo, toda la columna pulsable. */
@Composable
fun BotonRedondoCristal2027(
    texto: String,
    icono: ImageVector,
    tamano: Dp = 62.dp,
    onClick: () -> Unit
) {
    // Clipping before clickable bounds the ripple to a 16 dp rounded rectangle around both the
    // badge and the label.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                role = Role.Button,
                onClick = onClick
            )
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // A corner radius of half of tamano turns the rounded rectangle into a circle. With the
        // default 62 dp, the icon comes out at about 26 dp (0.42 of the size).
        Box(
            modifier = Modifier
                .size(tamano)
                .cristal2027(radio = tamano / 2f),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = texto,
                tint = Color.Black,
                modifier = Modifier
                    .size(tamano * 0.42f)
                    .degradado2027()
            )
        }
        Text(
            text = texto,
            color = Tinta.grisTexto,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** Insignia circular de cristal con icono degradado. */
@Composable
fun CirculoIconoDegradado2027(icono: ImageVector, tamano: Dp = 46.dp) {
    // The badge is built inline instead of with cristal2027. Its radial gradient runs from
    // near-white at the centre to Cristal2027.menta at the rim. The icon takes half the size,
    // which is 23 dp for the default 46.
    Box(
        modifier = Modifier
            .size(tamano)
            .shadow(
                elevation = 6.dp,
                shape = CircleShape,
                ambientColor = Cristal2027.turquesa.copy(alpha = 0.30f),
                spotColor = Cristal2027.turquesa.copy(alpha = 0.30f)
            )
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(
                        Color.White.copy(alpha = 0.95f),
                        Cristal2027.menta.copy(alpha = 0.80f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icono,
            contentDescription = null,
            tint = Color.Black,
            modifier = Modifier
                .size(tamano * 0.5f)
                .degradado2027()
        )
    }
}

/** TarjetaInterruptor en cristal. */
@Composable
fun TarjetaInterruptor2027(
    texto: String,
    icono: ImageVector,
    activo: Boolean,
    modifier: Modifier = Modifier,
    cambiar: (Boolean) -> Unit
) {
    // The Text has weight(1f), so it takes all the leftover width and pushes the switch to the
    // end; long labels are cut with an ellipsis instead of squeezing the switch. The switch only
    // shows activo and reports taps through cambiar, so the caller must update activo for it to
    // move.
    Row(
        modifier = modifier
            .cristal2027(26.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Cristal2027.tinta
        )
        Spacer(Modifier.width(8.dp))
        Text(
            texto,
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = Tinta.negro,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Switch(
            checked = activo,
            onCheckedChange = cambiar,
            colors = SwitchDefaults.colors(
                checkedTrackColor = Cristal2027.turquesa,
                checkedThumbColor = Color.White,
                checkedBorderColor = Cristal2027.turquesa
            )
        )
    }
}

// Reloj acumulado para que las olas mantengan su fase al pausar.
// LaunchedEffect(movimiento) rearma el bucle al activar el movimiento.
@Composable
fun rememberTiempoOlas2027(movimiento: Boolean): Float {
    // Because the state is remembered, it survives recompositions and effect restarts. This is
    // what lets the time resume from its paused value instead of starting again at zero.
    val tiempo = remember { mutableFloatStateOf(0f) }
    // Keyed on movimiento, the effect is cancelled and relaunched on every change. When movimiento
    // is false it returns at once and leaves tiempo frozen. When it is true, it saves the current
    // total as base and the first frame's timestamp as inicio. On each later frame it sets tiempo
    // to base plus the nanoseconds elapsed divided by one billion. Example: paused at 12.5, then
    // resumed, tiempo reads 14.5 after two seconds.
    LaunchedEffect(movimiento) {
        if (!movimiento) return@LaunchedEffect
        val base = tiempo.floatValue
        var inicio = withInfiniteAnimationFrameNanos { it }
        while (true) {
            withInfiniteAnimationFrameNanos { instante ->
                tiempo.floatValue = base + (instante - inicio) / 1_000_000_000f
            }
        }
    }
    // Reading floatValue here subscribes the calling composable to every per-frame write, so the
    // caller recomposes each frame while movimiento is true.
    return tiempo.floatValue
}

// Halo + círculo traslúcido + relleno con olas + bisel + contenido.
@Composable
fun CirculoCristal2027(
    tamano: Dp,
    respiro: Float,
    tiempo: Float,
    ondas: Boolean = true,
    modifier: Modifier = Modifier,
    contenido: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier.size(tamano),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // respiro is clamped to 0..1, and all three radii scale with it. Example with radio
            // 100 px and respiro 0.5: the liquid is 58, the glass 80 and the halo 96. At respiro 1
            // they reach 64, 84 and 98, so each layer always stays inside the next.
            val respiroAcotado = respiro.coerceIn(0f, 1f)
            val radio = size.minDimension / 2f
            val centro = Offset(size.width / 2f, size.height / 2f)
            val radioFluido = radio * (0.52f + 0.12f * respiroAcotado)  // líquido
            val radioNucleo = radio * (0.76f + 0.08f * respiroAcotado)  // cristal
            val respiroFondo = radio * (0.94f + 0.04f * respiroAcotado) // halo atmosférico

            // Tres anillos turquesa concéntricos que se expanden desde el
            // líquido hasta el borde y se desvanecen.
            if (ondas) {
                // Each ring's progress is the fractional part of tiempo/6 plus i/3, which keeps
                // the three rings a third of a cycle apart and wraps each one from 1 back to 0.
                // Example at tiempo 3: ring 0 sits at 0.5, ring 1 at 0.833 and ring 2 at 0.167
                // (1.167 minus its floor). As progress rises, the stroke thins from 3.5 dp to 1 dp
                // and the alpha falls from 0.42 to 0.
                repeat(ANILLOS_2027) { i ->
                    val avance = (tiempo / PERIODO_ANILLO_2027) + i / ANILLOS_2027.toFloat()
                    val progreso = avance - floor(avance)
                    val grosor = (1f + 2.5f * (1f - progreso)) * density
                    // The radius moves linearly from radioFluido to radio. Subtracting half the
                    // stroke width keeps the outer edge of the stroke at or inside radio, so the
                    // canvas bounds never cut a ring as its progress nears 1.
                    drawCircle(
                        color = Cristal2027.turquesa.copy(alpha = 0.42f * (1f - progreso)),
                        radius = radioFluido + (radio - radioFluido) * progreso - grosor / 2f,
                        center = centro,
                        style = Stroke(width = grosor)
                    )
                }
            }

            // Halo atmosférico turquesa.
            drawCircle(
                color = Cristal2027.turquesa.copy(alpha = 0.07f),
                radius = respiroFondo,
                center = centro
            )

            // Cuerpo de cristal translúcido.
            drawCircle(
                color = Cristal2027.turquesa.copy(alpha = 0.11f),
                radius = radioNucleo,
                center = centro
            )
            // The circle is inset by half a dp so that the 1 dp stroke lies just inside
            // radioNucleo. This draws a light rim exactly at the edge of the translucent body.
            drawCircle(
                color = Color.White.copy(alpha = 0.55f),
                radius = radioNucleo - density / 2f,
                center = centro,
                style = Stroke(width = 1f * density)
            )

            // Resplandor turquesa alrededor del líquido.
            val radioResplandor = radioFluido * 1.25f
            // The glow fades to transparent at 1.25 times the liquid radius. It is drawn before
            // the sphere, so the sphere covers its centre and only the outer band shows around the
            // liquid.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Cristal2027.turquesa.copy(alpha = 0.35f), Color.Transparent),
                    center = centro,
                    radius = radioResplandor
                ),
                radius = radioResplandor,
                center = centro
            )

            // Esfera de líquido turquesa, iluminada desde arriba a la izquierda.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Cristal2027.turquesaLuz, Cristal2027.turquesa, Cristal2027.turquesaHondo),
                    center = Offset(centro.x - radioFluido * 0.24f, centro.y - radioFluido * 0.56f),
                    radius = radioFluido * 1.7f
                ),
                radius = radioFluido,
                center = centro
            )

            // Relleno fluido semitransparente con olas, recortado al disco
            // del líquido con Intersect; el bisel se dibuja fuera del recorte.
            val olas = Path().apply {
                // The clip path is the liquid disc itself. Both waves and the dome highlight drawn
                // inside the block are cut to it, and none of them can spill onto the glass body.
                addOval(Rect(center = centro, radius = radioFluido))
            }
            // The draw size is kept here so the finally block can write it back after the canvas
            // is restored.
            val fila = drawContext.size
            // The canvas is saved before clipping and restored in finally, so the clip is removed
            // even if drawing throws. The bevel drawn afterwards must stay unclipped, because its
            // stroke straddles the disc edge.
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(olas, ClipOp.Intersect)
                // The sway swings between -0.03 and +0.03 of the diameter. It is added to one wave
                // level and subtracted from the other, so the two surfaces tilt against each
                // other. The phases also run in opposite directions: +0.9 rad per second for the
                // light wave and -0.6 for the turquoise one.
                val vaiv = sin(0.45f * tiempo) * 0.03f
                // Ola clara.
                dibujarOla2027(
                    centro = centro,
                    radioFluido = radioFluido,
                    fase = 0.9f * tiempo,
                    amplitud = 0.035f,
                    nivel = 0.60f + vaiv,
                    crestas = 1.5f,
                    color = Color.White.copy(alpha = 0.13f)
                )
                // Ola turquesa, más baja y de mayor amplitud.
                dibujarOla2027(
                    centro = centro,
                    radioFluido = radioFluido,
                    fase = 1.7f - 0.6f * tiempo,
                    amplitud = 0.045f,
                    nivel = 0.68f - vaiv,
                    crestas = 1.1f,
                    color = Cristal2027.turquesaHondo.copy(alpha = 0.22f)
                )
                // Brillo de la cúpula en la mitad superior.
                drawCircle(
                    brush = Brush.verticalGradient(
                        0f to Color.White.copy(alpha = 0.42f),
                        0.5f to Color.Transparent,
                        startY = centro.y - radioFluido,
                        endY = centro.y + radioFluido
                    ),
                    radius = radioFluido * 0.96f,
                    center = centro
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = fila
            }

            // Bisel con degradado diagonal blanco y turquesa claro.
            drawCircle(
                brush = Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.95f),
                        Cristal2027.turquesaLuz.copy(alpha = 0.55f),
                        Color.White.copy(alpha = 0.45f)
                    ),
                    start = Offset(centro.x - radioFluido, centro.y - radioFluido),
                    end = Offset(centro.x + radioFluido, centro.y + radioFluido)
                ),
                radius = radioFluido - 1.25f * density,
                center = centro,
                style = Stroke(width = 2.5f * density)
            )
        }
        // The content is composed after the Canvas, so it sits on top of the whole orb, centred by
        // the Box.
        contenido()
    }
}

// Traza una ola senoidal a todo el ancho del disco a la altura `nivel` y
// cierra la forma por abajo; el clip del llamador la recorta al disco.
private fun DrawScope.dibujarOla2027(
    centro: Offset,
    radioFluido: Float,
    fase: Float,
    amplitud: Float,
    nivel: Float,
    crestas: Float,
    color: Color
) {
    val izquierda = centro.x - radioFluido
    val techo = centro.y - radioFluido
    val ancho = 2f * radioFluido
    val alturaNivel = techo + ancho * nivel
    val alturaOla = ancho * amplitud
    val pasos = 40
    val linea = Path()
    linea.moveTo(izquierda, alturaNivel)
    // The loop produces 41 points, for i from 0 to 40, so the last point lands exactly on the
    // right edge. The 40 straight segments approximate the sine curve.
    repeat(pasos + 1) { i ->
        val t = i.toFloat() / pasos
        linea.lineTo(
            izquierda + t * ancho,
            alturaNivel + alturaOla * sin(t * 2f * Math.PI.toFloat() * crestas + fase)
        )
    }
    // The closing edge runs along the bottom of the square around the disc (techo plus ancho).
    // This way the filled area always reaches below the lowest point of the disc, whatever nivel
    // and the sway add up to.
    linea.lineTo(izquierda + ancho, techo + ancho)
    linea.lineTo(izquierda, techo + ancho)
    linea.close()
    drawPath(linea, color)
}
