package com.belradex.fitxo

import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Avisos hablados del objetivo de la salida (ES/EN según `en`).
 */
class AvisosObjetivo {
    /**
     * One-shot flags: each warning is said at most once per instance. Only recuperar can restore
     * or clear them.
     */
    var mitad = false
    var cumplido = false
    var ultimoAvisoT: Double? = null   // velocidad: momento del último aviso
    var ultimoDicho = false            // aviso de la última unidad ya dicho
    var unMinutoDicho = false

    fun tic(s: SalidaGps, t: Double, d: Double, tUltimoKm: Double, kms: Int,
            kmh: Double?, u: UnidadesGps, en: Boolean): List<AvisoObjetivo> {
        // Several warnings can come out of the same tick, in this order.
        val out = mutableListOf<AvisoObjetivo>()
        when (s.objetivo) {
            ObjetivoGps.DISTANCIA, ObjetivoGps.TIEMPO -> {
                val p = progreso(s, t, d) ?: return out
                if (p >= 0.5 && !mitad) { mitad = true
                    out.add(AvisoObjetivo(AvisoObjetivo.Tipo.MITAD, HablaTramos.mitad(s.objetivo.clave, s.km, s.minutos, u, en))) }
                if (p >= 1 && !cumplido) { cumplido = true
                    out.add(AvisoObjetivo(AvisoObjetivo.Tipo.CUMPLIDO, HablaTramos.objetivoCumplido(en))) }
                // Aviso del último minuto (objetivo por tiempo de al menos 5 min)
                val tObj = s.minutos * 60
                // For a 20 min goal the window is 1140 s to just under 1200 s. A tick sequence
                // that skips the whole window never speaks it.
                if (s.objetivo == ObjetivoGps.TIEMPO && tObj >= 300 && !unMinutoDicho &&
                    t >= tObj - 60 && t < tObj) { unMinutoDicho = true
                    out.add(AvisoObjetivo(AvisoObjetivo.Tipo.UN_MINUTO, HablaTramos.unMinuto(en))) }
                // «El último X» solo si el tramo elegido permite por lo menos 2 unidades.
                val md = s.km * 1000.0
                val unidad = u.metrosPorUnidad
                // For a 5 km goal with 1000 m units, this fires from 3999.5 m up to just before
                // 5000 m. The 0.5 m slack lets it fire when exactly one unit remains.
                if (s.objetivo == ObjetivoGps.DISTANCIA && md >= unidad * 2 && !ultimoDicho && d >= md - unidad - 0.5 && d < md) {
                    ultimoDicho = true
                    out.add(AvisoObjetivo(AvisoObjetivo.Tipo.ULTIMO, HablaTramos.ultimo(u, en)))
                }
            }
            ObjetivoGps.VELOCIDAD -> {
                // Velocity warnings are at least 30 s apart, gap included, for both bike and on
                // foot. ultimoAvisoT only moves when a warning is actually emitted.
                if (ultimoAvisoT != null && t - ultimoAvisoT!! <= ENTRE_AVISOS) return out
                if (s.deporte == "bici") {
                    // Bici: aviso si la velocidad actual baja del mínimo pedido (sin proyección).
                    if (kmh != null && kmh.isFinite() && kmh < s.kmh - 1) {
                        ultimoAvisoT = t
                        out.add(AvisoObjetivo(AvisoObjetivo.Tipo.MAS_RAPIDO, HablaTramos.masRapido(en)))
                    }
                } else {
                    val proy = proyeccion(t, d, tUltimoKm, kms, u.metrosPorUnidad) ?: return out
                    val tObj = SalidaGps.ritmoObjetivo(s.kmObjS, u)
                    // Only a projection more than 3 s over the target triggers a warning. The
                    // capsule already turns MAL at 1 s over.
                    if (proy > tObj + 3) {
                        ultimoAvisoT = t
                        out.add(AvisoObjetivo(AvisoObjetivo.Tipo.MAS_RAPIDO, HablaTramos.masRapidoVasA(proy, u, en)))
                    }
                }
            }
            else -> {}
        }
        return out
    }

    /** Estado a persistir (para reanudar) */
    fun copia(): Map<String, Any?> = mapOf(
        "mitad" to mitad, "cumplido" to cumplido,
        "ultimoAvisoT" to ultimoAvisoT, "ultimo" to ultimoDicho, "unMinuto" to unMinutoDicho,
    )

    /**
     * Missing or mistyped keys fall back to false or null. The keys must match those written by
     * copia.
     */
    fun recuperar(c: Map<*, *>?) {
        if (c == null) return
        mitad = c["mitad"] as? Boolean ?: false
        cumplido = c["cumplido"] as? Boolean ?: false
        // Accepted as any Number, so a value that comes back as an integer still restores.
        ultimoAvisoT = (c["ultimoAvisoT"] as? Number)?.toDouble()
        ultimoDicho = c["ultimo"] as? Boolean ?: false
        unMinutoDicho = c["unMinuto"] as? Boolean ?: false
    }

    companion object {
        /** Fracción del objetivo completada (distancia→d/meta · tiempo→t/duración). null en otros objetivos. */
        fun progreso(s: SalidaGps, t: Double, d: Double): Double? = when (s.objetivo) {
            // max avoids dividing by zero: a goal of 0 km or 0 min counts progress against 1 m or
            // 1 s.
            ObjetivoGps.DISTANCIA -> (d / max(s.km * 1000.0, 1.0))
            ObjetivoGps.TIEMPO -> (t / max(s.minutos * 60, 1))
            else -> null
        }

        /**
         * Tiempo proyectado de la unidad en curso (s por cada `paso` metros).
         * null con 150 m o menos recorridos en ella.
         */
        fun proyeccion(t: Double, d: Double, tUltimoKm: Double, kms: Int, paso: Double = 1000.0): Int? {
            val resto = d - kms * paso
            val lleva = t - tUltimoKm
            // Projects the current unit's time from the part covered so far. For example, 500 m in
            // 150 s with paso 1000 gives 150 / 0.5 = 300 s. Below 150 m the estimate is too noisy,
            // so it returns null.
            if (resto <= METROS_PARA_PROYECTAR || lleva <= 0) return null
            val proy = lleva / (resto / paso)
            // Results of 36000 s (10 h) or more, and non-finite ones, become null so no absurd
            // pace is spoken or shown.
            return if (proy.isFinite() && proy < 36000) proy.roundToInt() else null
        }

        /** Resumen al completar una unidad (km/milla según corresponda). */
        fun alKm(n: Int, s: Int, kmObjS: Int, u: UnidadesGps, en: Boolean): AvisoObjetivo {
            val obj = SalidaGps.ritmoObjetivo(kmObjS, u)
            return AvisoObjetivo(
                if (s <= obj) AvisoObjetivo.Tipo.KM_BIEN else AvisoObjetivo.Tipo.KM_MAL,
                HablaTramos.kmObjetivo(n, s, obj, u, en))
        }

        /**
         * Cápsula del monitor con el progreso del objetivo, con el mismo criterio que los avisos.
         *   • DISTANCIA/TIEMPO: «OBJETIVO 5 KM» + "2,40 km · 48 %" y su fracción.
         *     Al completarlo: «OBJETIVO CUMPLIDO ✓» en tono BIEN y fracción 1.
         *   • VELOCIDAD bici: «MÍNIMO 27 KM/H» fija, sin porcentaje.
         *   • VELOCIDAD a pie: «KM 8 · 5:23 / 5:30» BIEN/MAL según la proyección
         *     (GRIS si aún no hay proyección), sin porcentaje.
         * `null` si no hay objetivo que mostrar.
         */
        fun capsula(s: SalidaGps, t: Double, d: Double, tUltimoKm: Double, kms: Int,
                    u: UnidadesGps, en: Boolean): CapsulaObjetivo? {
            val UD = u.etiquetaDistancia.uppercase()
            val hecho = if (en) "GOAL COMPLETE ✓" else "OBJETIVO CUMPLIDO ✓"
            val dist = numeroFijo(u.distanciaEn(d), 2, en)   // 2 dec, sin sufijo
            when (s.objetivo) {
                ObjetivoGps.DISTANCIA -> {
                    val frac = progreso(s, t, d) ?: 0.0
                    if (frac >= 1.0) return CapsulaObjetivo(hecho, "$dist ${u.etiquetaDistancia}", 1.0, CapsulaObjetivo.Tono.BIEN)
                    val label = (if (en) "GOAL " else "OBJETIVO ") +
                        SalidaGps.distanciaTexto(s.km, u, en) + " $UD"
                    // toInt truncates, so 99.9 % shows as 99 %. Only frac ≥ 1 switches to the
                    // completed label.
                    val sub = "$dist ${u.etiquetaDistancia} · ${(frac * 100).toInt()} %"
                    return CapsulaObjetivo(label, sub, frac, CapsulaObjetivo.Tono.DEPORTE)
                }
                ObjetivoGps.TIEMPO -> {
                    val frac = progreso(s, t, d) ?: 0.0
                    if (frac >= 1.0) return CapsulaObjetivo(hecho, CifrasGps.reloj(t.toInt()), 1.0, CapsulaObjetivo.Tono.BIEN)
                    val label = (if (en) "GOAL " else "OBJETIVO ") + "${s.minutos} MIN"
                    val sub = "${CifrasGps.reloj(t.toInt())} · ${(frac * 100).toInt()} %"
                    return CapsulaObjetivo(label, sub, frac, CapsulaObjetivo.Tono.DEPORTE)
                }
                ObjetivoGps.VELOCIDAD -> {
                    if (s.deporte == "bici") {
                        // Mínimo fijo ("MÍNIMO 27 KM/H"): sin porcentaje ni relleno.
                        val mmin = SalidaGps.velocidadMeta(s.kmh, u)
                        val label = (if (en) "MINIMUM " else "MÍNIMO ") + "$mmin ${u.etiquetaVelocidad.uppercase()}"
                        return CapsulaObjetivo(label, null, null, CapsulaObjetivo.Tono.DEPORTE)
                    }
                    val objTgt = SalidaGps.ritmoObjetivo(s.kmObjS, u)
                    val proy = proyeccion(t, d, tUltimoKm, kms, u.metrosPorUnidad)
                    if (proy == null) {
                        // kms counts completed units, so kms + 1 is the unit in progress.
                        val label = "$UD ${kms + 1} · – / ${CifrasGps.reloj(objTgt)}"
                        return CapsulaObjetivo(label, null, null, CapsulaObjetivo.Tono.GRIS)
                    }
                    val label = "$UD ${kms + 1} · ${CifrasGps.reloj(proy)} / ${CifrasGps.reloj(objTgt)}"
                    val tono = if (proy <= objTgt) CapsulaObjetivo.Tono.BIEN else CapsulaObjetivo.Tono.MAL
                    return CapsulaObjetivo(label, null, null, tono)
                }
                else -> return null
            }
        }

        /**
         * Línea de logro del resumen final: qué se pidió y cómo quedó, con el mismo
         * criterio que la cápsula y los avisos.
         *   • Intervalos libres → "Intervalos libres · N tramos".
         *   • Por intervalos    → "Intervalos: <plan> · 2/4" o "Intervalos: <plan> ✓".
         *   • Distancia/tiempo  → "Objetivo 5 km · Cumplido ✓" o "Objetivo 18 min · 62 %".
         *   • Velocidad bici    → "Mínimo 27 km/h · media 31,2 km/h".
         *   • Velocidad a pie   → "1 km en menos de 5:30 · Cumplido ✓ · mejor km 5:12"
         *     o "1 km en menos de 5:30 · Sin un km completo".
         * `null` si no hay motor ni salida, o si la salida no tiene objetivo.
         */
        fun lineaFinal(s: SalidaGps?, motor: MotorIntervalos?, segundos: Int,
                       distancia: Double, parciales: List<Double>,
                       u: UnidadesGps, en: Boolean): String? {
            // An interval engine takes precedence over the outing's own goal.
            if (motor != null) {
                // Modo libre: cuenta los tramos hechos.
                if (motor.libre) {
                    return (if (en) "Free intervals · " else "Intervalos libres · ") +
                        motor.hechos.size + " " +
                        (if (motor.hechos.size == 1) (if (en) "interval" else "tramo")
                         else (if (en) "intervals" else "tramos"))
                }
                return (if (en) "Intervals: " else "Intervalos: ") + motor.plan.texto(en) +
                    (if (motor.completo) " ✓" else " · ${motor.hechosDelPlan}/${motor.total}")
            }
            val s = s ?: return null
            return when (s.objetivo) {
                ObjetivoGps.DISTANCIA, ObjetivoGps.TIEMPO -> {
                    val frac = progreso(s, segundos.toDouble(), distancia) ?: 0.0
                    val meta = if (s.objetivo == ObjetivoGps.TIEMPO) "${s.minutos} min"
                               else "${SalidaGps.distanciaTexto(s.km, u, en)} ${u.etiquetaDistancia}"
                    val estado = if (frac >= 1.0) (if (en) "Complete ✓" else "Cumplido ✓")
                                 else "${(frac * 100).toInt()} %"
                    "${if (en) "Goal " else "Objetivo "}$meta · $estado"
                }
                ObjetivoGps.VELOCIDAD -> {
                    if (s.deporte == "bici") {
                        // m/s × 3.6 gives km/h. For example, 20000 m in 3600 s is 20.0 km/h. With
                        // zero seconds the average is 0.
                        val media = (if (segundos > 0) distancia / segundos * 3.6 else 0.0)
                        val vm = numeroFijo(u.velocidadEn(media), 1, en)
                        "${if (en) "Minimum " else "Mínimo "}${SalidaGps.velocidadMeta(s.kmh, u)} " +
                        "${u.etiquetaVelocidad} · ${if (en) "avg" else "media"} $vm ${u.etiquetaVelocidad}"
                    } else {
                        val obj = SalidaGps.ritmoObjetivo(s.kmObjS, u)
                        val target = "1 ${u.etiquetaDistancia}${if (en) " in under " else " en menos de "}${CifrasGps.reloj(obj)}"
                        // Mejor parcial válido de la salida.
                        val mejor = parciales.filter { it.isFinite() && it > 0 }.minOrNull()
                        if (mejor != null) {
                            // Rounded before comparing, so 330.4 s counts as within a 5:30 target.
                            val sm = mejor.roundToInt()
                            val ok = if (sm <= obj) (if (en) "Complete ✓ · best" else "Cumplido ✓ · mejor") else (if (en) "Best" else "Mejor")
                            "$target · $ok ${u.etiquetaDistancia} ${CifrasGps.reloj(sm)}"
                        } else "$target · ${if (u.millas) (if (en) "No full mile" else "Sin una milla completa") else (if (en) "No full km" else "Sin un km completo")}"
                    }
                }
                else -> null
            }
        }

        /** Número local con decimales fijos (coma ES, punto EN). */
        fun numeroFijo(v: Double, n: Int, en: Boolean): String {
            // Locale.US always yields a dot, whatever the device locale, so the comma swap is
            // predictable. For example, 2.4 with n = 2 gives "2.40", or "2,40" in Spanish.
            val s = String.format(Locale.US, "%.${n}f", v)
            return if (en) s else s.replace('.', ',')
        }

        const val METROS_PARA_PROYECTAR = 150.0
        const val ENTRE_AVISOS = 30.0
    }
}
