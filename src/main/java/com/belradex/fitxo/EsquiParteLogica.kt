package com.belradex.fitxo

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.time.temporal.ChronoUnit
import kotlin.math.abs

// Textos y cifras derivados del parte de esquí de una estación.

object EsquiParteLogica {

    /**
     * Unlike abiertaHoy, this also accepts "prevision", so per-run and per-lift states are shown
     * on forecast days too.
     */
    fun conCifrasDeHoy(p: EsquiParte): Boolean =
        p.disponible && (p.estado == "abierta" || p.estado == "parcial" || p.estado == "prevision")

    fun cerrada(p: EsquiParte): Boolean = p.disponible && p.estado == "cerrada"

    // Etiqueta del parte: la que traiga; si no viene, una genérica según el estado.
    fun etiqueta(p: EsquiParte): String {
        // An empty label counts as missing.
        val et = p.etiqueta.orEmpty()
        if (et.isNotEmpty()) return et
        val raw = when (p.estado) {
            "abierta" -> "Abierta"
            "parcial" -> "Abierta parcial"
            "prevision" -> "Previsión"
            else -> "Cerrada"
        }
        return EsquiEstacionTextos.t(raw)
    }

    /**
     * Forecast shares the partial colour. Any other state, including closed or unknown, gets grey.
     */
    fun hexEtiqueta(p: EsquiParte): String = when (p.estado) {
        "abierta" -> "#1FA34A"
        "parcial", "prevision" -> "#E8A317"
        else -> "#8A8F98"
    }

    fun entero(x: Double): String = EsquiEstacionLogica.redondo(x).toString()

    // ("14 / 41", "km esquiables") o ("9 / 25", "mi esquiables"): el número grande y la unidad.
    fun kmGrande(k: EsquiParte.Km?, millas: Boolean = false): Pair<String, String>? {
        val km = k ?: return null
        val abiertos = km.abiertos ?: return null
        // Factor de kilómetros a millas.
        val f = if (millas) 0.621371 else 1.0
        val unidad = EsquiEstacionTextos.t(if (millas) "mi esquiables" else "km esquiables")
        val t = km.total
        // A missing or zero total shows only the open figure, for example "14".
        if (t != null && t > 0) {
            return (entero(abiertos * f) + " / " + entero(t * f)) to unidad
        }
        return entero(abiertos * f) to unidad
    }

    // Fracción de la barra: km abiertos / totales, acotada a 0…1.
    fun progreso(k: EsquiParte.Km?): Double {
        val km = k ?: return 0.0
        val abiertos = km.abiertos ?: return 0.0
        val total = km.total ?: return 0.0
        if (total <= 0) return 0.0
        // The total > 0 guard keeps the division finite. The clamp covers abiertos above total or
        // below zero. For example, 14 / 41 gives about 0.34.
        return (abiertos / total).coerceIn(0.0, 1.0)
    }

    fun chip(c: EsquiParte.Color): String = "${c.abiertas}/${c.total}"

    // "Nieve 30–45 cm, polvo" (o "Nieve 30 cm, polvo" si min = max; sin calidad, solo los cms).
    fun nieve(n: EsquiParte.Nieve?): String? {
        n ?: return null
        // Either bound falls back to the other, so a report with only max = 40 shows "40 cm". A
        // max of zero or less gives no snow line at all.
        val min = n.min ?: n.max ?: return null
        val max = n.max ?: n.min ?: return null
        if (max <= 0.0) return null
        val cms = if (min == max) entero(max) else entero(min) + "–" + entero(max)
        val base = "$cms cm"
        return if (n.calidad.orEmpty().isNotEmpty()) {
            EsquiEstacionTextos.f("Nieve %s, %s", base, n.calidad)
        } else {
            EsquiEstacionTextos.f("Nieve %s", base)
        }
    }

    // Una línea con los remontes y la nieve.
    fun lineaRemontes(p: EsquiParte): String? {
        val partes = mutableListOf<String>()
        // A total of zero is skipped so the line never reads "0 de 0 remontes".
        p.remontes?.takeIf { it.total > 0 }?.let {
            partes.add(EsquiEstacionTextos.f("%d de %d remontes", it.abiertos, it.total))
        }
        nieve(p.nieve)?.let { partes.add(it) }
        return if (partes.isNotEmpty()) partes.joinToString(" · ") else null
    }

    // Pie: la hora del parte; si su fecha no es hoy, también el día.
    fun pie(p: EsquiParte, hoy: String): String? {
        val hora = p.hora.orEmpty()
        if (hora.isEmpty()) return null
        val fecha = p.fecha
        // Compared as plain strings, so fecha and hoy must share one format. If diaCorto cannot
        // read fecha, it falls back to the "today" wording.
        if (fecha != null && fecha != hoy) {
            val dia = diaCorto(fecha)
            if (dia != null) return EsquiEstacionTextos.f("Parte de la estación del %s a las %s", dia, hora)
        }
        return EsquiEstacionTextos.f("Parte de la estación hoy, a las %s", hora)
    }

    fun diaCorto(f: String): String? {
        // Non-numeric pieces are dropped, so the size check rejects anything not shaped like
        // y-m-d. A leading zero is lost, so parts 3 and 05 give "5 mar". The day itself is not
        // range-checked.
        val p = f.split("-").mapNotNull { it.toIntOrNull() }
        val meses = if (EsquiEstacionTextos.ingles) {
            listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        } else {
            listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
        }
        return if (p.size == 3 && p[1] in 1..12) "${p[2]} ${meses[p[1] - 1]}" else null
    }

    // Parte disponible y estación abierta o parcial.
    fun abiertaHoy(p: EsquiParte): Boolean =
        p.disponible && (p.estado == "abierta" || p.estado == "parcial")

    // Esquí nocturno: solo cuando hoy está abierta o parcial.
    fun lineaNocturno(p: EsquiParte): String? =
        if (abiertaHoy(p) && p.nocturno == true) EsquiEstacionTextos.t("Esquí nocturno hoy en El Río") else null

    // "Cerrado", "Completo" o "425 libres" (con separador de miles); null si no hay dato.
    fun libres(k: EsquiParte.Parking): String? {
        // A closed parking reports "Cerrado" even when it carries a libres figure.
        if (!k.abierto) return EsquiEstacionTextos.t("Cerrado")
        val libres = k.libres ?: return null
        if (libres <= 0) return EsquiEstacionTextos.t("Completo")
        return EsquiEstacionTextos.f("%s libres", miles(libres))
    }

    // Plazas libres de los parkings abiertos con dato, con su nombre corto
    // ("M 451 · SR 83 · ET completo"). null si no hay ninguno o la estación no abre hoy.
    fun lineaParkings(p: EsquiParte): String? {
        if (!abiertaHoy(p)) return null
        // Closed parkings are left out here, whereas libres() reports them as "Cerrado". Open ones
        // without a figure are skipped too.
        val partes = p.parkings.filter { it.abierto }.mapNotNull { k ->
            val libres = k.libres ?: return@mapNotNull null
            if (libres <= 0) EsquiEstacionTextos.f("%s completo", k.corto)
            else "${k.corto} ${miles(libres)}"
        }
        return if (partes.isNotEmpty()) EsquiEstacionTextos.t("Plazas libres: ") + partes.joinToString(" · ") else null
    }

    // Línea "Hoy: …" de un parking, con la hora del parte si la hay. Solo con la
    // estación abierta hoy y el parking encontrado; null en los demás casos.
    fun libresAparcamiento(p: EsquiParte?, nombre: String?): String? {
        p ?: return null
        if (!abiertaHoy(p)) return null
        nombre ?: return null
        val k = p.parkings.firstOrNull { it.nombre == nombre } ?: return null
        // Computed before the state checks so that the closed and full lines also carry the report
        // time.
        val sufijo = if (p.hora.orEmpty().isEmpty()) "" else EsquiEstacionTextos.f(" · parte de las %s", p.hora)
        if (!k.abierto) return EsquiEstacionTextos.t("Hoy: cerrado") + sufijo
        // An open parking with no free-space figure yields null, not a partial "Hoy" line.
        val libres = k.libres ?: return null
        if (libres <= 0) return EsquiEstacionTextos.t("Hoy: completo") + sufijo
        val sobre = k.total?.takeIf { it > 0 }?.let { EsquiEstacionTextos.f(" de %s", miles(it)) } ?: ""
        return EsquiEstacionTextos.f(if (libres == 1) "Hoy: %s plaza libre%s" else "Hoy: %s plazas libres%s", miles(libres), sobre) + sufijo
    }

    // Agrupa las cifras de tres en tres con el separador de miles del idioma activo.
    fun miles(n: Int): String {
        val s = abs(n).toString()
        val out = StringBuilder()
        s.forEachIndexed { i, ch ->
            if (i > 0 && (s.length - i) % 3 == 0) out.append(EsquiEstacionTextos.miles)
            out.append(ch)
        }
        return if (n < 0) "-$out" else out.toString()
    }

    // Días naturales desde `hoy` hasta `fecha`; null si alguna no es una fecha válida.
    fun diasHasta(hoy: String, fecha: String): Int? {
        val h = runCatching { java.time.LocalDate.parse(hoy) }.getOrNull() ?: return null
        val f = runCatching { java.time.LocalDate.parse(fecha) }.getOrNull() ?: return null
        // Negative when fecha is before hoy. Callers treat that as an opening that has already
        // passed.
        return ChronoUnit.DAYS.between(h, f).toInt()
    }

    // "el sábado 30 de mayo" (o, en inglés, "on Saturday 30 May").
    fun fechaLarga(fecha: String): String? {
        val f = runCatching { java.time.LocalDate.parse(fecha) }.getOrNull() ?: return null
        // DayOfWeek.value: lunes=1…domingo=7. %7: domingo=0, luego lunes…sábado.
        val d = (f.dayOfWeek.value) % 7
        return if (EsquiEstacionTextos.ingles) {
            val días = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
            val meses = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
            "on ${días[d]} ${f.dayOfMonth} ${meses[f.monthValue - 1]}"
        } else {
            val días = listOf("domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado")
            val meses = listOf("enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre")
            "el ${días[d]} ${f.dayOfMonth} de ${meses[f.monthValue - 1]}"
        }
    }

    fun cuentaAtras(a: EsquiParte.Apertura?, hoy: String): String? {
        a ?: return null
        val d = diasHasta(hoy, a.fecha)
        val larga = fechaLarga(a.fecha)
        // Only when both parses succeed is the countdown built. Otherwise the report's own text is
        // returned, which may be null.
        if (d != null && larga != null) {
            // A past date returns null rather than falling back to texto.
            if (d < 0) return null
            val cuanto = when {
                d == 0 -> EsquiEstacionTextos.t("Hoy")
                d == 1 -> EsquiEstacionTextos.t("Falta 1 día")
                else -> EsquiEstacionTextos.f("Faltan %d días", d)
            }
            return EsquiEstacionTextos.f("%s · apertura prevista %s", cuanto, larga)
        }
        return a.texto
    }

    // Solo los días para la apertura: "Abre hoy", "Falta 1 día" o "Faltan N días".
    // Null si la fecha no cuadra o ya pasó.
    fun faltanDias(a: EsquiParte.Apertura?, hoy: String): String? {
        a ?: return null
        // There is no texto fallback here, so an unreadable date gives null.
        val d = diasHasta(hoy, a.fecha) ?: return null
        if (d < 0) return null
        return when {
            d == 0 -> EsquiEstacionTextos.t("Abre hoy")
            d == 1 -> EsquiEstacionTextos.t("Falta 1 día")
            else -> EsquiEstacionTextos.f("Faltan %d días", d)
        }
    }

    // Solo la fecha de apertura prevista. Si la fecha no cuadra, el texto del parte;
    // null si ya pasó.
    fun aperturaPrevista(a: EsquiParte.Apertura?, hoy: String): String? {
        a ?: return null
        val d = diasHasta(hoy, a.fecha)
        val larga = fechaLarga(a.fecha)
        if (d != null && larga != null) {
            if (d < 0) return null
            return EsquiEstacionTextos.f("Apertura prevista %s", larga)
        }
        return a.texto
    }

    // Estado de una pista / un remonte en el parte de hoy. null si el parte no trae
    // cifras de hoy o el elemento no figura en él.
    fun estadoPista(p: EsquiParte?, n: String?): EsquiParteEstado? {
        p ?: return null
        if (!conCifrasDeHoy(p) || n == null) return null
        val e = p.estados?.pistas?.get(n) ?: return null
        return elemento(e)
    }

    fun estadoRemonte(p: EsquiParte?, n: String?): EsquiParteEstado? {
        p ?: return null
        if (!conCifrasDeHoy(p) || n == null) return null
        val e = p.estados?.remontes?.get(n) ?: return null
        return elemento(e)
    }

    /**
     * Element states also use "prevista", which counts as open. Any unknown or empty value is
     * treated as closed.
     */
    fun elemento(e: String): EsquiParteEstado = when (e) {
        "abierta", "prevista" -> EsquiParteEstado.ABIERTA
        "parcial" -> EsquiParteEstado.PARCIAL
        else -> EsquiParteEstado.CERRADA
    }

    // Palabra del estado.
    fun texto(e: EsquiParteEstado): String = EsquiEstacionTextos.t(when (e) {
        EsquiParteEstado.ABIERTA -> "Abierta"
        EsquiParteEstado.PARCIAL -> "Abierta en parte"
        EsquiParteEstado.CERRADA -> "Cerrada"
    })

    // Ruta relativa del proxy para una estación.
    @Throws(UnsupportedEncodingException::class)
    fun ruta(estacion: String): String =
        "api/movil/esqui/parte?estacion=${URLEncoder.encode(estacion, "UTF-8")}"
}
