package com.belradex.fitxo

import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Lógica pura de "Hoy → Cuerpo": ejes del gráfico, tono, selector de decimales,
 * regla flecha↔Δ, rótulo de IMC y sanitización del JSON recibido. Los campos
 * toleran null explícito en el JSON.
 */
object CuerpoHoyLogicaCH {

    // verde por defecto; el canal de IMC del server prevalece.
    val verdeImc = listOf(17.5, 50.0)

    val rayasImc = listOf(18.5, 25.0)

    // zonas del marcador: true = verde, false = ámbar
    val zonasImc = listOf(
        Triple(17.0, 18.5, false), // bajo: ámbar
        Triple(18.5, 25.0, true),  // normal: verde
        Triple(25.0, 27.5, false), // alto: ámbar
    )

    fun verde(imc: JsonObject?): List<Double> =
        (imc?.get("verde") as? JsonArray)?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() }
            ?.takeIf { it.size == 2 && it.all { x -> x.isFinite() } }
            ?: verdeImc

    // eje del marcador: al menos 17 → 27,5, ampliado para que quepan los valores
    fun ejeImc(vs: List<Double>): Pair<Double, Double> {
        // With values [16.2, 30] the axis is 15.7 → 30.5. With no values it is 17 → 27.5.
        val lo = minOf(17.0, (vs.minOrNull() ?: 17.0) - 0.5)
        val hi = maxOf(27.5, (vs.maxOrNull() ?: 27.5) + 0.5)
        return Pair(lo, hi)
    }

    fun fraseImc(b: JsonObject?, en: Boolean): String {
        // texto del server manda si existe
        b?.s("frase")?.takeIf { it.isNotEmpty() }?.let { return it }
        // A missing texto falls to the healthy range. Only the English branch also accepts "low"
        // and "high".
        val k = (b?.s("texto") ?: "").lowercase()
        return if (en) {
            val rango = when (k) {
                "bajo", "low" -> "low"
                "alto", "high" -> "high"
                else -> "healthy"
            }
            "Your BMI is in the $rango range"
        } else {
            val rango = when (k) {
                "bajo" -> "bajo"
                "alto" -> "alto"
                else -> "saludable"
            }
            "Tu IMC está en el rango $rango"
        }
    }

    fun tono(m: JsonObject): String {
        val tendencia = m.s("tendencia")
        // sin "bien" verdadero o falso ⇒ neutro
        val bien = (m["bien"] as? kotlinx.serialization.json.JsonPrimitive)?.content
        // A JSON string "true" counts the same as the boolean, because content is compared.
        return if ((tendencia == "sube" || tendencia == "baja") && (bien == "true" || bien == "false")) {
            if (bien == "true") "bien" else "mal"
        } else "neutro"
    }

    fun serie(o: JsonObject): List<Pair<String, Double>> =
        o.objs("serie").mapNotNull { p ->
            val t = p.s("t")
            val vRaw = (p["v"] as? kotlinx.serialization.json.JsonPrimitive)?.content
            val v = vRaw?.toDoubleOrNull()
            // Points without t, or whose v is not a finite number (for example "NaN"), are
            // skipped.
            if (t != null && v != null && v.isFinite()) Pair(t, v) else null
        }

    fun tendencia(o: JsonObject, n: Int): List<Double>? {
        val raw = o["tendencia"] as? JsonArray ?: return null
        val ys = raw.map { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() }
        // One non-numeric or non-finite entry rejects the whole array. The size must match the
        // series length n.
        if (n < 2 || ys.size != n || ys.any { it == null || !it.isFinite() }) return null
        // Nothing is removed here, since nulls were already rejected. This only narrows the type.
        return ys.filterNotNull()
    }

    /** Flecha según el signo de la cifra: "+" sube, "−" o "-" baja;
     *  null = sin signo. */
    fun flechaCifra(valor: String): String? {
        val t = valor.trim()
        return when {
            t.startsWith("+") -> "sube"
            // Accepts both the minus sign and the ASCII hyphen.
            t.startsWith("−") || t.startsWith("-") -> "baja"
            else -> null
        }
    }

    /** true cuando el server no dio valor: "—" (guion largo) o vacío = sin dato. */
    fun sinDato(valor: String?): Boolean = valor.isNullOrBlank() || valor == "—"

    /** primera letra en mayúscula. */
    fun mayuscula(s: String): String =
        if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)

    /**
     * Cambio respecto a la medida anterior: canal `cambio` del server si trae
     * texto (flecha sube/baja, si no "igual"); si no, `hoy.delta` con `hoy.tono`
     * como flecha.
     */
    fun cambio(p: JsonObject, hoy: JsonObject?): Pair<String, String>? {
        p.o("cambio")?.let {
            val texto = it.s("texto")
            // A server texto, even an empty one, wins over hoy.delta. The fallback below requires
            // a non-blank delta.
            if (texto != null) {
                val flecha = it.s("flecha")?.takeIf { f -> f == "sube" || f == "baja" }
                return Pair(texto, flecha ?: "igual")
            }
        }
        hoy?.s("delta")?.takeIf { it.isNotBlank() }?.let { delta ->
            val tendencia = hoy.s("tono")?.takeIf { it == "sube" || it == "baja" }
            return Pair(delta, tendencia ?: "igual")
        }
        return null
    }

    /** Bloque IMC del hero: server si lo manda; si no, derivado de hoy.imc. */
    fun imc(p: JsonObject, hoy: JsonObject?): JsonObject? {
        val delServer = p.o("imc")
        val deHoy = hoy?.o("imc")
        val s = delServer
            ?: deHoy
            ?: return null
        // If the server block exists but lacks valor, the result is null even when hoy has one.
        if (s.s("valor") == null) return null
        val salida = kotlinx.serialization.json.buildJsonObject {
            put("valor", s.s("valor")!!)
            // Without pct the marker sits in the middle.
            put("pct", s.d("pct") ?: 50.0)
            (delServer?.s("tono") ?: deHoy?.s("tono"))?.let { put("tono", it) }
            (delServer?.s("texto") ?: deHoy?.s("texto"))?.let { put("texto", it) }
            (delServer?.s("ideal") ?: deHoy?.s("ideal"))?.let { put("ideal", it) }
            // verde del server si trae dos valores; si no, el de hoy
            val verdeFinal = if ((delServer?.get("verde") as? JsonArray)?.size == 2) {
                verde(delServer).map { JsonPrimitive(it) }
            } else {
                verde(deHoy).map { JsonPrimitive(it) }
            }
            put("verde", JsonArray(verdeFinal))
        }
        return salida
    }

    /** 3 mediciones: canal `tres` del server si llega; si no, derivadas de la
     *  rejilla `medidas` (grasa, músculo y cintura). */
    fun tres(d: JsonObject): List<JsonObject> {
        val directo = d.objs("tres").filter { it.s("nombre") != null }
        // Any entries with a nombre win, capped at three.
        if (directo.isNotEmpty()) return directo.take(3)
        val medidas = d.objs("medidas")
        val mapDef = listOf(
            "body_fat_pct" to "Grasa",
            "muscle_mass" to "Músculo",
            "waist" to "Cintura",
        )
        val lista = mapDef.map { (kind, nombre) ->
            val m = medidas.firstOrNull { it.s("kind") == kind } ?: return@map null
            kotlinx.serialization.json.buildJsonObject {
                put("nombre", nombre)
                put("valor", m.s("valor") ?: "—")
                put("unidad", m.s("unidad") ?: "")
                m.s("tendencia")?.let { put("tendencia", it) }
                (m["bien"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toBooleanStrictOrNull()
                    ?.let { put("bien", it) }
            }
        }
        return lista.filterNotNull()
    }

    /** número pequeño de la columna: mismo semáforo que tono() */
    fun tonoTres(c: JsonObject): String {
        val t = c.s("tendencia")
        val bien = (c["bien"] as? kotlinx.serialization.json.JsonPrimitive)?.content
        return if ((t == "sube" || t == "baja") && (bien == "true" || bien == "false")) {
            if (bien == "true") "bien" else "mal"
        } else "neutro"
    }

    /** Rejilla de medidas con la tarjeta IMC insertada: delante de la cintura
     *  si la hay; al final si no. */
    fun medidasConImc(d: JsonObject, imc: JsonObject?): List<JsonObject> {
        // Entries without kind are dropped even when the list is returned unchanged.
        val lista = d.objs("medidas").filter { it.s("kind") != null }
        val yaIncluida = lista.any { it.s("kind") == "bmi" }
        // Avoids a second IMC card when medidas already has one.
        if (yaIncluida || imc == null) return lista
        val bmi = kotlinx.serialization.json.buildJsonObject {
            put("kind", "bmi")
            put("rotulo", "IMC")
            put("valor", imc.s("valor") ?: "—")
            put("color", "#4f5bd5")
            d.o("peso")?.s("fecha")?.let { put("fecha", it) }
            put("barra", kotlinx.serialization.json.buildJsonObject {
                put("pct", imc.d("pct") ?: 50.0)
                // Falls back to the default band when imc has no valid verde.
                put("verde", JsonArray(verde(imc).map { JsonPrimitive(it) }))
                put("texto", imc.s("texto") ?: "")
                imc.s("tono")?.let { put("tono", it) }
                imc.s("ideal")?.let { put("ideal", it) }
            })
        }
        val iCintura = lista.indexOfFirst { it.s("kind") == "waist" }
        // Inserted before the first waist entry only.
        return if (iCintura < 0) lista + bmi else {
            lista.subList(0, iCintura) + bmi + lista.subList(iCintura, lista.size)
        }
    }

    /** Posiciones de los puntos en el eje X: escala temporal (proporcional a la
     *  fecha real) con fallback al índice equiespaciado si las fechas no se
     *  parsean o no avanzan. */
    fun posiciones(serie: List<Pair<String, Double>>): List<Double> {
        // A single point is centred at 0.5. An empty series gives no positions.
        if (serie.size < 2) return if (serie.size == 1) listOf(0.5) else emptyList()
        val ts = serie.map { p ->
            runCatching { java.time.OffsetDateTime.parse(p.first).toInstant().toEpochMilli().toDouble() }.getOrNull()
        }
        val validos = ts.filterNotNull()
        // Every date must parse and the last must be later than the first. Days 0, 1 and 3 map to
        // 0, 0.333 and 1.
        return if (validos.size == serie.size && validos.last() > validos.first()) {
            validos.map { (it - validos.first()) / (validos.last() - validos.first()) }
        } else {
            // Equal spacing by index. Three points give 0, 0.5 and 1.
            serie.indices.map { it.toDouble() / (serie.size - 1) }
        }
    }

    /** Índice del punto más cercano a x. null si vacío. Empate ⇒ el de
     *  la izquierda (`<` estricto). */
    fun cercano(x: Double, xs: List<Double>): Int? {
        if (xs.isEmpty()) return null
        var best = 0
        var d = abs(xs[0] - x)
        for (i in 1 until xs.size) {
            val dd = abs(xs[i] - x)
            // The strict comparison keeps the earlier index on ties.
            if (d > dd) { d = dd; best = i }
        }
        return best
    }

    /** Eje por meses cuando la mediana de huecos entre mediciones es ≥ 25 días. */
    fun porMeses(serie: List<Pair<String, Double>>): Boolean {
        // Unparseable dates are dropped, so a gap can span a skipped point.
        val ts = serie.mapNotNull { p -> runCatching { java.time.OffsetDateTime.parse(p.first).toInstant().toEpochMilli() }.getOrNull() }
        if (ts.size < 2) return false
        val huecos = ts.zipWithNext { a, b -> b - a }.sorted()
        // Must be a Long. 25 days is 2,160,000,000 ms, which is above Int.MAX_VALUE.
        val p25 = 25L * 24 * 60 * 60 * 1000
        // For an even number of gaps this takes the upper middle one. Gaps of 10 and 30 days pick
        // 30, so the axis goes by months.
        return huecos[huecos.size / 2] >= p25
    }

    /** Selector de decimales: 2 decimales · quita un cero final ·
     *  separador de cara (coma es / punto en). */
    fun cifra(v: Double, en: Boolean): String {
        // Rounds to cents before formatting, so 68.755 and 68.754 are decided by Math.round rather
        // than by the formatter.
        var s = String.format(Locale.US, "%.2f", Math.round(v * 100) / 100.0)
        // Only one trailing zero is dropped: 70.00 becomes 70.0, never 70.
        if (s.endsWith("0")) s = s.dropLast(1) // ej. 68.80 -> 68.8; 68.70 -> 68.7; 68.75 se mantiene
        return if (en) s else s.replace(".", ",")
    }

    /**
     * Rótulo del tip del gráfico: cifra con unidad y, si la fecha se parsea,
     * " · " y la fecha del punto ("d MMM", o "LLLL yyyy" en series por meses),
     * sin puntos.
     */
    fun textoPunto(
        p: Pair<String, Double>,
        unidad: String?,
        meses: Boolean,
        en: Boolean,
    ): String {
        val num = cifra(p.second, en)
        val base = num + (if (!unidad.isNullOrEmpty()) " $unidad" else "")
        val fecha = runCatching {
            // Converted to the device zone, so the day shown can differ from the day in the
            // string.
            java.time.OffsetDateTime.parse(p.first).atZoneSameInstant(java.time.ZoneId.systemDefault())
        }.getOrNull() ?: return base
        // LLLL is the standalone month name.
        val patron = if (meses) "LLLL yyyy" else "d MMM"
        val formateador = java.time.format.DateTimeFormatter.ofPattern(patron,
            if (en) Locale.ENGLISH else Locale("es", "ES"))
        // Strips any period the locale puts in the abbreviated month.
        val textoFecha = fecha.format(formateador).replace(".", "")
        return "$base · $textoFecha"
    }
}
