/*
 * Turns a JSON snow report into an EsquiParte value and draws it as a Compose card. EsquiParte.de
 * reads each block of the object. Entries missing their key field are dropped, and absent counts
 * become 0. EsquiParteTarjeta then asks EsquiParteLogica for every derived text, and one test
 * picks between today's figures and the expected opening. The ski day from hoyEsqui is computed
 * once per card and passed to the header, the opening text and the footer, so all three judge the
 * same day. When ahoraFijo is given it pins both that day and the Borreguiles weather, and it
 * stops the weather's five-minute refresh.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parsed snow report. A block missing from the source leaves its nullable field null. The three
 * lists are never null, and list entries without their key field are left out.
 */
data class EsquiParte(
    val disponible: Boolean,
    val estado: String?,
    val etiqueta: String?,
    val fecha: String?,
    val hora: String?,
    val km: Km?,
    val pistas: Pistas?,
    val remontes: Remontes?,
    val nieve: Nieve?,
    val aviso: String?,
    val estados: Estados?, // texto por clave; null si no hay
    val carretera: List<Carretera>,
    val apertura: Apertura?,
    val fuente: String?,
    val nocturno: Boolean?,
    val parkings: List<Parking>,
) {
    /**
     * Both values come through EsquiEstacionLogica.numero, so each may be null on its own. The
     * card's bar reads them through EsquiParteLogica.progreso.
     */
    data class Km(val abiertos: Double?, val total: Double?)
    /**
     * Counts fall back to 0 rather than null, so a pistas block with no counts reads as 0 of 0.
     */
    data class Pistas(val abiertas: Int, val total: Int, val porColor: List<Color>)
    /**
     * Inside EsquiParte this name hides Compose's Color, so de builds this type here, while the
     * composables below, outside the class, get Compose's Color. Only color is required: plural
     * falls back to it, and hex falls back to hexColor of it.
     */
    data class Color(val color: String, val plural: String, val hex: String, val abiertas: Int, val total: Int)
    data class Remontes(val abiertos: Int, val total: Int)
    data class Nieve(val min: Double?, val max: Double?, val calidad: String?)
    /**
     * tipo may be an empty string; EsquiParteCarretera picks the snowflake icon only for "cadenas"
     * or "nieve" and the warning icon for anything else.
     */
    data class Carretera(val tipo: String, val texto: String)
    /**
     * fecha is required: an apertura block without it yields no Apertura at all, while a missing
     * texto becomes an empty string.
     */
    data class Apertura(val fecha: String, val texto: String, val condicion: String?, val fuente: String?)
    /**
     * corto falls back to nombre; libres and total stay null when absent, with no 0 default.
     */
    data class Parking(val nombre: String, val corto: String, val abierto: Boolean, val libres: Int?, val total: Int?)
    /**
     * Per-key texts for runs and lifts, built by deMapa, so either map may be empty but neither is
     * null.
     */
    data class Estados(val pistas: Map<String, String>, val remontes: Map<String, String>)

    companion object {
        /** Mapa clave → texto; descarta los valores que no son cadenas. */
        private fun deMapa(obj: JsonObject?): Map<String, String> =
            obj?.entries?.mapNotNull { (k, v) ->
                val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
                k to s
            }?.toMap() ?: emptyMap()

        /**
         * Builds the report from one JSON object. Each sub-block is fetched first, and its data
         * class is built only inside ?.let, so a missing block leaves its field null instead of
         * failing.
         */
        fun de(o: JsonObject): EsquiParte {
            val km = o.o("km")
            val pistas = o.o("pistas")
            val remontes = o.o("remontes")
            val nieve = o.o("nieve")
            val estados = o.o("estados")
            val apertura = o.o("apertura")
            return EsquiParte(
                disponible = o.b("disponible"),
                estado = o.s("estado"),
                etiqueta = o.s("etiqueta"),
                fecha = o.s("fecha"),
                hora = o.s("hora"),
                km = km?.let {
                    // Raw elements are handed to numero rather than read as text, so both strings
                    // and numbers there go through the same conversion.
                    Km(EsquiEstacionLogica.numero(it["abiertos"]), EsquiEstacionLogica.numero(it["total"]))
                },
                pistas = pistas?.let {
                    // porColor entries without color are skipped; for example
                    // [{color:"verde",abiertas:3},{abiertas:2}] keeps one Color with plural
                    // "verde", abiertas 3 and total 0.
                    Pistas(
                        it.d("abiertas")?.toInt() ?: 0,
                        it.d("total")?.toInt() ?: 0,
                        it.objs("porColor").mapNotNull { c ->
                            val col = c.s("color") ?: return@mapNotNull null
                            Color(
                                color = col,
                                plural = c.s("plural") ?: col,
                                hex = c.s("hex") ?: EsquiEstacionLogica.hexColor(col),
                                abiertas = c.d("abiertas")?.toInt() ?: 0,
                                total = c.d("total")?.toInt() ?: 0,
                            )
                        },
                    )
                },
                remontes = remontes?.let {
                    // Unlike Km, lift counts have no null state: a missing count becomes 0.
                    Remontes(it.d("abiertos")?.toInt() ?: 0, it.d("total")?.toInt() ?: 0)
                },
                nieve = nieve?.let {
                    Nieve(
                        EsquiEstacionLogica.numero(it["min"]),
                        EsquiEstacionLogica.numero(it["max"]),
                        it.s("calidad"),
                    )
                },
                aviso = o.s("aviso"),
                estados = estados?.let {
                    // Estados exists whenever the estados block does, even if both maps come out
                    // empty.
                    Estados(deMapa(it.o("pistas")), deMapa(it.o("remontes")))
                },
                carretera = o.objs("carretera").mapNotNull { c ->
                    val t = c.s("texto") ?: return@mapNotNull null
                    // Entries without texto are skipped; a missing tipo becomes an empty string.
                    Carretera(c.s("tipo") ?: "", t)
                },
                apertura = apertura?.let {
                    // return@let null makes the whole apertura null, not only its date.
                    val f = it.s("fecha") ?: return@let null
                    Apertura(f, it.s("texto") ?: "", it.s("condicion"), it.s("fuente"))
                },
                fuente = o.s("fuente"),
                nocturno = EsquiEstacionLogica.siNo(o["nocturno"]),
                parkings = o.objs("parkings").mapNotNull { c ->
                    val nombre = c.s("nombre") ?: return@mapNotNull null
                    // Parkings without nombre are skipped, so corto always has a value.
                    Parking(
                        nombre,
                        c.s("corto") ?: nombre,
                        c.b("abierto"),
                        c.d("libres")?.toInt(),
                        c.d("total")?.toInt(),
                    )
                },
            )
        }
    }
}

/** Día de esquí (según EsquiMeteoPistas) para el instante dado, en segundos. */
fun hoyEsqui(ahora: Long = System.currentTimeMillis() / 1000): String = EsquiMeteoPistas.dia(ahora)

/**
 * Tarjeta del parte de nieve: cabecera con estado y tiempo, avisos de tiempo,
 * cifras del día (km, pistas por color, remontes, nocturno, parkings) o la
 * apertura prevista si la estación no abre hoy, carretera y pie.
 */
@Composable
fun EsquiParteTarjeta(
    nombre: String,
    parte: EsquiParte,
    horas: List<EsquiMeteoHora>?,
    onMeteo: (() -> Unit)?,
    enMillas: Boolean,
    ahoraFijo: Long? = null,
    avisos: List<EsquiAvisoTiempo> = emptyList(),
) {
    val logica = EsquiParteLogica
    // Seconds, the same unit as the fallback. This one string is passed to the header, the opening
    // text and the footer.
    val hoy = hoyEsqui(ahoraFijo ?: System.currentTimeMillis() / 1000)
    Column(
        modifier = Modifier.tarjetaEsqui().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ahoraFijo is passed on so the header weather uses the same fixed time as the day.
        EsquiParteCabecera(nombre, parte, horas, onMeteo, hoy, ahoraFijo)
        if (avisos.isNotEmpty()) {
            EsquiAvisosTiempoVista(avisos, onMeteo)
        }
        // conCifrasDeHoy picks the branch: today's figures, or else the expected opening. The
        // header runs the same test to decide whether to show days remaining.
        if (logica.conCifrasDeHoy(parte)) {
            // When kmGrande returns null, the whole km block is skipped, progress bar included.
            // enMillas is used only here.
            logica.kmGrande(parte.km, enMillas)?.let { (valor, unidad) ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            valor,
                            color = Tinta.negro,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            unidad,
                            modifier = Modifier.padding(bottom = 5.dp),
                            color = Tinta.grisTexto,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Barra de progreso: km abiertos sobre el total
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(EsquiEstacionColor.acento.copy(alpha = 0.18f))
                    ) {
                        // fillMaxWidth takes a fraction of the track, so progreso's result is the
                        // filled share; for example 0.5 fills half the bar.
                        Box(
                            Modifier
                                .fillMaxWidth(logica.progreso(parte.km).toFloat())
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(EsquiEstacionColor.acento)
                        )
                    }
                }
            }
            // An empty porColor list draws no row. Each chip takes weight 1f, so the row splits
            // evenly among the colours.
            parte.pistas?.porColor?.takeIf { it.isNotEmpty() }?.let { colores ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (color in colores) {
                        // Only the color key "negra" gets the bordered dot.
                        EsquiParteChip(
                            logica.chip(color),
                            color.plural,
                            color.hex,
                            color.color == "negra",
                            Modifier.weight(1f),
                        )
                    }
                }
            }
            // Lifts, night skiing and parkings each appear only when their EsquiParteLogica
            // builder returns a text.
            logica.lineaRemontes(parte)?.let {
                Text(
                    it,
                    color = Tinta.negro,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            logica.lineaNocturno(parte)?.let {
                EsquiParteLinea(Icons.Filled.NightsStay, it, Tinta.negro, FontWeight.SemiBold)
            }
            logica.lineaParkings(parte)?.let {
                EsquiParteLinea(Icons.Filled.LocalParking, it, Tinta.grisTexto, FontWeight.Normal)
            }
            // An empty aviso counts as absent. In this branch it is capped at four lines, while
            // the opening branch shows it without a limit.
            parte.aviso?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    color = Tinta.grisTexto,
                    fontSize = 13.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            // With no usable opening the whole block is left out. condicion is shown only beneath
            // a prevista line.
            logica.aperturaPrevista(parte.apertura, hoy)?.let { prevista ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(prevista, color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    parte.apertura?.condicion?.takeIf { it.isNotEmpty() }?.let { condicion ->
                        Text(
                            tEst("Prevista por Cetursa, %s.", condicion),
                            color = Tinta.grisTexto,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            parte.aviso?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Tinta.grisTexto, fontSize = 13.sp)
            }
        }
        // Road warnings and the footer appear in both branches. EsquiParteCarretera draws nothing
        // for an empty list.
        EsquiParteCarretera(parte.carretera)
        logica.pie(parte, hoy)?.let {
            Text(it, color = Tinta.grisTexto, fontSize = 11.sp)
        }
    }
}

/** Avisos de lluvia o nieve; si hay acción, toda la franja abre Meteo. */
@Composable
fun EsquiAvisosTiempoVista(avisos: List<EsquiAvisoTiempo>, onMeteo: (() -> Unit)?) {
    // One fixed blue serves the text, the icons and the 14% tinted background.
    val azul = Color(0xFF1C6BF2)
    val forma = RoundedCornerShape(14.dp)
    var modifier: Modifier = Modifier.fillMaxWidth().clip(forma).background(azul.copy(alpha = 0.14f))
    // clickable comes after clip, so the ripple stays inside the rounded shape. It comes before
    // padding, so the whole strip, padding included, takes the tap.
    if (onMeteo != null) {
        modifier = modifier.clickable(onClickLabel = tEst("Abre Meteo"), onClick = onMeteo)
    }
    Row(
        modifier = modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (aviso in avisos) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // nieve picks the snowflake; any other aviso gets the umbrella.
                    Icon(
                        if (aviso.nieve) Icons.Filled.AcUnit else Icons.Filled.Umbrella,
                        contentDescription = null,
                        modifier = Modifier.padding(top = 2.dp).size(17.dp),
                        tint = azul,
                    )
                    Text(aviso.texto, color = azul, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // The arrow appears exactly when the strip is clickable.
        if (onMeteo != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = azul,
            )
        }
    }
}

/**
 * One icon and text row in a single colour. Text wraps to two lines before the ellipsis.
 */
@Composable
private fun EsquiParteLinea(icono: ImageVector, texto: String, color: Color, peso: FontWeight) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icono, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
        Text(
            texto,
            color = color,
            fontSize = 13.sp,
            fontWeight = peso,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Chip de pistas por color: punto de color (con borde si es oscuro), valor y texto. */
@Composable
fun EsquiParteChip(
    valor: String,
    texto: String,
    hex: String,
    conBorde: Boolean,
    modifier: Modifier = Modifier,
    destacado: Boolean = false,
) {
    // The caller's modifier comes first, so a weight set by the row applies to the chip's outer
    // box before clip and background.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(EsquiEstacionColor.gris94)
            .padding(horizontal = 2.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // When conBorde is true, a 1 dp grey ring is drawn over the 9 dp dot.
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(colorEsqui(hex))
                    .then(if (conBorde) Modifier.border(1.dp, Color(0xFF999999), CircleShape) else Modifier)
            )
            // destacado only changes the value size, from 15 to 17 sp.
            Text(
                valor,
                color = Tinta.negro,
                fontSize = (if (destacado) 17 else 15).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            texto,
            color = Tinta.grisTexto,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Cabecera: nombre, etiqueta de estado, días que faltan y el tiempo en Borreguiles. */
@Composable
private fun EsquiParteCabecera(
    nombre: String,
    parte: EsquiParte,
    horas: List<EsquiMeteoHora>?,
    onMeteo: (() -> Unit)?,
    hoy: String,
    ahoraFijo: Long?,
) {
    val logica = EsquiParteLogica
    // Days remaining are computed only when there are no figures for today, the same test that
    // switches the card body.
    val faltan = if (logica.conCifrasDeHoy(parte)) null else logica.faltanDias(parte.apertura, hoy)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                tEst("%s hoy", nombre),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The label colour is computed once and used both for the text and, at 14% alpha,
                // for the pill behind it.
                val colorEtiqueta = colorEsqui(logica.hexEtiqueta(parte))
                Text(
                    logica.etiqueta(parte),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(colorEtiqueta.copy(alpha = 0.14f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = colorEtiqueta,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                faltan?.let {
                    Text(
                        it,
                        color = Tinta.negro,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The weather column is composed only when hours were given, and it can still draw
        // nothing.
        if (horas != null) {
            EsquiTiempoBorreguiles(horas, onMeteo, ahoraFijo)
        }
    }
}

/** Avisos de carretera (cadenas, nieve u otros) en un recuadro ámbar. */
@Composable
fun EsquiParteCarretera(avisos: List<EsquiParte.Carretera>) {
    // With no warnings, no amber box is emitted at all.
    if (avisos.isEmpty()) return
    // The amber comes from the yellow traffic-light level, so road warnings match that colour
    // elsewhere.
    val ambar = colorEsqui(EsquiMeteoSemaforo.AMARILLO.hex)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.5.dp, ambar, RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (aviso in avisos) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chains and snow share the snowflake icon; any other tipo, including an empty
                // one, shows the warning sign.
                Icon(
                    if (aviso.tipo == "cadenas" || aviso.tipo == "nieve") Icons.Filled.AcUnit else Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ambar,
                )
                Text(aviso.texto, color = Tinta.negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Tiempo actual en Borreguiles: icono, temperatura y máx/mín. */
@Composable
fun EsquiTiempoBorreguiles(horas: List<EsquiMeteoHora>, onMeteo: (() -> Unit)?, ahoraFijo: Long? = null) {
    // Seconds, matching hoyEsqui. remember has no key, so this initial value is taken only on
    // first composition.
    var ahora by remember { mutableLongStateOf(ahoraFijo ?: System.currentTimeMillis() / 1000) }
    // Sin hora fija, se refresca cada 5 minutos
    LaunchedEffect(ahoraFijo) {
        // Keyed on ahoraFijo: with a fixed time the effect returns at once. Otherwise the loop
        // runs until the composable leaves, when its coroutine is cancelled.
        if (ahoraFijo != null) return@LaunchedEffect
        while (true) {
            // 300_000 ms is five minutes. Each tick updates ahora, which recomposes and repeats
            // the tiempo lookup.
            delay(300_000L)
            ahora = System.currentTimeMillis() / 1000
        }
    }
    // When there is no weather for this moment, the function returns before emitting anything,
    // leaving the header with only its left column.
    val tiempo = EsquiMeteoEncabezado.tiempo(horas, ahora) ?: return
    Column(
        modifier = Modifier.then(if (onMeteo != null) Modifier.clickable(onClick = onMeteo) else Modifier),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        tiempo.titulo?.let {
            Text(it, color = Tinta.grisTexto, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is larger when no temperature stands beside it: 30 dp alone, 26 dp next to
            // the number.
            EsquiIconoTiempo(tiempo.sf, if (tiempo.temp == null) 30.dp else 26.dp)
            tiempo.temp?.let { temp ->
                Spacer(Modifier.width(6.dp))
                Text(
                    EsquiMeteoEncabezado.gradosT(temp),
                    color = Tinta.negro,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The max/min line is omitted when maxMin returns null.
        EsquiMeteoEncabezado.maxMin(tiempo)?.let {
            Text(
                it,
                color = Tinta.grisTexto,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** El icono de un tiempo, con los colores de su símbolo. */
@Composable
fun EsquiIconoTiempo(sf: String?, tamano: Dp) {
    // The tint is the last colour in the symbol's palette. A null sf is passed to paleta as an
    // empty string, but to iconoEsqui as null.
    Icon(iconoEsqui(sf), null, Modifier.size(tamano), tint = colorEsqui(EsquiMeteoPistas.paleta(sf.orEmpty()).last()))
}
