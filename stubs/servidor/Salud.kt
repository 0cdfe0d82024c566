// Servidor de prueba: Salud. Las páginas de la pestaña y el recuadro del reloj se calculan de lo que
// el usuario ha subido (muestras de Health Connect por api/apple/ingest, su check-in de cómo se
// siente y su objetivo de sueño); además el objetivo de sueño, el plan de cintura, las sesiones de
// meditación y las páginas que abren los pies.
package com.belradex.fitxo.servidor

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TreeMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

internal fun Servidor.salud() {
    get("api/movil/pantalla-salud-paginas") { p -> ok("paginas" to JsonArray(paginasSalud(p.yo, p.en))) }
    get("api/movil/pantalla-salud") { p -> ok(recuadroSalud(p.yo, p.en)) }

    accion("sensacion.guardar") { p, c ->
        val valor = c.texto("valor")?.toDoubleOrNull()?.toInt()
        if (valor == null || valor !in 1..5) return@accion fallo(400, t(p.en, "Elige cómo te sientes.", "Pick how you feel."))
        val motivo = c.texto("motivo").orEmpty()
        val antes = p.yo.datos["sensacion"] as? Sensacion
        // Una cara nueva pregunta el motivo; el mismo valor con motivo o vacío («Saltar») lo cierra.
        val preguntar = motivo.isEmpty() && (antes == null || antes.dia != hoy() || antes.valor != valor)
        p.yo.datos["sensacion"] = Sensacion(valor, motivo, hoy(), preguntar)
        ok()
    }

    // Health Connect: muestras por (kind, fecha), entrenos por id (datos["entrenosHC"]; "entrenos" es el historial), y el último diagnóstico.
    post("api/apple/ingest") { p ->
        val muestras = p.json["samples"] as? JsonArray ?: return@post fallo(400, "samples")
        for (m in muestras) {
            val o = m as? JsonObject ?: continue
            val kind = o.s("kind") ?: continue
            val fecha = o.s("date") ?: continue
            if (o.num("value") == null) continue
            p.yo.muestras.getOrPut(kind) { TreeMap() }[fecha] = o
        }
        (p.json["workouts"] as? JsonArray)?.forEach { w -> (w as? JsonObject)?.s("id")?.let { p.yo.entrenos[it] = w } }
        p.yo.datos["ingest"] = Instant.now()
        ok("recibidas" to muestras.size)
    }
    post("api/movil/diagnostico") { p -> p.yo.datos["diagnostico"] = p.json; ok() }

    // VO2máx: una prueba apuntada a mano (Cooper, cinta…) se guarda con su fecha y sale en la página.
    pagina("/salud/vo2-prueba") { p, _ -> ok(obj("titulo" to t(p.en, "Apuntar prueba", "Log a test"), "secciones" to arr(obj("filas" to arr(
        obj("tipo" to "formulario", "texto" to t(p.en, "Guardar", "Save"), "accion" to obj("nombre" to "vo2.prueba", "luego" to obj("abrir" to "/salud?pagina=vo2max")),
            "campos" to arr(obj("tipo" to "texto", "nombre" to "v", "titulo" to t(p.en, "VO2máx (ml/kg/min)", "VO2 max (ml/kg/min)"))))))))) }
    accion("vo2.prueba") { p, c ->
        val v = c.texto("v")?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it in 10.0..90.0 }
            ?: return@accion ok("error" to t(p.en, "Escribe un VO2máx entre 10 y 90.", "Enter a VO2 max between 10 and 90."))
        p.yo.pruebasVo2() += obj("t" to Instant.now().toString(), "v" to v, "texto" to cifra(v, p.en), "fecha" to dia(Instant.now(), p.en), "tipo" to "cooper")
        ok()
    }

    pagina("/salud/objetivo-sueno") { p, _ -> ok(objetivoSueno(p.yo, p.en)) }
    accion("sueno.objetivo") { p, c ->
        val h = c.texto("sleep_h").orEmpty()
        if (h.isEmpty()) p.yo.datos.remove("suenoObjetivo")
        else p.yo.datos["suenoObjetivo"] = ((h.toDoubleOrNull() ?: return@accion fallo(400, t(p.en, "Ese objetivo no vale.", "That goal isn't valid."))) * 60).roundToInt()
        ok()
    }

    pagina("/salud/cintura") { p, _ -> ok(planCintura(p.yo, p.en)) }
    // Los pies de Salud abren su área: lo que se tiene de ella, en filas de texto.
    for (area in listOf("corazon", "recuperacion", "actividad", "longevidad", "analiticas"))
        pagina("/salud/$area") { p, _ -> ok(paginaPie(p.yo, area, p.en)) }
    accion("cintura.empezar") { p, _ -> p.yo.cintura["activo"] = true; p.yo.cintura["hechas"] = 0; ok() }
    accion("cintura.dejar") { p, _ -> p.yo.cintura["activo"] = false; ok("abrir" to "/salud") }
    accion("cintura.nivel") { p, c -> p.yo.cintura["nivel"] = c.s("nivel") ?: "suave"; ok() }
    accion("cintura.dias") { p, c -> p.yo.cintura["dias"] = c.texto("dias")?.toIntOrNull() ?: 3; ok() }
    accion("cintura.sesion") { p, _ -> p.yo.cintura["hechas"] = (p.yo.cintura["hechas"] as? Int ?: 0) + 1; ok() }

    accion("meditacion.guardar") { p, c ->
        val s = c.texto("segundos")?.toIntOrNull() ?: 0
        if (s < 60) return@accion fallo(400, t(p.en, "Las sesiones de menos de un minuto no se guardan.", "Sessions under a minute aren't saved."))
        val m = obj("sesionId" to "m${p.yo.meditaciones.size + 1}", "tipo" to c.s("tipo"), "segundos" to s,
            "duracion" to "${s / 60} min", "sonido" to c.s("sonido"), "inicio" to c.s("inicio"))
        p.yo.meditaciones += m
        ok(m)
    }
}

private class Sensacion(val valor: Int, val motivo: String, val dia: LocalDate, val preguntar: Boolean)

private val zona get() = ZoneId.systemDefault()
private fun hoy() = LocalDate.now(zona)
private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es
private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull

@Suppress("UNCHECKED_CAST")
private val Usuario.muestras get() = datos.getOrPut("muestras") { TreeMap<String, TreeMap<String, JsonObject>>() } as TreeMap<String, TreeMap<String, JsonObject>>
@Suppress("UNCHECKED_CAST")
private val Usuario.entrenos get() = datos.getOrPut("entrenosHC") { LinkedHashMap<String, JsonObject>() } as MutableMap<String, JsonObject>
@Suppress("UNCHECKED_CAST")
private val Usuario.cintura get() = datos.getOrPut("cintura") { mutableMapOf<String, Any>("activo" to true, "nivel" to "suave", "dias" to 3, "hechas" to 0) } as MutableMap<String, Any>
@Suppress("UNCHECKED_CAST")
private val Usuario.meditaciones get() = datos.getOrPut("meditaciones") { mutableListOf<JsonObject>() } as MutableList<JsonObject>

/** Los valores de un kind, del más antiguo al más nuevo. */
private fun Usuario.serie(kind: String): List<Pair<Instant, Double>> = muestras[kind].orEmpty().values.mapNotNull { m ->
    val f = runCatching { Instant.parse(m.s("date")) }.getOrNull()
    val v = m.num("value")
    if (f != null && v != null) f to v else null
}.sortedBy { it.first }

private fun Usuario.ultimo(kind: String) = serie(kind).lastOrNull()?.second
private fun Usuario.deHoy(kind: String) = serie(kind).lastOrNull { it.first.atZone(zona).toLocalDate() == hoy() }?.second
@Suppress("UNCHECKED_CAST")
private fun Usuario.pruebasVo2() = datos.getOrPut("pruebasVo2") { mutableListOf<JsonObject>() } as MutableList<JsonObject>
private fun Usuario.objetivoSueno() = datos["suenoObjetivo"] as? Int ?: 480
private fun Usuario.sensacionHoy() = (datos["sensacion"] as? Sensacion)?.takeIf { it.dia == hoy() }

private fun miles(v: Double, en: Boolean) = String.format(if (en) Locale.US else Locale("es", "ES"), "%,d", v.roundToInt())
    .replace('\u00A0', '.')
private fun cifra(v: Double, en: Boolean, dec: Int = 1) =
    String.format(Locale.US, "%.${dec}f", v).trimEnd('0').trimEnd('.').let { if (en) it else it.replace('.', ',') }
private fun hm(min: Double) = "${min.toInt() / 60}:${"%02d".format(min.toInt() % 60)}"
private fun dia(i: Instant, en: Boolean) = i.atZone(zona).toLocalDate().let {
    "${it.dayOfMonth} " + (if (en) listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    else listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sept", "oct", "nov", "dic"))[it.monthValue - 1]
}
private fun puntos(s: List<Pair<Instant, Double>>, f: (Double) -> Double = { it }) = JsonArray(s.map { obj("t" to it.first.toString(), "v" to f(it.second)) })
private fun arr(vararg o: JsonObject?) = JsonArray(o.filterNotNull())

// ── Vitalidad ──

/** Las notas 0–100 de cada eje, o null sin datos. */
private fun ejes(u: Usuario): Map<String, Int?> {
    val sueno = u.ultimo("sleep_total")?.let { (it / u.objetivoSueno() * 100).coerceIn(0.0, 100.0).roundToInt() }
    val cardio = u.ultimo("resting_heart_rate")?.let { (100 - (it - 50) * 2).coerceIn(0.0, 100.0).roundToInt() }
    val pasos = u.serie("step_count").takeLast(7).map { it.second }.takeIf { it.isNotEmpty() }?.average()
    val actividad = pasos?.let { (it / 80).coerceIn(0.0, 100.0).roundToInt() }
    val animo = u.sensacionHoy()?.let { it.valor * 20 }
    return linkedMapOf("sueno" to sueno, "cardio" to cardio, "actividad" to actividad, "animo" to animo)
}

private fun bienestar(u: Usuario, en: Boolean): JsonObject {
    val e = ejes(u)
    val notas = e.values.filterNotNull()
    val nota = notas.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
    val nombres = mapOf("sueno" to t(en, "Sueño", "Sleep"), "cardio" to t(en, "Corazón", "Heart"),
        "actividad" to t(en, "Actividad", "Activity"), "animo" to t(en, "Ánimo", "Mood"))
    val sf = mapOf("sueno" to "moon.zzz.fill", "cardio" to "heart.fill", "actividad" to "figure.walk", "animo" to "face.smiling")
    val ruta = mapOf("sueno" to "/salud?pagina=sueno", "cardio" to "/salud?pagina=corazon", "actividad" to "/salud?pagina=actividad", "animo" to "/salud/radar")
    val dato = mapOf(
        "sueno" to u.ultimo("sleep_total")?.let { hm(it) + " h" }, "cardio" to u.ultimo("resting_heart_rate")?.let { "${it.roundToInt()} ppm" },
        "actividad" to u.ultimo("step_count")?.let { miles(it, en) + t(en, " pasos", " steps") },
        "animo" to u.sensacionHoy()?.let { t(en, "nivel ${it.valor} de 5", "level ${it.valor} of 5") },
    )
    val flojo = e.entries.filter { it.value != null }.minByOrNull { it.value!! }
    val s = u.sensacionHoy()
    return obj(
        "resumen" to nota?.let { obj("titular" to t(en, "Tu energía de hoy: $it", "Your energy today: $it"),
            "texto" to if (it >= 60) t(en, "Vas bien: puedes apretar hoy.", "You're doing well: you can push today.") else t(en, "Hoy toca suave.", "Take it easy today.")) },
        "radar" to obj("score" to nota),
        "ejes" to JsonArray(e.map { (k, v) ->
            obj("nombre" to nombres[k], "score" to v, "dato" to dato[k], "resumen" to if (v == null) t(en, "Sin datos", "No data") else null,
                "sf" to sf[k], "color" to "#118F83", "ruta" to ruta[k])
        }),
        "paso" to flojo?.let { (k, _) -> obj("titulo" to t(en, "Cuida tu ${nombres[k]!!.lowercase()}", "Look after your ${nombres[k]!!.lowercase()}"),
            "texto" to t(en, "Es el eje más bajo de hoy.", "It's today's lowest area."), "sf" to sf[k], "eje" to k, "ruta" to ruta[k]) },
        "sensacion" to obj("valor" to s?.valor, "motivo" to s?.motivo?.takeIf { it.isNotEmpty() }, "preguntar" to (s?.preguntar ?: true),
            "consejo" to if (s != null && s.valor <= 2) t(en, "Hoy prioriza descansar y dormir bien.", "Today, rest and sleep well come first.") else null),
        "nota" to t(en, "Se calcula con lo que mide el reloj y con cómo te sientes.", "Worked out from what your watch measures and how you feel."),
        "info" to obj("titulo" to t(en, "Cómo se calcula", "How it's calculated"), "subtitulo" to t(en, "Tu energía de hoy", "Your energy today"),
            "bloques" to JsonArray(e.map { (k, v) -> obj("eje" to k, "titulo" to nombres[k], "texto" to (dato[k] ?: t(en, "Sin datos", "No data")), "nota" to v, "sf" to sf[k]) })),
    )
}

// ── Páginas ──

private fun paginasSalud(u: Usuario, en: Boolean): List<JsonObject> {
    val b = bienestar(u, en)
    val nota = (b["radar"] as JsonObject).num("score")?.roundToInt()
    val sueno = u.serie("sleep_total")
    val ultimoSueno = sueno.lastOrNull()?.second
    val objetivo = u.objetivoSueno()
    val pasos = u.serie("step_count")
    val semana = (6 downTo 0).map { hoy().minusDays(it.toLong()) }
    val pasosDia = semana.map { d -> d to (pasos.lastOrNull { it.first.atZone(zona).toLocalDate() == d }?.second ?: 0.0) }
    val reposo = u.serie("resting_heart_rate")
    val vo2 = u.serie("vo2_max")
    val prueba = u.pruebasVo2().lastOrNull()
    val vo2Ultimo = prueba?.num("v") ?: vo2.lastOrNull()?.second
    return listOfNotNull(
        obj("id" to "bienestar", "titulo" to t(en, "Vitalidad", "Vitality"), "sf" to "bolt.heart.fill", "color" to "#118F83",
            "hero" to obj("valor" to (nota?.toString() ?: "—"), "etiqueta" to if (nota == null) t(en, "sin datos aún", "no data yet") else t(en, "energía de hoy", "today's energy")),
            "bienestar" to b),
        obj("id" to "sueno", "titulo" to t(en, "Sueño", "Sleep"), "sf" to "moon.zzz.fill", "color" to "#2F8DF5", "chip" to ultimoSueno?.let { hm(it) },
            "hero" to obj("valor" to (ultimoSueno?.let { hm(it) } ?: "—"), "minutos" to ultimoSueno, "objetivoMin" to objetivo, "escalaMin" to 600,
                "objetivoTexto" to t(en, "Meta · ", "Goal · ") + hm(objetivo.toDouble()), "etiqueta" to t(en, "última noche", "last night")),
            "meta" to obj("ruta" to "/salud/objetivo-sueno", "texto" to t(en, "Objetivo ", "Goal ") + hm(objetivo.toDouble()) + " h",
                "etiqueta" to sueno.takeLast(7).takeIf { it.isNotEmpty() }?.let { s -> t(en, "media ", "average ") + hm(s.map { it.second }.average()) },
                "valor" to ultimoSueno?.let { it / 60 }, "min" to 4, "max" to 10, "objetivo" to objetivo / 60.0, "objetivoTexto" to hm(objetivo.toDouble()) + " h"),
            "serie" to puntos(sueno) { (it / 6).roundToInt() / 10.0 }, "serieUnidad" to "h", "serieEtiqueta" to t(en, "horas de sueño", "hours of sleep"),
            "cifras" to JsonArray(listOf("sleep_light" to "ligero", "sleep_deep" to "profundo", "sleep_rem" to "rem", "sleep_awake" to "despierto").mapNotNull { (k, fase) ->
                u.ultimo(k)?.let { obj("valor" to it.roundToInt().toString(), "unidad" to "min", "nombre" to fase, "fase" to fase) }
            })),
        obj("id" to "actividad", "titulo" to t(en, "Actividad", "Activity"), "sf" to "figure.walk", "color" to "#17C3B0", "chip" to u.deHoy("step_count")?.let { miles(it, en) },
            "anillos" to obj(
                "anillos" to arr(obj("nombre" to t(en, "Movimiento", "Move"), "valor" to (u.deHoy("active_energy") ?: 0.0), "objetivo" to 500, "color" to "#FF3B30"),
                    obj("nombre" to t(en, "Ejercicio", "Exercise"), "valor" to (u.deHoy("apple_exercise_time") ?: 0.0), "objetivo" to 30, "color" to "#34C759")),
                "anilloPasos" to obj("nombre" to t(en, "Pasos", "Steps"), "valor" to (u.deHoy("step_count") ?: 0.0), "objetivo" to 8000, "color" to "#17C3B0"),
                "entrenos" to u.entrenos.size.takeIf { it > 0 }?.let { t(en, "$it entrenos", "$it workouts") },
                "pisos" to obj("valor" to (u.deHoy("flights_climbed") ?: 0.0), "meta" to 10)),
            "serie" to puntos(pasos), "serieUnidad" to t(en, "pasos", "steps"), "serieEtiqueta" to t(en, "pasos al día", "steps a day"),
            "barras" to JsonArray(pasosDia.map { (d, v) -> obj("etiqueta" to "${d.dayOfMonth}", "valor" to v) }),
            "barrasEtiqueta" to t(en, "Pasos, 7 días", "Steps, 7 days"), "barrasMedia" to miles(pasosDia.map { it.second }.average(), en),
            "barrasObjetivo" to obj("valor" to 8000, "texto" to miles(8000.0, en)),
            "ruta" to "/entrenar/gps/correr", "rutaTexto" to t(en, "Empezar a correr", "Start running")),
        obj("id" to "corazon", "titulo" to t(en, "Corazón", "Heart"), "sf" to "heart.fill", "color" to "#E6544A",
            "chip" to reposo.lastOrNull()?.let { "${it.second.roundToInt()}" },
            "hero" to obj("valor" to (reposo.lastOrNull()?.second?.roundToInt()?.toString() ?: "—"), "unidad" to "ppm", "etiqueta" to t(en, "pulso en reposo", "resting heart rate")),
            "serie" to puntos(reposo), "serieUnidad" to "ppm", "serieEtiqueta" to t(en, "en reposo", "at rest")),
        obj("id" to "vo2max", "titulo" to "VO2máx", "sf" to "lungs.fill", "color" to "#40A65C", "chip" to vo2Ultimo?.let { cifra(it, en) },
            "vo2Fuentes" to obj("texto" to (vo2Ultimo?.let { cifra(it, en) } ?: "—"), "etiqueta" to "ml/kg/min", "manda" to if (prueba != null) "prueba" else "reloj",
                "filas" to arr(vo2.lastOrNull()?.let { obj("icono" to "reloj", "rotulo" to t(en, "Reloj", "Watch"), "valor" to cifra(it.second, en), "detalle" to dia(it.first, en)) },
                    prueba?.let { obj("icono" to "prueba", "rotulo" to t(en, "Última prueba", "Last test"), "valor" to it.s("texto"), "detalle" to it.s("fecha")) }),
                "porQue" to if (prueba != null) t(en, "Manda tu última prueba.", "Your latest test counts.") else t(en, "Sale de tu reloj por Health Connect.", "It comes from your watch through Health Connect."),
                "anadir" to obj("texto" to t(en, "Apuntar prueba", "Log a test"), "detalle" to t(en, "Cooper, cinta o laboratorio", "Cooper, treadmill or lab"), "ruta" to "/salud/vo2-prueba"),
                "pruebas" to JsonArray(u.pruebasVo2()),
                "leyendaReloj" to t(en, "Reloj", "Watch"), "leyendaPruebas" to t(en, "Pruebas", "Tests")),
            "serie" to puntos(vo2), "serieObjetivo" to obj("valor" to 45, "texto" to t(en, "Objetivo 45", "Goal 45")), "seriePeriodos" to true,
            "serieTitulo" to t(en, "Tu VO2máx", "Your VO2 max")),
        obj("id" to "longevidad", "titulo" to t(en, "Longevidad", "Longevity"), "sf" to "leaf.fill", "color" to "#40A65C",
            "titular" to t(en, "Lo que más pesa a largo plazo", "What matters most in the long run"),
            "texto" to t(en, "Sueño, pasos y pulso en reposo de tus últimas semanas.", "Sleep, steps and resting heart rate over recent weeks."),
            "enlaces" to arr(obj("ruta" to "/salud/cintura", "texto" to t(en, "Plan cintura", "Waist plan")))),
    )
}

/** El recuadro del reloj (s2): los pies de cada página. */
private fun recuadroSalud(u: Usuario, en: Boolean): JsonObject {
    val sueno = u.ultimo("sleep_total")
    val objetivo = u.objetivoSueno()
    val media = { k: String -> u.serie(k).takeLast(7).map { it.second }.takeIf { it.isNotEmpty() }?.average() }
    val bola = { bien: Boolean -> if (bien) "🟢" else "🟡" }
    return obj(
        "longevidad" to JsonArray(listOfNotNull(
            media("sleep_total")?.let { obj("titular" to hm(it), "tono" to if (it >= objetivo) "bien" else "aviso", "titulo" to t(en, "sueño medio", "average sleep")) },
            media("step_count")?.let { obj("titular" to miles(it, en), "tono" to if (it >= 8000) "bien" else "aviso", "titulo" to t(en, "pasos al día", "steps a day")) },
            media("resting_heart_rate")?.let { obj("titular" to "${it.roundToInt()}", "tono" to if (it <= 65) "bien" else "aviso", "titulo" to t(en, "pulso en reposo", "resting HR")) },
        )),
        "suenoHoy" to sueno?.let { s ->
            obj("datos" to arr(obj("texto" to t(en, "sueño", "sleep"), "valor" to s, "semaforo" to bola(s >= objetivo)),
                u.ultimo("respiratory_rate")?.let { obj("texto" to "rpm", "valor" to it) },
                u.ultimo("heart_rate_variability")?.let { obj("texto" to t(en, "ms VFC", "ms HRV"), "valor" to it) }),
                "resumen" to obj("icono" to bola(s >= objetivo), "texto" to if (s >= objetivo) t(en, "Has dormido lo que necesitas.", "You slept what you need.") else t(en, "Has dormido menos de tu objetivo.", "You slept less than your goal.")))
        },
        "sueno" to sueno?.let { s ->
            obj("total" to "${s.toInt() / 60} h ${s.toInt() % 60} min", "texto" to if (s >= objetivo) t(en, "en tu objetivo", "on target") else t(en, "por debajo de tu objetivo", "below your goal"),
                "tono" to if (s >= objetivo) "bien" else "aviso",
                "lineas" to JsonArray(listOf("sleep_total" to t(en, "duración", "duration"), "sleep_deep" to t(en, "profundo", "deep"), "sleep_rem" to "REM", "sleep_awake" to t(en, "despierto", "awake")).mapNotNull { (k, n) ->
                    u.ultimo(k)?.let { obj("nombre" to "$n ${bola(k != "sleep_total" || it >= objetivo)}", "valor" to it.roundToInt().toString(), "unidad" to "min") }
                }))
        },
        "ejercicioHoy" to obj("cifras" to obj("pasos" to u.deHoy("step_count")?.let { miles(it, en) }, "pisos" to u.deHoy("flights_climbed")?.roundToInt(),
            "ejercicio" to u.deHoy("apple_exercise_time")?.let { "${it.roundToInt()} min" }),
            "actualizado" to (u.datos["ingest"] as? Instant)?.let { t(en, "Actualizado ", "Updated ") + it.atZone(zona).toLocalTime().toString().take(5) }),
        "corazon" to obj("lineas" to arr(
            u.ultimo("resting_heart_rate")?.let { obj("valor" to "${it.roundToInt()}", "unidad" to "ppm", "nombre" to t(en, "en reposo", "at rest"), "grande" to true,
                "texto" to if (it <= 65) t(en, "bien", "good") else t(en, "algo alto", "a bit high"), "tono" to if (it <= 65) "bien" else "aviso") },
            u.ultimo("heart_rate_variability")?.let { obj("valor" to "${it.roundToInt()}", "unidad" to "ms", "nombre" to t(en, "VFC", "HRV")) },
            u.ultimo("blood_oxygen_saturation")?.let { obj("valor" to "${it.roundToInt()}", "unidad" to "%", "nombre" to "SpO2") }),
            "presion" to u.ultimo("blood_pressure_systolic")?.let { s -> obj("valor" to "${s.roundToInt()}/${u.ultimo("blood_pressure_diastolic")?.roundToInt() ?: "—"}", "unidad" to "mmHg", "nombre" to t(en, "tensión", "blood pressure")) }),
    )
}

/** La página de un pie en su forma más simple: título y una fila de texto por cifra (sin ninguna, «Sin datos»). */
private fun paginaPie(u: Usuario, area: String, en: Boolean): JsonObject {
    val vfc = u.ultimo("heart_rate_variability")?.let { "${it.roundToInt()} ms · " + t(en, "VFC", "HRV") }
    val (titulo, filas) = when (area) {
        "corazon" -> t(en, "Corazón", "Heart") to listOf(
            u.ultimo("resting_heart_rate")?.let { "${it.roundToInt()} ppm · " + t(en, "en reposo", "at rest") }, vfc,
            u.ultimo("blood_oxygen_saturation")?.let { "${it.roundToInt()} % · SpO2" },
            u.ultimo("blood_pressure_systolic")?.let { "${it.roundToInt()}/${u.ultimo("blood_pressure_diastolic")?.roundToInt() ?: "—"} mmHg · " + t(en, "tensión", "blood pressure") })
        "recuperacion" -> t(en, "Recuperación", "Recovery") to listOf("sleep_total" to t(en, "sueño", "sleep"), "sleep_deep" to t(en, "profundo", "deep"),
            "sleep_rem" to "REM", "sleep_awake" to t(en, "despierto", "awake")).map { (k, n) -> u.ultimo(k)?.let { "${it.roundToInt()} min · $n" } } +
            listOf(u.ultimo("respiratory_rate")?.let { cifra(it, en) + " rpm" }, vfc)
        "actividad" -> t(en, "Actividad", "Activity") to listOf(u.deHoy("step_count")?.let { miles(it, en) + t(en, " pasos", " steps") },
            u.deHoy("flights_climbed")?.let { "${it.roundToInt()} " + t(en, "pisos", "floors") },
            u.deHoy("apple_exercise_time")?.let { "${it.roundToInt()} min · " + t(en, "ejercicio", "exercise") },
            u.deHoy("active_energy")?.let { "${it.roundToInt()} kcal" })
        "longevidad" -> t(en, "Longevidad", "Longevity") to (recuadroSalud(u, en)["longevidad"] as JsonArray).map { (it as JsonObject).let { g -> "${g.s("titular")} · ${g.s("titulo")}" } }
        else -> t(en, "Analíticas", "Lab results") to emptyList()
    }
    return obj("titulo" to titulo, "secciones" to arr(obj("filas" to JsonArray(
        filas.filterNotNull().ifEmpty { listOf(t(en, "Sin datos", "No data")) }.map { obj("tipo" to "texto", "texto" to it) }))))
}

// ── Objetivo de sueño ──

private fun objetivoSueno(u: Usuario, en: Boolean): JsonObject {
    val media = u.serie("sleep_total").takeLast(7).map { it.second }.takeIf { it.isNotEmpty() }?.average()
    return obj(
        "titulo" to t(en, "Tu objetivo de sueño", "Your sleep goal"), "subtitulo" to t(en, "Cuánto quieres dormir cada noche", "How much you want to sleep each night"),
        "min" to 360, "max" to 600, "paso" to 15, "valor" to u.objetivoSueno(), "usaRecomendado" to (u.datos["suenoObjetivo"] == null),
        "recomendado" to obj("valor" to 480, "texto" to t(en, "Para adultos se recomiendan de 7 a 9 horas", "Adults are advised 7 to 9 hours"), "boton" to t(en, "Usar 8 h", "Use 8 h"), "enUso" to t(en, "En uso", "In use")),
        "franja" to obj("desde" to 420, "hasta" to 540), "rotulo" to t(en, "OBJETIVO", "OBJETIVO"), "pasos" to t(en, "de 15 en 15 min", "in 15 min steps"),
        "franjaTexto" to t(en, "Entre 7 y 9 h", "Between 7 and 9 h"), "mayoresTexto" to t(en, "Desde los 65: de 7 a 8 h", "From 65: 7 to 8 h"),
        "media" to media?.let { obj("valor" to it.roundToInt(), "rotulo" to t(en, "Tu media de 7 noches", "Your 7-night average"), "texto" to hm(it),
            "diferencia" to obj("igual" to t(en, "Igual que tu objetivo", "Same as your goal"), "menos" to t(en, "{x} menos que el objetivo", "{x} less than the goal"), "mas" to t(en, "{x} más que el objetivo", "{x} more than the goal"))) },
        "guardar" to obj("texto" to t(en, "Guardar", "Save"), "campo" to "sleep_h",
            "accion" to obj("nombre" to "sueno.objetivo", "campos" to obj(), "luego" to obj("abrir" to "/salud?pagina=sueno"))),
    )
}

// ── Plan de cintura ──

private fun planCintura(u: Usuario, en: Boolean): JsonObject {
    val c = u.cintura
    val activo = c["activo"] == true
    val nivel = c["nivel"] as String
    val dias = c["dias"] as Int
    val hechas = c["hechas"] as Int
    val cintura = u.serie("waist").lastOrNull()?.second
    fun opcion(texto: String, activa: Boolean, nombre: String, campo: Pair<String, Any>) =
        obj("texto" to texto, "activa" to activa, "accion" to obj("nombre" to nombre, "campos" to obj(campo)))
    val semanas = (1..4).map { n ->
        val desde = (n - 1) * dias
        obj("n" to "$n", "titulo" to t(en, "Semana $n", "Week $n"), "estado" to when { hechas >= n * dias -> "hecha"; hechas >= desde -> "curso"; else -> null },
            "abierta" to (hechas in desde until n * dias), "resumen" to "${(hechas - desde).coerceIn(0, dias)}/$dias",
            "sesiones" to JsonArray((1..dias).map { i -> obj("nombre" to t(en, "Sesión $i", "Session $i"), "valor" to "30 min", "color" to if (i % 2 == 0) "naranja" else "azul", "hecha" to (desde + i <= hechas)) }))
    }
    return obj(
        "titulo" to t(en, "Plan cintura", "Waist plan"),
        "cintura" to obj("rotulo" to t(en, "Tu cintura", "Your waist"), "valor" to cintura?.let { cifra(it, en) }, "unidad" to "cm",
            "objetivo" to "80 cm", "objetivoRotulo" to t(en, "Objetivo", "Goal"), "progreso" to (hechas / (4.0 * dias)).coerceAtMost(1.0),
            "falta" to cintura?.let { t(en, "Te faltan ${cifra(it - 80, en)} cm", "${cifra(it - 80, en)} cm to go") }),
        "medir" to obj("texto" to t(en, "Mídete una vez por semana a la altura del ombligo.", "Measure once a week at navel height."), "boton" to t(en, "Medir", "Measure"), "ruta" to "/cuerpo/anadir"),
        "sesion" to if (activo) obj("rotulo" to t(en, "Hoy", "Today"), "tipo" to if (nivel == "intenso") "intervalos" else "paseo",
            "nombre" to if (nivel == "intenso") t(en, "Intervalos", "Intervals") else t(en, "Paseo a buen ritmo", "Brisk walk"), "detalle" to "30 min",
            "semana" to t(en, "Semana ${hechas / dias + 1} de 4", "Week ${hechas / dias + 1} of 4"),
            "boton" to obj("texto" to t(en, "Hecha", "Done"), "accion" to obj("nombre" to "cintura.sesion")))
        else obj("rotulo" to t(en, "Plan en pausa", "Plan paused"), "tipo" to "fin", "nombre" to t(en, "Vuelve cuando quieras", "Come back any time"),
            "boton" to obj("texto" to t(en, "Empezar el plan", "Start the plan"), "accion" to obj("nombre" to "cintura.empezar"))),
        "nivel" to obj("rotulo" to t(en, "Nivel", "Level"), "barra" to obj("opciones" to arr(
            opcion(t(en, "Suave", "Easy"), nivel == "suave", "cintura.nivel", "nivel" to "suave"),
            opcion(t(en, "Medio", "Medium"), nivel == "medio", "cintura.nivel", "nivel" to "medio"),
            opcion(t(en, "Intenso", "Hard"), nivel == "intenso", "cintura.nivel", "nivel" to "intenso")))),
        "dias" to obj("rotulo" to t(en, "Días por semana", "Days a week"), "barra" to obj("opciones" to JsonArray((3..5).map { opcion("$it", dias == it, "cintura.dias", "dias" to it) }))),
        "semanas" to obj("rotulo" to t(en, "Tu plan", "Your plan"), "lista" to obj("semanas" to JsonArray(semanas))),
        "dejar" to if (activo) obj("texto" to t(en, "Dejar el plan", "Leave the plan"), "accion" to obj("nombre" to "cintura.dejar")) else null,
    )
}

// ── Progreso: evolución, cuerpo de hoy (peso y altura) e imagen para compartir ──

internal fun Servidor.progreso() {
    get("api/movil/pantalla-progreso") { p -> ok(pantallaProgreso(p.yo, p.en)) }
    post("api/movil/pantalla-progreso") { p ->
        val v = p.json.num("valor")
        when {
            p.s("accion") != "medida" -> return@post fallo(400, "accion")
            p.s("kind") == "weight" && v != null && v in 20.0..400.0 -> {
                val ahora = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
                p.yo.muestras.getOrPut("weight_body_mass") { TreeMap() }[ahora] = obj("kind" to "weight_body_mass", "value" to v, "unit" to "kg", "date" to ahora)
            }
            p.s("kind") == "height" && v != null && v in 100.0..250.0 -> p.yo.perfil["alturaCm"] = JsonPrimitive(v)
            else -> return@post fallo(400, t(p.en, "Esa medida no vale.", "That measurement isn't valid."))
        }
        ok(pantallaProgreso(p.yo, p.en))
    }
    get("api/movil/compartir-cuerpo") { p -> Respuesta(200, imagenCuerpo(p.yo, p.q("formato") == "vertical", p.en), "image/png") }
}

private fun Usuario.libras() = (perfil["unidades"] as? JsonObject)?.s("peso") == "lb"
private fun Usuario.imc(): Double? {
    val kg = serie("weight_body_mass").lastOrNull()?.second ?: return null
    val cm = (perfil["alturaCm"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 } ?: return null
    return kg / (cm / 100 * cm / 100)
}

private fun pantallaProgreso(u: Usuario, en: Boolean) = obj(
    "paginas" to arr(obj("id" to "evolucion", "texto" to t(en, "Evolución", "Progress")), obj("id" to "cuerpo", "texto" to t(en, "Cuerpo", "Body")),
        obj("id" to "correr", "texto" to t(en, "Correr", "Running"))),
    "evolucion" to evolucion(u, en, listOf(
        Tarjeta("peso", t(en, "Peso", "Weight"), "scalemass.fill", "#AF52DE", if (u.libras()) "lb" else "kg", true, "/progreso?vista=cuerpo", false,
            u.serie("weight_body_mass").map { it.first to if (u.libras()) it.second / 0.45359237 else it.second }),
        Tarjeta("pasos", t(en, "Pasos", "Steps"), "figure.walk", "#17C3B0", t(en, "al día", "a day"), false, "/salud?pagina=actividad", true, u.serie("step_count")),
        Tarjeta("sueno", t(en, "Sueño", "Sleep"), "moon.zzz.fill", "#2F8DF5", "h", false, "/salud?pagina=sueno", true, u.serie("sleep_total").map { it.first to it.second / 60 }),
    )),
    "cuerpo" to cuerpo(u, en),
    "correr" to evolucion(u, en, u.entrenos.values.filter { it.s("name") == "Running" }.mapNotNull { w ->
        runCatching { Instant.parse(w.s("start")) }.getOrNull()?.let { it to (w.num("distance") ?: 0.0) / 1000 }
    }.sortedBy { it.first }.let { km -> listOf(Tarjeta("km", t(en, "Kilómetros", "Kilometres"), "figure.run", "#F28C40", "km", false, "/entrenar/historial", true, km)) }),
)

private class Tarjeta(val id: String, val titulo: String, val sf: String, val color: String, val unidad: String, val linea: Boolean,
    val ruta: String, val masEsMejor: Boolean, val serie: List<Pair<Instant, Double>>)

/** Tres periodos (7 días, 30 días, 12 meses) con una tarjeta por serie: su media, el cambio frente al periodo anterior y sus puntos. */
private fun evolucion(u: Usuario, en: Boolean, tarjetas: List<Tarjeta>) = obj(
    "periodos" to JsonArray(listOf(Triple("semana", t(en, "Semana", "Week"), 7L), Triple("mes", t(en, "Mes", "Month"), 30L), Triple("anio", t(en, "Año", "Year"), 365L)).map { (id, texto, dias) ->
        val desde = hoy().minusDays(dias - 1)
        val dentro = { s: List<Pair<Instant, Double>>, d0: LocalDate, d1: LocalDate -> s.filter { it.first.atZone(zona).toLocalDate() in d0..d1 } }
        obj("id" to id, "texto" to texto, "desde" to dia(desde.atStartOfDay(zona).toInstant(), en), "hasta" to dia(Instant.now(), en),
            "tarjetas" to JsonArray(tarjetas.map { c ->
                val ahora = dentro(c.serie, desde, hoy())
                val antes = dentro(c.serie, desde.minusDays(dias), desde.minusDays(1))
                val media = ahora.map { it.second }.takeIf { it.isNotEmpty() }?.average()
                val previa = antes.map { it.second }.takeIf { it.isNotEmpty() }?.average()
                // El peso va punto a punto; lo demás, por día (o por mes en el año).
                val puntos = if (c.linea) ahora.map { obj("valor" to it.second, "texto" to cifra(it.second, en), "etiqueta" to dia(it.first, en)) }
                else ahora.groupBy { it.first.atZone(zona).toLocalDate().let { d -> if (dias > 31) d.withDayOfMonth(1) else d } }.toSortedMap()
                    .map { (d, l) -> obj("valor" to l.sumOf { it.second } / (if (dias > 31) l.size else 1), "texto" to cifra(l.sumOf { it.second }, en), "etiqueta" to if (dias > 31) "${d.monthValue}" else "${d.dayOfMonth}") }
                obj("id" to c.id, "titulo" to c.titulo, "sf" to c.sf, "color" to c.color, "unidad" to c.unidad, "linea" to c.linea, "ruta" to c.ruta,
                    "valor" to (if (c.linea) ahora.lastOrNull()?.second else media)?.let { if (it >= 1000) miles(it, en) else cifra(it, en) },
                    "detalle" to ahora.size.takeIf { it > 0 }?.let { t(en, "$it registros", "$it entries") },
                    "cambio" to if (media != null && previa != null) (media - previa).let { d ->
                        obj("texto" to (if (d >= 0) "+" else "−") + cifra(kotlin.math.abs(d), en), "tono" to when { kotlin.math.abs(d) < 0.05 -> "igual"; (d > 0) == c.masEsMejor -> "bien"; else -> "mal" })
                    } else null,
                    "comparado" to if (previa != null) t(en, "frente al periodo anterior", "vs the previous period") else null,
                    "puntos" to JsonArray(puntos))
            }))
    }),
    "enlace" to obj("texto" to t(en, "Tus entrenamientos", "Your workouts"), "detalle" to t(en, "Historial completo", "Full history"), "ruta" to "/entrenar/historial"),
)

private fun cuerpo(u: Usuario, en: Boolean): JsonObject {
    val lb = u.libras()
    val f = { kg: Double -> if (lb) kg / 0.45359237 else kg }
    val unidad = if (lb) "lb" else "kg"
    val pesos = u.serie("weight_body_mass")
    val delta = if (pesos.size >= 2) f(pesos.last().second) - f(pesos[pesos.size - 2].second) else null
    val imc = u.imc()
    fun medida(kind: String, de: String, rotulo: String, unidadM: String, color: String, bajarEsBien: Boolean) = u.serie(de).let { s ->
        s.lastOrNull()?.let { (fecha, v) ->
            val tend = if (s.size >= 2) (if (v > s[s.size - 2].second) "sube" else if (v < s[s.size - 2].second) "baja" else null) else null
            obj("kind" to kind, "rotulo" to rotulo, "valor" to cifra(v, en), "unidad" to unidadM, "color" to color, "fecha" to dia(fecha, en),
                "tendencia" to tend, "bien" to tend?.let { (it == "baja") == bajarEsBien })
        }
    }
    return obj(
        "peso" to obj("valor" to pesos.lastOrNull()?.let { cifra(f(it.second), en) }, "unidad" to unidad, "fecha" to pesos.lastOrNull()?.let { dia(it.first, en) }),
        "cambio" to delta?.let { d -> obj("texto" to (if (d >= 0) "+" else "−") + cifra(kotlin.math.abs(d), en, 2) + " $unidad " + t(en, "desde la anterior", "since the last one"),
            "flecha" to if (d > 0) "sube" else if (d < 0) "baja" else "igual") },
        "imc" to imc?.let { obj("valor" to cifra(it, en), "pct" to ((it - 15) / 20 * 100).coerceIn(0.0, 100.0), "tono" to if (it >= 18.5 && it < 25) "bien" else "aviso",
            "texto" to if (it < 18.5) "bajo" else if (it < 25) "saludable" else "alto", "verde" to JsonArray(listOf(JsonPrimitive(17.5), JsonPrimitive(50.0)))) },
        "serie" to JsonArray(pesos.map { obj("t" to it.first.toString(), "v" to f(it.second)) }),
        "tendencia" to if (pesos.size >= 2) JsonArray(pesos.indices.map { i -> JsonPrimitive(pesos.subList(maxOf(0, i - 2), i + 1).map { f(it.second) }.average()) }) else null,
        "medidas" to arr(medida("body_fat_pct", "body_fat_percentage", t(en, "Grasa", "Body fat"), "%", "#F28C40", true),
            medida("muscle_mass", "lean_body_mass", t(en, "Músculo", "Muscle"), "kg", "#34C759", false),
            medida("waist", "waist", t(en, "Cintura", "Waist"), "cm", "#2F8DF5", true)),
    )
}

/** La imagen para compartir: peso, grasa, músculo e IMC en un PNG cuadrado o vertical. */
private fun imagenCuerpo(u: Usuario, vertical: Boolean, en: Boolean): ByteArray {
    val c = cuerpo(u, en)
    val img = BufferedImage(1080, if (vertical) 1920 else 1080, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0xFB, 0xFA, 0xF7); g.fillRect(0, 0, img.width, img.height)
    g.color = Color(0x02, 0xA0, 0x92); g.font = Font(Font.SANS_SERIF, Font.BOLD, 72); g.drawString("FitXO", 80, 160)
    val filas = listOfNotNull(
        (c["peso"] as JsonObject).s("valor")?.let { t(en, "Peso", "Weight") to "$it ${(c["peso"] as JsonObject).s("unidad")}" },
        (c["imc"] as? JsonObject)?.s("valor")?.let { t(en, "IMC", "BMI") to it },
    ) + (c["medidas"] as JsonArray).map { (it as JsonObject).s("rotulo")!! to "${it.s("valor")} ${it.s("unidad")}" }
    filas.forEachIndexed { i, (que, valor) ->
        val y = 340 + i * (if (vertical) 300 else 180)
        g.color = Color(0x6F, 0x72, 0x80); g.font = Font(Font.SANS_SERIF, Font.PLAIN, 48); g.drawString(que, 80, y)
        g.color = Color(0x07, 0x0B, 0x17); g.font = Font(Font.SANS_SERIF, Font.BOLD, 96); g.drawString(valor, 80, y + 105)
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
