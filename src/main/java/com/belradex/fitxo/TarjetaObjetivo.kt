package com.belradex.fitxo

/**
 * Lo que muestra la burbuja "Objetivo" de la marcha, partido en las partes con las que la
 * UI la pinta (eyebrow + principal/aclaración + progreso).
 *
 * @param titulo Etiqueta del modo ("Intervalos"/"Distancia"...) o el nombre del plan.
 * @param cuenta Conteo opcional (ej. "2/12") cuando hay un progreso medible (objetivo de plan).
 *   Null si no aplica.
 * @param progreso Fracción del progreso (0..1) para la barrita que va debajo, null si no hay
 *   progreso medible.
 * @param etiqueta Segunda etiqueta chica (para planes: la sesión, ej. "Semana 2"), null si el
 *   modo no tiene una segunda agrupación.
 * @param principal El dato del objetivo. Null cuando aún no hay algo concreto que mostrar.
 * @param aclaracion Texto secundario más chico debajo del principal (ej. "Cambias tú de tramo
 *   con el botón").
 * @param principalGrande Si el dato principal se pinta en tamaño grande.
 */
data class TarjetaObjetivo(
    val titulo: String,
    val cuenta: String? = null,
    val progreso: Double? = null,
    val etiqueta: String? = null,
    val principal: String? = null,
    val aclaracion: String? = null,
    val principalGrande: Boolean = false,
) {
    companion object {
        /**
         * Construye la tarjeta a partir del modo y su contexto (plan, intervalos, o unidades
         * para los objetivos de distancia, tiempo o velocidad). Null en modo libre o si el plan
         * no tiene sesión.
         */
        fun de(
            s: SalidaGps,
            objetivo: ObjetivoGps,
            plan: PlanCorrer?,
            u: UnidadesGps,
            en: Boolean,
        ): TarjetaObjetivo? {
            return when (objetivo) {
                ObjetivoGps.LIBRE -> null
                ObjetivoGps.PLAN -> {
                    plan?.takeIf { it.haySesion }?.let { p ->
                        val total = p.total.coerceAtLeast(0)
                        // Negative counts are clamped to zero, so cuenta starts at "1/total" and
                        // progreso never goes below 0.
                        val hechas = p.hechas.coerceAtLeast(0)
                        val (sesion, reto) = partirSesion(p.titulo.orEmpty())
                        TarjetaObjetivo(
                            titulo = p.nombre,
                            // Sesión en curso sobre el total: X/Y
                            cuenta = if (total > 0) "${minOf(hechas + 1, total)}/$total" else null,
                            progreso = if (total > 0) {
                                // The bar counts finished sessions (3 of 12 gives 0.25), while
                                // cuenta shows the session in progress (4/12); capped at 1.0 if
                                // hechas exceeds total.
                                hechas.toDouble().div(total).coerceAtMost(1.0)
                            } else {
                                null
                            },
                            etiqueta = sesion,
                            principal = reto,
                        )
                    }
                }
                ObjetivoGps.INTERVALOS -> {
                    val titulo = if (en) "Intervals" else "Intervalos"
                    // Invalid intervals are treated like missing ones and give a card with only
                    // the title.
                    val iv = s.intervalos?.takeIf { it.valido }
                    when {
                        iv == null -> TarjetaObjetivo(titulo)
                        iv.libre -> TarjetaObjetivo(
                            titulo = titulo,
                            principal = if (en) "Free" else "Libres",
                            aclaracion = if (en) "You switch intervals with the button"
                                else "Cambias tú de tramo con el botón",
                        )
                        else -> TarjetaObjetivo(
                            titulo = titulo,
                            principal = iv.texto(en),
                            aclaracion = iv.detalle(en),
                        )
                    }
                }
                else -> {
                    // The hint is built from a copy carrying the requested objective, so the text
                    // follows objetivo even if s holds a different one.
                    val principal = s.copy(objetivo = objetivo).pista(u, en)
                    val titulo = when (objetivo) {
                        ObjetivoGps.DISTANCIA -> if (en) "Distance" else "Distancia"
                        ObjetivoGps.TIEMPO -> if (en) "Time" else "Tiempo"
                        else -> if (en) "Speed" else "Velocidad"
                    }
                    val sep = " · "
                    // Only the first " · " splits: "A · b · c" gives principal "A" and aclaracion
                    // "B · c".
                    val i = principal.indexOf(sep)
                    if (i < 0) TarjetaObjetivo(titulo, principal = principal, principalGrande = true)
                    else TarjetaObjetivo(
                        titulo = titulo,
                        principal = principal.substring(0, i),
                        aclaracion = principal.substring(i + sep.length).replaceFirstChar { it.uppercase() },
                        principalGrande = true,
                    )
                }
            }
        }

        /**
         * Parte un título de sesión de plan ("Semana 1 · día 2: 12 min Z2") en la sesión
         * ("Semana 1 · día 2") y el reto ("12 min Z2"). Si no se puede partir, la sesión es null
         * y el reto es el título completo.
         */
        fun partirSesion(titulo: String): Pair<String?, String> {
            val t = titulo.trim()
            // The prefix check is case-sensitive, so "semana 1: ..." is shown whole.
            if (!t.startsWith("Semana ") && !t.startsWith("Week ")) {
                // Sin traza de semana: se muestra completo
                return null to t.replaceFirstChar { it.uppercase() }.decimales()
            }
            val cierre = t.indexOf(": ")
            if (cierre >= 0) {
                val etiqueta = t.substring(0, cierre)
                val reto = t.substring(cierre + 2).takeIf { it.isNotEmpty() }
                // The text before ": " counts as a session label only if it names a day or has no
                // " · " at all; otherwise the dot form below is tried.
                if (reto != null && (etiqueta.contains(" · día ") || etiqueta.contains(" · day ") ||
                        !etiqueta.contains(" · "))
                ) {
                    // Forma "Semana 1 · día 2: 12 min ..."
                    return etiqueta to reto.replaceFirstChar { it.uppercase() }.decimales()
                }
            }
            // Forma "Semana 1 · 12 min Z2"
            val punto = t.indexOf(" · ")
            if (punto >= 0) {
                val etiqueta = t.substring(0, punto)
                // A remainder starting with a day word is still session text, so "Semana 1 · día
                // 2" is not split into a week and a challenge.
                val reto = t.substring(punto + 3).takeIf {
                    it.isNotEmpty() && !it.startsWith("día ") && !it.startsWith("day ")
                }
                if (reto != null) {
                    return etiqueta to reto.replaceFirstChar { it.uppercase() }.decimales()
                }
            }
            // A week title that cannot be split comes back trimmed, but without the capital letter
            // or decimal commas the other branches add.
            return null to t
        }

        // "al 70.0%" -> "al 70,0%": el punto entre dos dígitos pasa a coma decimal.
        private fun String.decimales(): String = toCharArray().let { trozos ->
            for (i in 1 until trozos.size - 1) if (
                trozos[i] == '.' && trozos[i - 1].isDigit() && trozos[i + 1].isDigit()
            ) {
                // Only dots with a digit on both sides change, so "1.5.3" becomes "1,5,3" and a
                // trailing "5." stays.
                trozos[i] = ','
            }
            String(trozos)
        }
    }
}
